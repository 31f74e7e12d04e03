/*
 * Turns chart time into a smoothed camera pan and zoom for the stage. Chart events are consumed by
 * forward-only indices; when no event is a FocusCamera event, a focus list precomputed from note
 * density is used as well. Because the indices only move forward, update expects non-decreasing
 * chart times, and reset must be called to rewind. Each consumed item changes targets such as
 * side, offsets, zoom and transition length. update then eases the current values toward those
 * targets using wall-clock deltas, so the motion does not depend on frame rate.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Deterministic camera state for the stage renderer. Explicit {@code FocusCamera} events take
 * precedence when a chart has them; otherwise focus follows whichever side's notes dominate
 * each two-beat bucket.
 */
public final class FunkinCameraDirector {
    private static final double AUTO_FOCUS_BUCKET_BEATS = 2.0;

    private final FunkinStage stage;
    private final FunkinConductor conductor;
    private final List<FunkinChart.ChartEvent> events;
    private final List<AutoFocus> automaticFocus;
    private final boolean hasExplicitFocusEvents;

    private record AutoFocus(int timeMs, FunkinChart.Side side) {}

    private FunkinChart.Side focusSide = FunkinChart.Side.PLAYER;
    private boolean absoluteFocus;
    private float absoluteFocusX;
    private float absoluteFocusY;
    private int eventIndex;
    private int automaticFocusIndex;
    private float extraX;
    private float extraY;

    private float currentTranslateX;
    private float currentTranslateY;
    private float currentZoom;

    private float targetZoom;
    /**
     * Long.MIN_VALUE means no wall time is known yet; reset stores a real time, so the update that
     * follows it eases instead of snapping.
     */
    private long lastWallMs = Long.MIN_VALUE;
    private float transitionMs = 120.0f;

    public FunkinCameraDirector(FunkinStage stage, FunkinConductor conductor, FunkinChart chart) {
        if (stage == null || conductor == null || chart == null) {
            throw new IllegalArgumentException("stage, conductor, and chart are required");
        }
        this.stage = stage;
        this.conductor = conductor;
        // Events are consumed in this list order, and consumeEvents stops at the first event later
        // than the chart time.
        this.events = new ArrayList<>(chart.events());
        this.hasExplicitFocusEvents = events.stream().anyMatch(event -> event.is("FocusCamera"));
        this.automaticFocus = hasExplicitFocusEvents ? List.of() : buildAutomaticFocus(chart);
        this.currentZoom = stage.baseZoom();
        this.targetZoom = stage.baseZoom();
    }

    public void reset(long wallTimeMs) {
        this.focusSide = FunkinChart.Side.PLAYER;
        this.absoluteFocus = false;
        // 640 and 360 are the centre the translation targets measure against, so an absolute focus
        // there pans nothing; the current translation is set straight to its target so the camera
        // starts settled.
        this.absoluteFocusX = 640.0f;
        this.absoluteFocusY = 360.0f;
        this.eventIndex = 0;
        this.automaticFocusIndex = 0;
        this.extraX = 0.0f;
        this.extraY = 0.0f;
        this.currentTranslateX = translationTargetX();
        this.currentTranslateY = translationTargetY();
        this.currentZoom = stage.baseZoom();
        this.targetZoom = stage.baseZoom();
        this.transitionMs = 120.0f;
        this.lastWallMs = wallTimeMs;
    }

    public void update(long chartTimeMs, long wallTimeMs) {
        consumeEvents(chartTimeMs);
        if (!hasExplicitFocusEvents) {
            consumeAutomaticFocus(chartTimeMs);
        }
        boolean first = lastWallMs == Long.MIN_VALUE;
        // The wall delta is held to 0..100 ms, so a backwards clock moves nothing and a long stall
        // closes no more of the gap than a single 100 ms frame would.
        long deltaMs = first ? 0L : Math.max(0L, Math.min(100L,
                wallTimeMs - lastWallMs));
        lastWallMs = wallTimeMs;

        float duration = Math.max(1.0f, transitionMs);
        // With a 120 ms transition and a 16 ms frame, alpha = 1 - e^(-0.533) ≈ 0.41; after one
        // full transition about 98% of the gap is closed. Only the first update snaps to the
        // target; a zero delta moves nothing.
        float alpha = first ? 1.0f
                : 1.0f - (float) Math.exp(-deltaMs / duration * 4.0);
        currentTranslateX = Mth.m_14179_(alpha, currentTranslateX, translationTargetX());
        currentTranslateY = Mth.m_14179_(alpha, currentTranslateY, translationTargetY());
        currentZoom = Mth.m_14179_(alpha, currentZoom, targetZoom);
    }

