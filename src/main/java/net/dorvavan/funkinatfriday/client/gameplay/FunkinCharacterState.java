/*
 * Tracks which pose one side's character shows and for how long. Sing poses end on chart time and
 * miss poses on wall time, and both end only when tick is called. Held lanes keep a sing pose
 * alive until release clears them.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import java.util.Arrays;

/** Pose lifecycle for the character on one side of the stage. */
public final class FunkinCharacterState {
    public enum Pose { IDLE, SING, MISS }

    private final FunkinChart.Side side;
    private final boolean[] held = new boolean[FunkinLayout.LANE_COUNT];

    private Pose pose = Pose.IDLE;
    private int lane = -1;
    private long poseWallMs = Long.MIN_VALUE;
    private long singUntilChartMs = Long.MIN_VALUE;
    private long missUntilWallMs = Long.MIN_VALUE;

    public FunkinCharacterState(FunkinChart.Side side) {
        if (side == null) throw new IllegalArgumentException("character side is required");
        this.side = side;
    }

    public FunkinChart.Side side() { return side; }
    public Pose pose() { return pose; }
    public int lane() { return lane; }
    public long poseWallMs() { return poseWallMs; }
    public boolean isHeld(int lane) {
        validateLane(lane);
        return held[lane];
    }

    public void sing(int lane, int holdMs, long chartTimeMs, long wallTimeMs) {
        validateLane(lane);
        pose = Pose.SING;
        this.lane = lane;
        poseWallMs = wallTimeMs;
        // A positive hold marks the lane held, which only release or reset clears. The pose lasts
        // at least 120 ms of chart time, so holdMs 0 ends at chart time + 120 and holdMs 500 at
        // chart time + 500.
        held[lane] |= holdMs > 0;
        singUntilChartMs = Math.max(chartTimeMs + Math.max(holdMs, 120), chartTimeMs + 120L);
    }

    /** Marks the lane as held until {@link #release} clears it. */
    public void press(int lane, long chartTimeMs, long wallTimeMs) {
        validateLane(lane);
        held[lane] = true;
        // press sets held itself and sings for the 120 ms minimum.
        sing(lane, 120, chartTimeMs, wallTimeMs);
    }

    public void release(int lane, long wallTimeMs) {
        validateLane(lane);
        held[lane] = false;
        // Releasing a different lane, or releasing while other lanes remain held, leaves the pose
        // for tick to end.
        if (this.lane == lane && pose == Pose.SING && !anyHeld()) idle(wallTimeMs);
    }

    public void miss(int lane, long wallTimeMs) {
        validateLane(lane);
        pose = Pose.MISS;
        this.lane = lane;
        poseWallMs = wallTimeMs;
        // A miss lasts 220 ms of wall time and leaves held lanes as they are.
        missUntilWallMs = wallTimeMs + 220L;
    }

    public void tick(long chartTimeMs, long wallTimeMs) {
        if (pose == Pose.MISS) {
            // MISS ends on wall time alone; SING needs both its chart deadline to pass and no lane
            // to be held.
            if (wallTimeMs >= missUntilWallMs) idle(wallTimeMs);
        } else if (pose == Pose.SING && chartTimeMs >= singUntilChartMs && !anyHeld()) {
            idle(wallTimeMs);
        }
    }

    public void reset(long wallTimeMs) {
        Arrays.fill(held, false);
        idle(wallTimeMs);
    }

    private void idle(long wallTimeMs) {
        pose = Pose.IDLE;
        lane = -1;
        poseWallMs = wallTimeMs;
        singUntilChartMs = Long.MIN_VALUE;
        missUntilWallMs = Long.MIN_VALUE;
    }

    private boolean anyHeld() {
        for (boolean value : held) if (value) return true;
        return false;
    }

    private static void validateLane(int lane) {
        if (lane < 0 || lane >= FunkinLayout.LANE_COUNT) {
            throw new IllegalArgumentException("lane must be 0..3, got " + lane);
        }
    }
}
