/*
 * Describes the gameplay backdrop: its texture, where each character stands and at what scale,
 * each side's camera focus point, and the zoom and pan values. The compact constructor rejects
 * null parts and out-of-range numbers, so every instance, including defaults(), has finite zooms
 * in 0.5..2 and a pan strength in 0..1. defaults() takes its character placements from the
 * FunkinLayout anchors.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import net.minecraft.resources.ResourceLocation;

public record FunkinStage(ResourceLocation texture,
                          CharacterPlacement player,
                          CharacterPlacement opponent,
                          FocusPoint playerFocus,
                          FocusPoint opponentFocus,
                          float baseZoom,
                          float focusZoom,
                          float panStrength) {
    public static FunkinStage defaults() {
        return new FunkinStage(new ResourceLocation("funkinatfriday",
                "textures/gui/funkin/stage.png"),
                new CharacterPlacement(FunkinLayout.PLAYER_CHARACTER_CENTER_X,
                        FunkinLayout.CHARACTER_TOP, 1.0F),
                new CharacterPlacement(FunkinLayout.OPPONENT_CHARACTER_CENTER_X,
                        FunkinLayout.CHARACTER_TOP, 1.0F),
                new FocusPoint(1066.0F, 505.0F),
                new FocusPoint(214.0F, 505.0F),
                1.0F, 1.025F, 0.08F);
    }

    public FunkinStage {
        if (texture == null || player == null || opponent == null
                || playerFocus == null || opponentFocus == null) {
            throw new IllegalArgumentException("stage texture, placements, and focus points are required");
        }
        // NaN fails every comparison, so the isFinite check is what rejects it; both bounds are
        // inclusive.
        if (!Float.isFinite(baseZoom) || baseZoom < 0.5F || baseZoom > 2.0F) {
            throw new IllegalArgumentException("base zoom must be finite and between 0.5 and 2, got " + baseZoom);
        }
        if (!Float.isFinite(focusZoom) || focusZoom < 0.5F || focusZoom > 2.0F) {
            throw new IllegalArgumentException("focus zoom must be finite and between 0.5 and 2, got " + focusZoom);
        }
        // A pan strength of exactly 0 or exactly 1 is accepted.
        if (!Float.isFinite(panStrength) || panStrength < 0.0F || panStrength > 1.0F) {
            throw new IllegalArgumentException("pan strength must be finite and between 0 and 1, got " + panStrength);
        }
    }

    public record CharacterPlacement(int centerX, int topY, float scale) {
        public CharacterPlacement {
            // The scale must be strictly positive: 0 is rejected, but exactly 4 is allowed.
            if (!Float.isFinite(scale) || scale <= 0.0F || scale > 4.0F) {
                throw new IllegalArgumentException("character scale must be finite and between 0 and 4, got " + scale);
            }
        }
    }

    public record FocusPoint(float x, float y) {
        public FocusPoint {
            // Only finiteness is checked, so focus points may lie outside the view.
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("camera focus coordinates must be finite");
            }
        }
    }
}
