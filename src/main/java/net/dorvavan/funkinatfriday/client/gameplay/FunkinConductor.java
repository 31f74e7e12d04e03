/*
 * Maps chart time in milliseconds to beats, steps, measures and tempo, and maps beats back to
 * time, across a list of tempo changes. The constructor sorts the changes and turns each one into
 * a Segment. Each Segment's beatAtStart adds up the beats of all earlier segments, so every lookup
 * is one segment's start plus a linear offset. segmentAt binary-searches the segments for beatAt,
 * bpmAt, beatLengthMsAt and positionAt, and timeAtBeat walks them the other way. anchor ties a
 * wall-clock instant to a chart instant so chartTimeMs can convert later wall times; until anchor
 * is called, chartTimeMs returns the stored chart anchor, which starts at 0.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FunkinConductor {
    private final List<Segment> segments;
    private long wallAnchorMs;
    private long chartAnchorMs;
    private boolean anchored;

    public FunkinConductor(List<FunkinChart.TempoChange> changes) {
        if (changes == null || changes.isEmpty()) {
            throw new IllegalArgumentException("at least one tempo change is required");
        }
        // The sort runs on a copy, so the caller's list is untouched. List.sort is stable, so
        // changes with equal times keep their input order.
        List<FunkinChart.TempoChange> sorted = new ArrayList<>(changes);
        sorted.sort(Comparator.comparingInt(FunkinChart.TempoChange::timeMs));
        if (sorted.get(0).timeMs() != 0) {
            throw new IllegalArgumentException("the first tempo change must begin at 0ms");
        }
        List<Segment> built = new ArrayList<>(sorted.size());
        double beatAtStart = 0.0D;
        for (int i = 0; i < sorted.size(); i++) {
            FunkinChart.TempoChange change = sorted.get(i);
            if (i > 0) {
                Segment previous = built.get(i - 1);
                // The previous segment's beats are its duration divided by its beat length.
                // Example: 120 BPM from 0ms gives 500ms per beat, so a change at 2000ms starts at
                // beat 0 + 2000/500 = 4.
                beatAtStart = previous.beatAtStart()
                        + (change.timeMs() - previous.timeMs()) / previous.beatLengthMs();
            }
            built.add(new Segment(change.timeMs(), change.bpm(),
                    change.numerator(), change.denominator(), beatAtStart));
        }
        this.segments = List.copyOf(built);
    }

    public void anchor(long wallTimeMs, long chartTimeMs) {
        this.wallAnchorMs = wallTimeMs;
        this.chartAnchorMs = chartTimeMs;
        this.anchored = true;
    }

    public boolean isAnchored() {
        return anchored;
    }

    public long chartTimeMs(long wallTimeMs) {
        // Example: anchored at wall 10000 and chart 500, a wall time of 10250 gives chart time
        // 750.
        return anchored ? chartAnchorMs + (wallTimeMs - wallAnchorMs) : chartAnchorMs;
    }

    public double beatAt(long chartTimeMs) {
        Segment segment = segmentAt(chartTimeMs);
        // Times before 0 fall into the first segment, because segmentAt returns index 0 for them,
        // so those beats come out negative. Example: at 120 BPM, 1250ms is beat 2.5.
        return segment.beatAtStart()
                + (chartTimeMs - segment.timeMs()) / segment.beatLengthMs();
    }

    public double stepAt(long chartTimeMs) {
        return beatAt(chartTimeMs) * 4.0D;
    }

    public long timeAtBeat(double beat) {
        if (!Double.isFinite(beat)) {
            throw new IllegalArgumentException("beat must be finite");
        }
        if (beat < 0.0D) {
            // Negative beats extrapolate backward at the first segment's tempo, matching beatAt
            // for times before 0.
            return Math.round(beat * segments.get(0).beatLengthMs());
        }
        Segment segment = segments.get(segments.size() - 1);
        // The loop picks the last segment whose beatAtStart is at or below the beat, and beats
        // past the final change keep the last segment. The result is rounded to the nearest
        // millisecond.
        for (int i = 1; i < segments.size(); i++) {
            if (beat < segments.get(i).beatAtStart()) {
                segment = segments.get(i - 1);
                break;
            }
        }
        return segment.timeMs()
                + Math.round((beat - segment.beatAtStart()) * segment.beatLengthMs());
    }

    public int durationForBeats(long startTimeMs, double beats) {
        if (!Double.isFinite(beats) || beats <= 0.0D) {
            return 0;
        }
        // The start time is turned into a beat, the beats are added, and the sum is turned back
        // into a time, so a span that crosses a tempo change uses each segment's own tempo.
        // Example: at 120 BPM, 2 beats from 1000ms is beat 2 + 2 = 4, which is 2000ms, so the
        // duration is 1000.
        long end = timeAtBeat(beatAt(startTimeMs) + beats);
        long duration = Math.max(0L, end - startTimeMs);
        if (duration > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) duration;
    }

    public float bpmAt(long chartTimeMs) {
        return segmentAt(chartTimeMs).bpm();
    }

    public double beatLengthMsAt(long chartTimeMs) {
        return segmentAt(chartTimeMs).beatLengthMs();
    }

    public double stepLengthMsAt(long chartTimeMs) {
        return beatLengthMsAt(chartTimeMs) / 4.0D;
    }

    public Position positionAt(long chartTimeMs) {
        Segment segment = segmentAt(chartTimeMs);
        double beat = segment.beatAtStart()
                + (chartTimeMs - segment.timeMs()) / segment.beatLengthMs();
        int wholeBeat = floorToInt(beat);
        int numerator = segment.numerator();
        // floorDiv and floorMod keep negative beats in the right measure: beat -1 in 4/4 gives
        // measure -1 and beatInMeasure 3. Measures are counted from beat 0 using only the current
        // segment's numerator. Example: beat 9.25 in 4/4 gives measure 2, beatInMeasure 1 and
        // phase 0.25.
        int measure = Math.floorDiv(wholeBeat, numerator);
        int beatInMeasure = Math.floorMod(wholeBeat, numerator);
        double beatPhase = beat - Math.floor(beat);
        return new Position(beat, beat * 4.0D, measure, beatInMeasure, beatPhase,
                segment.bpm(), numerator, segment.denominator());
    }

    private Segment segmentAt(long chartTimeMs) {
        int low = 0;
        int high = segments.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint from overflowing.
            int mid = (low + high) >>> 1;
            Segment current = segments.get(mid);
            // The search ends at the last segment starting at or before the time, which is found
            // when the next segment starts later or there is no next segment.
            if (current.timeMs() <= chartTimeMs) {
                if (mid == segments.size() - 1 || segments.get(mid + 1).timeMs() > chartTimeMs) {
                    return current;
                }
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return segments.get(0);
    }

    private static int floorToInt(double value) {
        // Clamping keeps beats outside int range pinned to the int bounds before the cast.
        if (value <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor(value);
    }

    private record Segment(int timeMs, float bpm, int numerator, int denominator,
                           double beatAtStart) {
        private double beatLengthMs() {
            // This is the number of milliseconds per beat; 120 BPM gives 500.
            return 60_000.0D / bpm;
        }
    }

    public record Position(double beat, double step, int measure, int beatInMeasure,
                           double beatPhase, float bpm, int numerator, int denominator) {
    }
}
