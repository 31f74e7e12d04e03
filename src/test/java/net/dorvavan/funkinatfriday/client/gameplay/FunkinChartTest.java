/*
 * Checks FunkinChart.read on chart JSON: how notes are split into sides, which inputs are
 * rejected, how tempo changes are filled in, and how focus-camera events resolve.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import static net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.Side.OPPONENT;
import static net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.Side.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.ChartEvent;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.Note;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.TempoChange;
import org.junit.jupiter.api.Test;

class FunkinChartTest {
    static FunkinChart read(String json) {
        return FunkinChart.read(new StringReader(json));
    }

    @Test
    void splitsMixedLanesAndLegacyOpponentNotesIntoSortedSides() {
        // Lane 6 becomes opponent lane 2, opp's [200, 2] is already an opponent note, and the
        // object note at t 500.5 rounds to 501. Each side is sorted by time, and lastEndMs is 1000
        // plus the 250 ms hold.
        FunkinChart chart = read("{\"bpm\": 150, \"notes\": [[1000, 1], [1000, 6, 250], {\"t\": 500.5, \"d\": 3, \"l\": 100}],"
                + " \"opp\": [[200, 2]]}");
        assertEquals(List.of(new Note(501, PLAYER, 3, 100, "normal"), new Note(1000, PLAYER, 1, 0, "normal")),
                chart.player().notes());
        assertEquals(List.of(new Note(200, OPPONENT, 2, 0, "normal"), new Note(1000, OPPONENT, 2, 250, "normal")),
                chart.opponent().notes());
        assertEquals(1250, chart.lastEndMs());
        assertEquals(150f, chart.bpm());
    }

    @Test
    void rejectsWhatBreaksTheChartRules() {
        // Each input breaks one rule: no notes list, a fractional lane, lane 8, two notes at one
        // time and lane, an object note with p, a negative time, bpm 500, scroll_speed 9, and lane
        // 5 in opp.
        for (String json : List.of("{}", "{\"notes\": [[100, 2.5]]}", "{\"notes\": [[100, 8]]}",
                "{\"notes\": [[100, 1], [100, 1, 50]]}", "{\"notes\": [{\"t\": 100, \"d\": 1, \"p\": [1]}]}",
                "{\"notes\": [[-5, 1]]}", "{\"bpm\": 500, \"notes\": []}", "{\"scroll_speed\": 9, \"notes\": []}",
                "{\"notes\": [], \"opp\": [[0, 5]]}")) {
            assertThrows(IllegalArgumentException.class, () -> read(json), json);
        }
    }

    @Test
    void tempoChangesStartAtZeroAndInheritTheBpmInFileOrder() {
        // A change at 0 with the chart's 100 bpm comes first. The 2000 ms change gives no bpm, so
        // it takes 150 from the entry before it in the file, not in time, and n sets its 3.
        FunkinChart chart = read("{\"bpm\": 100, \"notes\": [], \"time_changes\": [{\"t\": 5000, \"bpm\": 150}, {\"t\": 2000, \"n\": 3}]}");
        assertEquals(List.of(new TempoChange(0, 100, 4, 4), new TempoChange(2000, 150, 3, 4), new TempoChange(5000, 150, 4, 4)),
                chart.tempoChanges());
    }

    @Test
    void eventsSortByTimeAndNameTheirFocusCharacter() {
        // All three spellings count as a focus-camera event: dad gives 1 and the opponent side, gf
        // gives 2 with no side, and an unknown name gives Integer.MIN_VALUE.
        FunkinChart chart = read("{\"notes\": [], \"events\": [[3000, \"FocusCamera\", {\"char\": \"dad\"}],"
                + " [1000, \"focus-camera\", \"gf\"], {\"t\": 2000, \"e\": \"Focus_Camera\", \"v\": \"nobody\"}]}");
        List<ChartEvent> events = chart.events();
        assertEquals(List.of(1000, 2000, 3000), events.stream().map(ChartEvent::timeMs).toList());
        assertEquals(List.of(2, Integer.MIN_VALUE, 1), events.stream().map(ChartEvent::focusCharacter).toList());
        assertEquals(Arrays.asList(null, null, OPPONENT), events.stream().map(ChartEvent::focusSide).toList());
    }
}