    public FunkinChart.Side focusSide() { return focusSide; }
    public float translateX() { return currentTranslateX; }
    public float translateY() { return currentTranslateY; }
    public float zoom() { return currentZoom; }
    public boolean usesExplicitFocusEvents() { return hasExplicitFocusEvents; }
    public int automaticFocusCount() { return automaticFocus.size(); }

    private void consumeEvents(long chartTimeMs) {
        while (eventIndex < events.size() && events.get(eventIndex).timeMs() <= chartTimeMs) {
            FunkinChart.ChartEvent event = events.get(eventIndex++);
            if (event.is("FocusCamera")) {
                int character = event.focusCharacter();
                FunkinChart.Side side = event.focusSide();
                // A character of -1 means an absolute point taken from x and y. Otherwise x and y
                // offset the side's focus point, and a missing side skips the event entirely,
                // leaving transition and zoom untouched.
                if (character == -1) {
                    absoluteFocus = true;
                    absoluteFocusX = event.floatField("x", 0.0f);
                    absoluteFocusY = event.floatField("y", 0.0f);
                    extraX = 0.0f;
                    extraY = 0.0f;
                } else {
                    if (side == null) continue;
                    absoluteFocus = false;
                    focusSide = side;
                    extraX = event.floatField("x", 0.0f);
                    extraY = event.floatField("y", 0.0f);
                }
                transitionMs = focusDurationMs(event, event.timeMs());
                // Zoom falls back to the stage's focusZoom and is passed with bounds 0.5 and 2.0.
                targetZoom = Mth.m_14036_(event.floatField("zoom", stage.focusZoom()), 0.5f, 2.0f);
            } else if (event.is("CameraZoom") || event.is("SetCameraZoom")) {
                // A zoom field wins; otherwise the event's plain value is used, and the stage base
                // zoom is used if neither exists.
                float zoom = event.floatField("zoom", event.floatValue(stage.baseZoom()));
                targetZoom = Mth.m_14036_(zoom, 0.5f, 2.0f);
                transitionMs = eventDurationMs(event, event.timeMs(), 1.0f);
            } else if (event.is("ResetCamera")) {
                // ResetCamera clears the offsets and absolute focus and returns to base zoom, but
                // keeps the current focus side.
                absoluteFocus = false;
                extraX = 0.0f;
                extraY = 0.0f;
                targetZoom = stage.baseZoom();
                transitionMs = 120.0f;
            }
        }
    }

    /**
     * CLASSIC, the default ease, is a fixed 110 ms and INSTANT is 1 ms; any other ease uses the
     * event's own duration fields with a one-step fallback.
     */
    private float focusDurationMs(FunkinChart.ChartEvent event, long chartTimeMs) {
        String ease = event.stringField("ease", "CLASSIC");
        if (ease.equalsIgnoreCase("INSTANT")) return 1.0f;
        if (ease.equalsIgnoreCase("CLASSIC")) return 110.0f;
        return eventDurationMs(event, chartTimeMs, 1.0f);
    }

    /**
     * Precedence is milliseconds (duration_ms, then durationMs), then beats, then steps from
     * duration, with -1 marking a field as absent. For example, with 125 ms steps and a duration
     * of 4, the transition is 500 ms; results never drop below 1 ms.
     */
    private float eventDurationMs(FunkinChart.ChartEvent event, long chartTimeMs, float fallbackSteps) {
        float directMs = event.floatField("duration_ms", event.floatField("durationMs", -1.0f));
        if (directMs >= 0.0f) return Math.max(1.0f, directMs);
        float beats = event.floatField("duration_beats", event.floatField("durationBeats", -1.0f));
        if (beats >= 0.0f) return Math.max(1.0f, conductor.durationForBeats(chartTimeMs, beats));
        float steps = Math.max(0.0f, event.floatField("duration", fallbackSteps));
        return (float) Math.max(1.0, conductor.stepLengthMsAt(chartTimeMs) * steps);
    }

    private void consumeAutomaticFocus(long chartTimeMs) {
        while (automaticFocusIndex < automaticFocus.size()
                && automaticFocus.get(automaticFocusIndex).timeMs() <= chartTimeMs) {
            AutoFocus focus = automaticFocus.get(automaticFocusIndex++);
            // An entry for the side already in focus, such as a first PLAYER entry after reset,
            // changes nothing.
            if (focus.side() != focusSide) {
                focusSide = focus.side();
                absoluteFocus = false;
                extraX = 0.0f;
                extraY = 0.0f;
                targetZoom = stage.focusZoom();
                transitionMs = 150.0f;
            }
        }
    }

