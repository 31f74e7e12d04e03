/*
 * Reads a JSON rhythm-game chart into an immutable model of notes, tempo changes and timed events,
 * and checks it as it goes. read parses the root object with Gson and takes the bpm and scroll
 * speed. It collects notes from the required mixed "notes" array (directions 0..7) and the
 * optional "opp" array (lanes 0..3, all opponent), then reads events and time changes, and passes
 * everything to create. create checks ranges again, sorts the notes and rejects duplicates, and
 * splits the notes into a player and an opponent Strumline. It also sorts events and normalizes
 * tempo changes so one starts at 0 ms. The private constructor then derives lastEndMs from note
 * tails and event times.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Instances come only from create, since the constructor is private; read also ends in create, so
 * both paths get the same validation.
 */
public final class FunkinChart {
    /**
     * A global direction packs side and lane into one number: player lanes are 0..3 and opponent
     * lanes are 4..7.
     */
    public enum Side {
        PLAYER(0), OPPONENT(4);

        private final int directionBase;

        Side(int directionBase) {
            this.directionBase = directionBase;
        }

        public int directionBase() { return directionBase; }

        /**
         * The lane is validated first so the result stays inside the side's block; for example,
         * OPPONENT lane 2 gives 4 + 2 = 6.
         */
        public int globalDirection(int lane) {
            validateLocalLane(lane);
            return directionBase + lane;
        }

        /**
         * This only splits 0..3 from 4..7; parseMixedEntry recovers the local lane separately with
         * % 4.
         */
        public static Side fromGlobalDirection(int direction) {
            if (direction < 0 || direction >= 8) {
                throw new IllegalArgumentException("direction must be 0..7, got " + direction);
            }
            return direction < 4 ? PLAYER : OPPONENT;
        }
    }

    /**
     * A note on one strumline, with a local lane 0..3 and a hold length in milliseconds, where 0
     * means a tap.
     */
    public record Note(int timeMs, Side side, int lane, int holdMs, String kind) {
        public Note {
            if (timeMs < 0) {
                throw new IllegalArgumentException("note time must be non-negative, got " + timeMs);
            }
            if (side == null) {
                throw new IllegalArgumentException("note side is required");
            }
            validateLocalLane(lane);
            if (holdMs < 0) {
                throw new IllegalArgumentException("note hold must be non-negative, got " + holdMs);
            }
            // The sum is widened to long so it cannot wrap, which keeps endMs() inside int range;
            // for example, a time of Integer.MAX_VALUE - 10 with a hold of 20 is rejected.
            if ((long) timeMs + holdMs > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("note tail exceeds the supported millisecond range");
            }
            // A null or blank kind becomes "normal", so kind is never null; NOTE_ORDER compares
            // kinds with compareTo, which needs non-null keys.
            kind = kind == null || kind.isBlank() ? "normal" : kind;
        }

        public int globalDirection() {
            return side.globalDirection(lane);
        }

        public int endMs() {
            return timeMs + holdMs;
        }
    }

    /**
     * Bpm must be 20..400, the numerator 1..32, and the denominator a power of two from 1 to 32.
     */
    public record TempoChange(int timeMs, float bpm, int numerator, int denominator) {
        public TempoChange {
            if (timeMs < 0) {
                throw new IllegalArgumentException("tempo-change time must be non-negative, got " + timeMs);
            }
            validateBpm(bpm, "tempo-change bpm");
            if (numerator < 1 || numerator > 32) {
                throw new IllegalArgumentException("time-signature numerator must be 1..32, got " + numerator);
            }
            // d & (d - 1) is zero only for powers of two: 8 & 7 = 0 passes, while 6 & 5 = 4 fails.
            if (denominator < 1 || denominator > 32 || (denominator & (denominator - 1)) != 0) {
                throw new IllegalArgumentException("time-signature denominator must be a power of two up to 32, got " + denominator);
            }
        }
    }

