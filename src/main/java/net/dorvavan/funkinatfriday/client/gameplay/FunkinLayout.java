/*
 * Fixed pixel geometry for a 1280x720 gameplay view: two four-lane strumlines at the screen edges,
 * a HUD column in the middle, character anchors and the bounds of the rank banner. The derived
 * constants are computed from the base ones, so changing NOTE_SIZE, LANE_PITCH or VIEW_WIDTH moves
 * the values that depend on them.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

public final class FunkinLayout {
    public static final int VIEW_WIDTH = 1280;
    public static final int VIEW_HEIGHT = 720;
    public static final int NOTE_SIZE = 72;
    public static final int LANE_PITCH = 112;
    public static final int LANE_COUNT = 4;
    /**
     * The width runs from the left edge of the first note to the right edge of the last: 3*112 +
     * 72 = 408 px.
     */
    public static final int STRUMLINE_WIDTH = (LANE_COUNT - 1) * LANE_PITCH + NOTE_SIZE;
    public static final int RECEPTOR_Y = 110;
    public static final float SCROLL_PX_PER_MS = 0.38F;

    public static final int OPPONENT_STRUMLINE_X = 10;
    /**
     * This repeats the opponent's 10 px margin on the right side: 1280 - 408 - 10 = 862.
     */
    public static final int PLAYER_STRUMLINE_X = VIEW_WIDTH - STRUMLINE_WIDTH - 10;

    public static final int HUD_LEFT = 428;
    public static final int HUD_RIGHT = 852;
    public static final int HUD_CENTER_X = 640;
    public static final int HUD_WIDTH = HUD_RIGHT - HUD_LEFT;
    public static final int HUD_INSET = 18;
    public static final int HUD_CONTENT_LEFT = HUD_LEFT + HUD_INSET;
    public static final int HUD_CONTENT_RIGHT = HUD_RIGHT - HUD_INSET;
    /**
     * The HUD is 852 - 428 = 424 wide, and an 18 px inset on each side leaves 388 for content.
     * That is above 360, so RANK_BANNER_MAX_WIDTH comes out as 360.
     */
    public static final int HUD_CONTENT_WIDTH = HUD_CONTENT_RIGHT - HUD_CONTENT_LEFT;

    public static final int PLAYER_CHARACTER_CENTER_X = 1066;
    public static final int OPPONENT_CHARACTER_CENTER_X = 214;
    public static final int CHARACTER_TOP = 320;
    public static final int RANK_BANNER_CENTER_Y = 440;
    public static final int RANK_BANNER_MAX_WIDTH = Math.min(360, HUD_CONTENT_WIDTH);
    public static final int RANK_BANNER_MAX_HEIGHT = 190;

    private FunkinLayout() {
    }

    public enum Side {
        OPPONENT,
        PLAYER
    }

    public static int strumlineX(Side side) {
        return side == Side.PLAYER ? PLAYER_STRUMLINE_X : OPPONENT_STRUMLINE_X;
    }

    public static int laneX(Side side, int lane) {
        if (lane < 0 || lane >= LANE_COUNT) {
            throw new IllegalArgumentException("lane must be 0..3, got " + lane);
        }
        // Example: player lane 2 is at 862 + 2*112 = 1086.
        return strumlineX(side) + lane * LANE_PITCH;
    }

    public static boolean isInsideStrumline(Side side, float x, int margin) {
        int left = strumlineX(side) - margin;
        int right = strumlineX(side) + STRUMLINE_WIDTH + margin;
        // The comparisons are strict, so a point exactly on the widened edge counts as outside.
        // isInsideHud includes its edges, and its margin narrows the span instead of widening it.
        return x > left && x < right;
    }

    public static boolean isInsideHud(float x, int margin) {
        return x >= HUD_LEFT + margin && x <= HUD_RIGHT - margin;
    }
}