    private List<AutoFocus> buildAutomaticFocus(FunkinChart chart) {
        if (chart.notes().isEmpty()) return List.of();
        double lastBeat = Math.max(0.0, conductor.beatAt(chart.lastEndMs()));
        // Buckets span two beats each, plus one spare: a last beat of 7 gives ceil(3.5) + 1 = 5
        // buckets, indices 0 to 4.
        int bucketCount = Math.max(1, (int) Math.ceil(lastBeat / AUTO_FOCUS_BUCKET_BEATS) + 1);
        int[] playerWeight = new int[bucketCount];
        int[] opponentWeight = new int[bucketCount];
        for (FunkinChart.Note note : chart.notes()) {
            // A note weighs 2 in its starting bucket and 1 in each later bucket its sustain
            // reaches. Using endMs - 1 keeps a note that ends exactly on a bucket boundary out of
            // the next bucket.
            int first = clampBucket((int) Math.floor(conductor.beatAt(note.timeMs())
                    / AUTO_FOCUS_BUCKET_BEATS), bucketCount);
            int last = clampBucket((int) Math.floor(conductor.beatAt(Math.max(note.timeMs(),
                    note.endMs() - 1L)) / AUTO_FOCUS_BUCKET_BEATS), bucketCount);
            int[] target = note.side() == FunkinChart.Side.PLAYER ? playerWeight : opponentWeight;
            for (int bucket = first; bucket <= last; bucket++) {
                target[bucket] += bucket == first ? 2 : 1;
            }
        }

        List<AutoFocus> result = new ArrayList<>();
        FunkinChart.Side current = null;
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            FunkinChart.Side target = chooseAutomaticSide(playerWeight[bucket], opponentWeight[bucket]);
            // Buckets with no clear winner keep the previous side, and only changes are recorded,
            // so consecutive entries always alternate sides.
            if (target == null || target == current) continue;
            current = target;
            long rawTime = conductor.timeAtBeat(bucket * AUTO_FOCUS_BUCKET_BEATS);
            // Bucket start times are bounded into int range, with negative times becoming 0.
            int timeMs = rawTime <= 0L ? 0 : rawTime >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : (int) rawTime;
            result.add(new AutoFocus(timeMs, target));
        }
        return List.copyOf(result);
    }

    private static int clampBucket(int bucket, int count) {
        return Math.max(0, Math.min(count - 1, bucket));
    }

    /**
     * A side wins only when the other has no weight or when it has at least double the other's
     * weight: 4 vs 2 gives PLAYER, while 3 vs 2 gives null.
     */
    private static FunkinChart.Side chooseAutomaticSide(int player, int opponent) {
        if (player <= 0 && opponent <= 0) return null;
        if (opponent <= 0) return FunkinChart.Side.PLAYER;
        if (player <= 0) return FunkinChart.Side.OPPONENT;
        if (player >= opponent * 2) return FunkinChart.Side.PLAYER;
        if (opponent >= player * 2) return FunkinChart.Side.OPPONENT;
        return null;
    }

    private float translationTargetX() {
        float focusX;
        if (absoluteFocus) {
            focusX = absoluteFocusX;
        } else {
            FunkinStage.FocusPoint focus = focusSide == FunkinChart.Side.PLAYER
                    ? stage.playerFocus() : stage.opponentFocus();
            focusX = focus.x() + extraX;
        }
        // The pan is the focus point's distance from 640, scaled by the stage pan strength and
        // passed with bounds -72 and 72; for example, focus x 900 at strength 0.5 gives -130
        // before those bounds.
        float centreDelta = 640.0f - focusX;
        return Mth.m_14036_(centreDelta * stage.panStrength(), -72.0f, 72.0f);
    }

    private float translationTargetY() {
        float focusY;
        if (absoluteFocus) {
            focusY = absoluteFocusY;
        } else {
            FunkinStage.FocusPoint focus = focusSide == FunkinChart.Side.PLAYER
                    ? stage.playerFocus() : stage.opponentFocus();
            focusY = focus.y() + extraY;
        }
        // The vertical pan works the same way around 360, with bounds -36 and 36.
        float centreDelta = 360.0f - focusY;
        return Mth.m_14036_(centreDelta * stage.panStrength(), -36.0f, 36.0f);
    }
}