    /**
     * The canonical constructor is written out so that a null value becomes JsonNull and any other
     * value is replaced by a deep copy; value is therefore never null, and the accessors below
     * dereference it without checks.
     */
    public record ChartEvent(int timeMs, String kind, JsonElement value) {
        public ChartEvent(int timeMs, String kind, JsonElement value) {
            if (timeMs < 0) throw new IllegalArgumentException("event time must be non-negative, got " + timeMs);
            if (kind == null || kind.isBlank()) throw new IllegalArgumentException("event kind is required");

            // With a deep copy, later edits to the caller's JSON tree do not reach the event.
            JsonElement safeValue = value == null ? JsonNull.INSTANCE : value.deepCopy();
            this.timeMs = timeMs;
            this.kind = kind;
            this.value = safeValue;
        }

        /**
         * Underscores, hyphens and spaces are stripped and the text is lowercased with the root
         * locale, so "Focus_Camera", "focus-camera" and "FocusCamera" all become "focuscamera".
         */
        public String normalizedKind() {
            return kind.replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
        }

        /**
         * The expected name gets the same normalization as the kind, so callers may write either
         * spelling; expected must not be null.
         */
        public boolean is(String expected) {
            String normalizedExpected = expected.replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
            return normalizedKind().equals(normalizedExpected);
        }

        /**
         * Returns 0 for player, 1 for opponent, 2 for gf, -1 for a position-based focus, and
         * Integer.MIN_VALUE for a non-FocusCamera event or an unrecognized value. A JsonNull
         * payload or "char": null gives 0. An object payload without "char" falls through to the
         * object itself and gives Integer.MIN_VALUE. A numeric value is returned without a range
         * check.
         */
        public int focusCharacter() {
            if (!is("FocusCamera")) return Integer.MIN_VALUE;
            JsonElement raw = fieldOrValue("char");
            if (raw == null || raw.isJsonNull()) return 0;
            if (raw.isJsonPrimitive()) {
                JsonPrimitive primitive = raw.getAsJsonPrimitive();
                if (primitive.isNumber()) return primitive.getAsInt();
                if (primitive.isString()) {
                    String name = primitive.getAsString().trim().toLowerCase(Locale.ROOT);
                    return switch (name) {
                        case "0", "player", "bf", "boyfriend" -> 0;
                        case "1", "opponent", "opp", "dad", "boss" -> 1;
                        case "2", "gf", "girlfriend" -> 2;
                        case "position", "absolute", "static" -> -1;
                        default -> Integer.MIN_VALUE;
                    };
                }
            }
            return Integer.MIN_VALUE;
        }

        /**
         * Only codes 0 and 1 map to a side; gf, position-based and unrecognized focus all give
         * null, so callers must handle null.
         */
        public Side focusSide() {
            return switch (focusCharacter()) {
                case 0 -> Side.PLAYER;
                case 1 -> Side.OPPONENT;
                default -> null;
            };
        }

        /**
         * A bare primitive payload is read directly; a numeric string such as "1.5" parses to 1.5.
         * Any other payload is looked up under its "value" key. Parse failures and NaN or infinity
         * fall back.
         */
        public float floatValue(float fallback) {
            if (value.isJsonPrimitive()) {
                try {
                    float result = value.getAsFloat();
                    return Float.isFinite(result) ? result : fallback;
                } catch (RuntimeException ignored) {
                    return fallback;
                }
            }
            return floatField("value", fallback);
        }

