/*
 * Plays the opponent's notes automatically. tick consumes each chart note whose time has been
 * reached: it flashes the note's lane, extends that lane's hold end, makes the character sing and
 * reports the note to an optional listener. Notes are consumed in array order by one advancing
 * index, which stops at the first note still in the future. On each tick, every lane's hold end in
 * chart time is checked and lanes whose hold has passed are released; then the character state
 * ticks. reset rewinds the index and clears the per-lane state.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import java.util.Arrays;

public final class FunkinOpponentController {
    private final int[] times;
    private final int[] lanes;
    private final int[] holds;
    private final long[] flashWallMs = new long[FunkinLayout.LANE_COUNT];
    private final long[] holdUntilChartMs = new long[FunkinLayout.LANE_COUNT];
    private final FunkinCharacterState character = new FunkinCharacterState(FunkinChart.Side.OPPONENT);

    private int nextIndex;

    public FunkinOpponentController(FunkinChart.Strumline strumline) {
        if (strumline == null || strumline.side() != FunkinChart.Side.OPPONENT) {
            throw new IllegalArgumentException("opponent controller requires the opponent strumline");
        }
        this.times = strumline.times();
        this.lanes = strumline.lanes();
        this.holds = strumline.holds();
        reset(0L);
    }

    public void tick(long chartTimeMs, long wallTimeMs, HitListener listener) {
        // The loop catches up on every note that came due since the last tick, so a long frame
        // fires several notes at once, all with the same wallTimeMs.
        while (nextIndex < times.length && times[nextIndex] <= chartTimeMs) {
            int lane = lanes[nextIndex];
            int holdMs = holds[nextIndex];
            long noteTimeMs = times[nextIndex];
            flashWallMs[lane] = wallTimeMs;
            // Taking the max keeps a shorter new note from cutting an overlapping earlier hold
            // short. Example: with a hold to 3000, a note at 2500 with a 200ms hold keeps the end
            // at 3000.
            holdUntilChartMs[lane] = Math.max(holdUntilChartMs[lane], noteTimeMs + holdMs);
            // The animation length is measured from this note, so in that example the character
            // sings for 500ms.
            long remainingHoldMs = Math.max(0L, holdUntilChartMs[lane] - noteTimeMs);
            int animationHoldMs = remainingHoldMs > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) remainingHoldMs;
            character.sing(lane, animationHoldMs, noteTimeMs, wallTimeMs);
            if (listener != null) {
                listener.onHit(nextIndex, lane, holdMs, times[nextIndex], wallTimeMs);
            }
            nextIndex++;
        }
        for (int lane = 0; lane < FunkinLayout.LANE_COUNT; lane++) {
            // A lane is released once chart time reaches its hold end and the character still
            // holds it. A note with no hold reaches this check on the same tick it fires.
            if (holdUntilChartMs[lane] <= chartTimeMs && character.isHeld(lane)) {
                character.release(lane, wallTimeMs);
            }
        }
        // The character ticks last, so it sees this tick's sings and releases.
        character.tick(chartTimeMs, wallTimeMs);
    }

    public void reset(long wallTimeMs) {
        nextIndex = 0;
        // Halving the minimum leaves a far-past sentinel that stays within long range when
        // subtracted from a time. In tick the max then always takes the new note's end.
        Arrays.fill(flashWallMs, Long.MIN_VALUE / 2L);
        Arrays.fill(holdUntilChartMs, Long.MIN_VALUE / 2L);
        character.reset(wallTimeMs);
    }

    public int size() {
        return times.length;
    }

    public boolean isEmpty() {
        return times.length == 0;
    }

    public int nextIndex() {
        return nextIndex;
    }

    public int timeAt(int index) {
        return times[index];
    }

    public int laneAt(int index) {
        return lanes[index];
    }

    public int holdAt(int index) {
        return holds[index];
    }

    public long flashWallMs(int lane) {
        validateLane(lane);
        return flashWallMs[lane];
    }

    public long holdUntilChartMs(int lane) {
        validateLane(lane);
        return holdUntilChartMs[lane];
    }

    public FunkinCharacterState character() {
        return character;
    }

    private static void validateLane(int lane) {
        if (lane < 0 || lane >= FunkinLayout.LANE_COUNT) {
            throw new IllegalArgumentException("lane must be 0..3, got " + lane);
        }
    }

    @FunctionalInterface
    public interface HitListener {
        void onHit(int noteIndex, int lane, int holdMs, long noteTimeMs, long wallTimeMs);
    }
}