        /**
         * Reads only from an object payload; a missing key, an explicit null, or a nested object
         * or array gives the fallback, as do parse failures and non-finite results.
         */
        public float floatField(String key, float fallback) {
            JsonElement raw = field(key);
            if (raw == null || raw.isJsonNull() || !raw.isJsonPrimitive()) return fallback;
            try {
                float result = raw.getAsFloat();
                return Float.isFinite(result) ? result : fallback;
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }

        /**
         * Same lookup rules as floatField; any exception from Gson's integer conversion gives the
         * fallback.
         */
        public int intField(String key, int fallback) {
            JsonElement raw = field(key);
            if (raw == null || raw.isJsonNull() || !raw.isJsonPrimitive()) return fallback;
            try { return raw.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
        }

        /**
         * Same lookup rules as floatField, returning the primitive's string form.
         */
        public String stringField(String key, String fallback) {
            JsonElement raw = field(key);
            if (raw == null || raw.isJsonNull() || !raw.isJsonPrimitive()) return fallback;
            try { return raw.getAsString(); } catch (RuntimeException ignored) { return fallback; }
        }

        /**
         * Returns null both when the payload is not an object and when the key is absent; a key
         * mapped to null gives JsonNull instead.
         */
        private JsonElement field(String key) {
            if (!value.isJsonObject()) return null;
            return value.getAsJsonObject().get(key);
        }

        /**
         * Falling back to the whole payload lets a FocusCamera event give its character either as
         * {"char": ...} or as a bare value.
         */
        private JsonElement fieldOrValue(String key) {
            JsonElement field = field(key);
            return field != null ? field : value;
        }
    }

    /**
     * Holds one side's notes in the order given, which create sorts by NOTE_ORDER, plus parallel
     * column arrays: times[i], lanes[i], holds[i] and kinds[i] all describe notes.get(i).
     */
    public static final class Strumline {
        private final Side side;
        private final List<Note> notes;
        private final int[] times;
        private final int[] lanes;
        private final int[] holds;
        private final String[] kinds;

        private Strumline(Side side, List<Note> source) {
            this.side = side;
            // The notes list is unmodifiable, and the arrays are filled from the same source in
            // the same loop, so indices line up.
            this.notes = List.copyOf(source);
            this.times = new int[source.size()];
            this.lanes = new int[source.size()];
            this.holds = new int[source.size()];
            this.kinds = new String[source.size()];
            for (int i = 0; i < source.size(); i++) {
                Note note = source.get(i);
                times[i] = note.timeMs();
                lanes[i] = note.lane();
                holds[i] = note.holdMs();
                kinds[i] = note.kind();
            }
        }

        public Side side() { return side; }
        public int size() { return times.length; }
        public boolean isEmpty() { return times.length == 0; }
        public List<Note> notes() { return notes; }
        /**
         * The array getters return clones so callers cannot alter the internal columns; each call
         * allocates a new array.
         */
        public int[] times() { return times.clone(); }
        public int[] lanes() { return lanes.clone(); }
        public int[] holds() { return holds.clone(); }
        public String[] kinds() { return kinds.clone(); }

        /**
         * Returns the latest tail among this side's notes, or 0 when empty; for example, notes
         * ending at 1000 and at 1500 + 300 give 1800.
         */
        private int lastEndMs() {
            int end = 0;
            for (Note note : notes) end = Math.max(end, note.endMs());
            return end;
        }
    }

    /**
     * Orders by time, then global direction, then hold, then kind, so at equal times player notes
     * come before opponent notes. The sort result does not depend on input order, except among
     * notes that are equal in every field.
     */
    private static final Comparator<Note> NOTE_ORDER = Comparator
            .comparingInt(Note::timeMs)
            .thenComparingInt(Note::globalDirection)
            .thenComparingInt(Note::holdMs)
            .thenComparing(Note::kind);
    /**
     * Events and tempo changes are ordered only by time; List.sort is stable, so entries with
     * equal times keep their input order.
     */
    private static final Comparator<ChartEvent> EVENT_ORDER = Comparator.comparingInt(ChartEvent::timeMs);
    private static final Comparator<TempoChange> TEMPO_ORDER = Comparator.comparingInt(TempoChange::timeMs);

    private final float bpm;
    private final float scrollSpeed;
    private final List<Note> notes;
    private final Strumline player;
    private final Strumline opponent;
    private final List<ChartEvent> events;
    private final List<TempoChange> tempoChanges;
    /**
     * The latest of all note tails and event times; tempo changes do not extend it.
     */
    private final int lastEndMs;

    private FunkinChart(float bpm, float scrollSpeed, List<Note> notes, Strumline player, Strumline opponent,
                        List<ChartEvent> events, List<TempoChange> tempoChanges) {
        this.bpm = bpm;
        this.scrollSpeed = scrollSpeed;
        this.notes = List.copyOf(notes);
        this.player = player;
        this.opponent = opponent;
        this.events = List.copyOf(events);
        this.tempoChanges = List.copyOf(tempoChanges);
        // For example, the player ends at 1800, the opponent at 2100 and the last event is at
        // 2500, so lastEndMs is 2500.
        int end = Math.max(player.lastEndMs(), opponent.lastEndMs());
        for (ChartEvent event : events) end = Math.max(end, event.timeMs());
        this.lastEndMs = end;
    }

    /**
     * Structural problems raise IllegalArgumentException with the key and entry index. "notes" is
     * required; "opp", "events" and the time changes are optional.
     */
    public static FunkinChart read(Reader reader) {
        JsonElement document = JsonParser.parseReader(reader);
        if (!document.isJsonObject()) throw new IllegalArgumentException("chart root must be an object");
        JsonObject root = document.getAsJsonObject();

        float bpm = readBpm(root);
        float scrollSpeed = readScrollSpeed(root);

        // Opponent notes from "opp" are appended after the mixed notes; the order does not matter
        // because create sorts them.
        List<Note> mixedNotes = new ArrayList<>();
        readMixedNotes(root, mixedNotes);
        readLegacyOpponentNotes(root, mixedNotes);

        List<ChartEvent> events = readEvents(root);
        // The chart bpm is the default tempo at 0 ms and the bpm inherited by the first time
        // change that lacks one.
        List<TempoChange> tempoChanges = readTempoChanges(root, bpm);
        return create(bpm, scrollSpeed, mixedNotes, events, tempoChanges);
    }

    /**
     * Builds a chart from objects that already exist. All input lists are copied, so later changes
     * by the caller do not affect the chart, and every list element must be non-null.
     */
    public static FunkinChart create(float bpm, float scrollSpeed, List<Note> sourceNotes,
                                     List<ChartEvent> sourceEvents, List<TempoChange> sourceTempoChanges) {
        validateBpm(bpm, "chart bpm");
        validateScrollSpeed(scrollSpeed);
        if (sourceNotes == null || sourceEvents == null || sourceTempoChanges == null) {
            throw new IllegalArgumentException("notes, events, and tempo changes are required");
        }

        List<Note> mixedNotes = checkedCopy(sourceNotes, "note");
        mixedNotes.sort(NOTE_ORDER);
        validateUnique(mixedNotes);
        List<Note> playerNotes = new ArrayList<>();
        List<Note> opponentNotes = new ArrayList<>();
        // Splitting a sorted list keeps each side's notes sorted, which is the order each
        // Strumline's arrays use.
        for (Note note : mixedNotes) (note.side() == Side.PLAYER ? playerNotes : opponentNotes).add(note);

        List<ChartEvent> events = checkedCopy(sourceEvents, "event");
        events.sort(EVENT_ORDER);
        // On the read path this runs on an already normalized list; that list already has an entry
        // at 0 and no repeated times, so it passes through unchanged.
        List<TempoChange> tempoChanges = normalizeTempoChanges(sourceTempoChanges, bpm);
        return new FunkinChart(bpm, scrollSpeed, mixedNotes,
                new Strumline(Side.PLAYER, playerNotes), new Strumline(Side.OPPONENT, opponentNotes),
                events, tempoChanges);
    }

    public float bpm() { return bpm; }
    public float scrollSpeed() { return scrollSpeed; }
    public List<Note> notes() { return notes; }
    public Strumline player() { return player; }
    public Strumline opponent() { return opponent; }
    public List<ChartEvent> events() { return events; }
    public List<TempoChange> tempoChanges() { return tempoChanges; }
    public int lastEndMs() { return lastEndMs; }

    /**
     * Uses the top-level "bpm" when present and non-null, otherwise the "bpm" of the first
     * time-change entry in file order (not the earliest by time), otherwise 120.
     */
    private static float readBpm(JsonObject root) {
        JsonElement raw = root.get("bpm");
        if ((raw == null || raw.isJsonNull())) {
            // If "time_changes" exists, even as null, it wins and "timeChanges" is not consulted;
            // readTempoChanges uses the same rule.
            JsonElement changes = root.has("time_changes") ? root.get("time_changes") : root.get("timeChanges");
            if (changes != null && changes.isJsonArray() && changes.getAsJsonArray().size() > 0
                    && changes.getAsJsonArray().get(0).isJsonObject()) {
                raw = changes.getAsJsonArray().get(0).getAsJsonObject().get("bpm");
            }
        }
        float bpm = raw != null && !raw.isJsonNull() ? raw.getAsFloat() : 120.0f;
        validateBpm(bpm, "chart bpm");
        return bpm;
    }

    private static float readScrollSpeed(JsonObject root) {
        // "scroll_speed" is preferred over "scrollSpeed"; an absent or null value means 1.0, and
        // any other value must lie within 0.1..8.
        JsonElement raw = root.has("scroll_speed") ? root.get("scroll_speed") : root.get("scrollSpeed");
        if (raw == null || raw.isJsonNull()) return 1.0f;
        float speed = raw.getAsFloat();
        validateScrollSpeed(speed);
        return speed;
    }

    /**
     * Every entry of the required "notes" array is parsed with directions 0..7, which carry both
     * side and lane.
     */
    private static void readMixedNotes(JsonObject root, List<Note> output) {
        JsonArray notes = requireArray(root, "notes");
        for (int i = 0; i < notes.size(); i++) {
            output.add(parseMixedEntry(notes.get(i), "notes", i));
        }
    }

    /**
     * The legacy "opp" array uses lanes 0..3, and every entry is an opponent note; when the key is
     * present, its value must be an array.
     */
    private static void readLegacyOpponentNotes(JsonObject root, List<Note> output) {
        if (!root.has("opp")) return;
        JsonArray notes = requireArray(root, "opp");
        for (int i = 0; i < notes.size(); i++) {
            ParsedNote parsed = parseEntry(notes.get(i), "opp", i, 0, 3);
            output.add(new Note(parsed.timeMs(), Side.OPPONENT, parsed.sourceLane(), parsed.holdMs(), parsed.kind()));
        }
    }

    /**
     * Direction 6 gives OPPONENT lane 2, and direction 1 gives PLAYER lane 1.
     */
    private static Note parseMixedEntry(JsonElement element, String key, int index) {
        ParsedNote parsed = parseEntry(element, key, index, 0, 7);
        Side side = Side.fromGlobalDirection(parsed.sourceLane());
        int localLane = parsed.sourceLane() % 4;
        return new Note(parsed.timeMs(), side, localLane, parsed.holdMs(), parsed.kind());
    }

    /**
     * Accepts either [time, lane, hold?, kind?] or an object {t, d, l or hold, k, p}. Times and
     * holds are rounded to the nearest integer, while the lane must already be an exact integer
     * within minLane..maxLane.
     */
    private static ParsedNote parseEntry(JsonElement element, String key, int index, int minLane, int maxLane) {
        int timeMs, lane, holdMs;
        String kind;
        if (element.isJsonArray()) {
            JsonArray note = element.getAsJsonArray();
            if (note.size() < 2 || note.size() > 4) {
                throw new IllegalArgumentException("chart '" + key + "' entry " + index
                        + " must be [timeMs,lane], [timeMs,lane,holdMs], or [timeMs,lane,holdMs,kind]");
            }
            timeMs = requireRoundedInteger(note.get(0), key, index, "time");
            lane = requireInteger(note.get(1), key, index, "lane");
            holdMs = note.size() >= 3 ? requireRoundedInteger(note.get(2), key, index, "hold") : 0;
            // A blank kind string is turned into "normal" later by the Note constructor.
            kind = note.size() == 4 ? note.get(3).getAsString() : "normal";
        } else if (element.isJsonObject()) {
            JsonObject note = element.getAsJsonObject();
            timeMs = requireRoundedInteger(requireField(note, "t", key, index), key, index, "t");
            lane = requireInteger(requireField(note, "d", key, index), key, index, "d");
            // "l" takes precedence over "hold"; if "l" is present but null, the hold is 0 and
            // "hold" is not consulted.
            JsonElement length = note.has("l") ? note.get("l") : note.get("hold");
            holdMs = length == null || length.isJsonNull() ? 0 : requireRoundedInteger(length, key, index, "l");
            kind = note.has("k") && !note.get("k").isJsonNull() ? note.get("k").getAsString() : "normal";
            // A missing, null or empty-array "p" is accepted; any other parameter value rejects
            // the entry.
            JsonElement parameters = note.get("p");
            if (parameters != null && !parameters.isJsonNull()
                    && (!parameters.isJsonArray() || parameters.getAsJsonArray().size() > 0)) {
                throw new IllegalArgumentException("chart '" + key + "' entry " + index
                        + " contains note parameters, which this runtime does not implement");
            }
        } else {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " must be an array or an object");
        }
        // These checks repeat those in the Note constructor, but here the error names the array
        // key and the entry index.
        if (timeMs < 0) throw new IllegalArgumentException("chart '" + key + "' entry " + index + " has negative time " + timeMs);
        if (lane < minLane || lane > maxLane) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " has invalid lane " + lane
                    + " (expected " + minLane + ".." + maxLane + ")");
        }
        if (holdMs < 0) throw new IllegalArgumentException("chart '" + key + "' entry " + index + " has negative hold " + holdMs);
        return new ParsedNote(timeMs, lane, holdMs, kind);
    }

    /**
     * sourceLane is the raw number before any side split: a global direction for "notes", a local
     * lane for "opp".
     */
    private record ParsedNote(int timeMs, int sourceLane, int holdMs, String kind) {}

    /**
     * A missing "events" key gives an empty immutable list; when present, the value must be an
     * array of {t, e, v} objects or [time, kind, value?] arrays.
     */
    private static List<ChartEvent> readEvents(JsonObject root) {
        if (!root.has("events")) return List.of();
        JsonArray rawEvents = requireArray(root, "events");
        List<ChartEvent> events = new ArrayList<>(rawEvents.size());
        for (int i = 0; i < rawEvents.size(); i++) {
            JsonElement raw = rawEvents.get(i);
            int timeMs; String kind; JsonElement value;
            if (raw.isJsonObject()) {
                JsonObject event = raw.getAsJsonObject();
                timeMs = requireRoundedInteger(requireField(event, "t", "events", i), "events", i, "t");
                // The kind is read as a string; a blank kind is rejected by the ChartEvent
                // constructor.
                kind = requireField(event, "e", "events", i).getAsString();
                value = event.has("v") ? event.get("v") : JsonNull.INSTANCE;
            } else if (raw.isJsonArray()) {
                JsonArray event = raw.getAsJsonArray();
                if (event.size() < 2 || event.size() > 3) {
                    throw new IllegalArgumentException("chart 'events' entry " + i + " must be [timeMs,kind] or [timeMs,kind,value]");
                }
                timeMs = requireRoundedInteger(event.get(0), "events", i, "time");
                kind = event.get(1).getAsString();
                value = event.size() == 3 ? event.get(2) : JsonNull.INSTANCE;
            } else {
                throw new IllegalArgumentException("chart 'events' entry " + i + " must be an object or array");
            }
            events.add(new ChartEvent(timeMs, kind, value));
        }
        events.sort(EVENT_ORDER);
        return events;
    }

    /**
     * Each entry's time comes from "t", or else from the required "time". A missing bpm inherits
     * the previous entry's bpm in file order, or baseBpm for the first entry. The signature comes
     * from n/numerator and d/denominator, defaulting to 4/4. For example, [{t:0,bpm:150},{t:5000}]
     * gives 150 bpm at both times.
     */
    private static List<TempoChange> readTempoChanges(JsonObject root, float baseBpm) {
        List<TempoChange> changes = new ArrayList<>();
        JsonElement raw = root.has("time_changes") ? root.get("time_changes") : root.get("timeChanges");
        if (raw != null && !raw.isJsonNull()) {
            if (!raw.isJsonArray()) throw new IllegalArgumentException("chart time_changes must be an array");
            JsonArray array = raw.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonObject()) {
                    throw new IllegalArgumentException("chart time_changes entry " + i + " must be an object");
                }
                JsonObject change = array.get(i).getAsJsonObject();
                int timeMs = requireRoundedInteger(change.has("t") ? change.get("t") : requireField(change, "time", "time_changes", i),
                        "time_changes", i, "t");
                float bpm = change.has("bpm") ? change.get("bpm").getAsFloat()
                        : (changes.isEmpty() ? baseBpm : changes.get(changes.size() - 1).bpm());
                int numerator = change.has("n") ? change.get("n").getAsInt()
                        : (change.has("numerator") ? change.get("numerator").getAsInt() : 4);
                int denominator = change.has("d") ? change.get("d").getAsInt()
                        : (change.has("denominator") ? change.get("denominator").getAsInt() : 4);
                changes.add(new TempoChange(timeMs, bpm, numerator, denominator));
            }
        }
        // This guarantees an entry at 0 ms; for example, a single change at 2000 becomes [0 ms at
        // baseBpm 4/4, 2000 ms].
        if (changes.stream().noneMatch(change -> change.timeMs() == 0)) {
            changes.add(new TempoChange(0, baseBpm, 4, 4));
        }
        changes.sort(TEMPO_ORDER);
        List<TempoChange> deduplicated = new ArrayList<>(changes.size());
        for (TempoChange change : changes) {
            // After the stable sort, a later entry with the same time replaces the earlier one;
            // for example, 120 then 180 bpm at 1000 ms keeps 180.
            if (!deduplicated.isEmpty() && deduplicated.get(deduplicated.size() - 1).timeMs() == change.timeMs()) {
                deduplicated.set(deduplicated.size() - 1, change);
            } else {
                deduplicated.add(change);
            }
        }
        return deduplicated;
    }

    /**
     * Applies the same fill-at-zero and last-wins rules to prebuilt objects; unlike
     * readTempoChanges, nothing is inherited here.
     */
    private static List<TempoChange> normalizeTempoChanges(List<TempoChange> source, float baseBpm) {
        List<TempoChange> changes = checkedCopy(source, "tempo change");
        if (changes.stream().noneMatch(change -> change.timeMs() == 0)) {
            changes.add(new TempoChange(0, baseBpm, 4, 4));
        }
        changes.sort(TEMPO_ORDER);
        List<TempoChange> deduplicated = new ArrayList<>(changes.size());
        for (TempoChange change : changes) {
            if (!deduplicated.isEmpty() && deduplicated.get(deduplicated.size() - 1).timeMs() == change.timeMs()) {
                deduplicated.set(deduplicated.size() - 1, change);
            } else {
                deduplicated.add(change);
            }
        }
        return deduplicated;
    }

    /**
     * Returns a mutable ArrayList so callers can sort it, and names the index of the first null
     * element.
     */
    private static <T> List<T> checkedCopy(List<T> source, String label) {
        List<T> copy = new ArrayList<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            T value = source.get(i);
            if (value == null) throw new IllegalArgumentException(label + " " + i + " must not be null");
            copy.add(value);
        }
        return copy;
    }

    /**
     * A missing key and a non-array value are both rejected; an explicit JSON null fails the array
     * check.
     */
    private static JsonArray requireArray(JsonObject root, String key) {
        if (!root.has(key)) throw new IllegalArgumentException("chart is missing required '" + key + "' array");
        JsonElement raw = root.get(key);
        if (!raw.isJsonArray()) throw new IllegalArgumentException("chart '" + key + "' must be an array");
        return raw.getAsJsonArray();
    }

    /**
     * An explicit JSON null counts as a missing field.
     */
    private static JsonElement requireField(JsonObject object, String field, String key, int index) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " is missing required field '" + field + "'");
        }
        return value;
    }

    /**
     * Rounds half up with Math.round, so 1000.5 gives 1001 and -0.5 gives 0. Numeric strings parse
     * through getAsDouble. The bare IllegalArgumentException thrown inside the try is itself a
     * RuntimeException, so the catch replaces it with the message naming the entry.
     */
    private static int requireRoundedInteger(JsonElement value, String key, int index, String field) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " field '" + field + "' must be numeric");
        }
        try {
            double number = value.getAsDouble();
            // This rejects NaN, infinities, and numbers lying more than half a unit outside the
            // int range.
            if (!Double.isFinite(number) || number < Integer.MIN_VALUE - 0.5 || number > Integer.MAX_VALUE + 0.5) {
                throw new IllegalArgumentException();
            }
            return (int) Math.round(number);
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " field '" + field + "' must be numeric");
        }
    }

    /**
     * Accepts only whole values: 2.0 gives 2, 2.5 is rejected, and the string "3" passes because
     * getAsDouble parses strings.
     */
    private static int requireInteger(JsonElement value, String key, int index, String field) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " field '" + field + "' must be an integer");
        }
        try {
            double number = value.getAsDouble();
            if (!Double.isFinite(number) || number != Math.rint(number)
                    || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new IllegalArgumentException();
            }
            return (int) number;
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("chart '" + key + "' entry " + index + " field '" + field + "' must be an integer");
        }
    }

    /**
     * Two notes clash when they share time and global direction, even if their holds or kinds
     * differ.
     */
    private static void validateUnique(List<Note> notes) {
        Set<Long> positions = new HashSet<>(Math.max(16, notes.size() * 2));
        for (Note note : notes) {
            // The time is shifted left 4 bits and the direction 0..7 fits in the low bits, so each
            // pair maps to its own key; for example, time 1000 and direction 5 give 16005.
            long key = (((long) note.timeMs()) << 4) | note.globalDirection();
            if (!positions.add(key)) {
                throw new IllegalArgumentException("duplicate " + note.side().name().toLowerCase(Locale.ROOT)
                        + " note at " + note.timeMs() + "ms lane " + note.lane());
            }
        }
    }

    private static void validateScrollSpeed(float speed) {
        // The range 0.1..8 is inclusive; NaN and infinities are rejected.
        if (!Float.isFinite(speed) || speed < 0.1f || speed > 8.0f) {
            throw new IllegalArgumentException("chart scroll speed must be finite and between 0.1 and 8, got " + speed);
        }
    }

    private static void validateBpm(float bpm, String label) {
        // The range 20..400 is inclusive; NaN and infinities are rejected.
        if (!Float.isFinite(bpm) || bpm < 20.0f || bpm > 400.0f) {
            throw new IllegalArgumentException(label + " must be finite and between 20 and 400, got " + bpm);
        }
    }

    /**
     * Local lanes are 0..3 on each side; this is shared by Side.globalDirection and the Note
     * constructor.
     */
    private static void validateLocalLane(int lane) {
        if (lane < 0 || lane >= 4) throw new IllegalArgumentException("lane must be 0..3, got " + lane);
    }
}
