/*
 * Checks three game screen helpers on small charts: FunkinConductor's mapping from time to beats
 * across tempo changes, FunkinCameraDirector's choice of which side to focus, and
 * FunkinOpponentController's timing of the opponent's notes and holds.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.Side;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart.TempoChange;
import org.junit.jupiter.api.Test;

/** The conductor, camera and opponent rules the game screen runs on. */
class GameplayRulesTest {
    static FunkinChart read(String json) {
        return FunkinChart.read(new StringReader(json));
    }

    @Test
    void conductorMapsTimeToBeatsAcrossTempoChanges() {
        // At 120 bpm a beat is 500 ms, so 2000 ms is beat 4; at 60 bpm a beat is 1000 ms, so 3000
        // ms is beat 5.
        FunkinConductor conductor = new FunkinConductor(List.of(new TempoChange(0, 120, 4, 4), new TempoChange(2000, 60, 3, 4)));
        assertEquals(4.0, conductor.beatAt(2000));
        assertEquals(5.0, conductor.beatAt(3000));
        assertEquals(3000, conductor.timeAtBeat(5.0));
        assertEquals(1, conductor.positionAt(3000).measure());
        assertEquals(2, conductor.positionAt(3000).beatInMeasure());
        // From 1500 ms, one beat at 120 bpm ends at 2000, and the next beat at 60 bpm takes 1000
        // more, 1500 ms in all.
        assertEquals(1500, conductor.durationForBeats(1500, 2.0));
        // After anchoring 10 000 to chart time 0, 10 500 maps to 500.
        conductor.anchor(10_000, 0);
        assertEquals(500, conductor.chartTimeMs(10_500));
    }

    @Test
    void cameraFollowsFocusEventsElseTheSideThatSingsMore() {
        FunkinStage stage = FunkinStage.defaults();
        // Only player notes here, with a focus event naming character 1 at 1000 ms.
        FunkinChart explicit = read("{\"notes\": [[0, 0], [100, 1], [200, 2]], \"events\": [[1000, \"FocusCamera\", {\"char\": 1}]]}");
        FunkinCameraDirector camera = new FunkinCameraDirector(stage, new FunkinConductor(explicit.tempoChanges()), explicit);
        camera.reset(0);
        camera.update(999, 0);
        assertEquals(Side.PLAYER, camera.focusSide());
        camera.update(1000, 16);
        assertEquals(Side.OPPONENT, camera.focusSide());

        // No events: the opponent sings at 0 and 500 ms and the player from 2000 ms on.
        FunkinChart auto = read("{\"bpm\": 120, \"notes\": [[0, 4], [500, 5], [2000, 0], [2500, 1], [2600, 2]]}");
        camera = new FunkinCameraDirector(stage, new FunkinConductor(auto.tempoChanges()), auto);
        camera.reset(0);
        camera.update(100, 0);
        assertEquals(Side.OPPONENT, camera.focusSide());
        camera.update(2000, 16);
        assertEquals(Side.PLAYER, camera.focusSide());
    }

    @Test
    void opponentSingsEachNoteOnTimeAndHoldsToTheHoldsEnd() {
        // Lane 5 is opponent lane 1, held from 500 to 800 ms; lane 6 is opponent lane 2 at 600 ms.
        // By 850 the hold has ended, so the lane is released and the pose goes idle.
        FunkinChart chart = read("{\"notes\": [[500, 5, 300], [600, 6]]}");
        FunkinOpponentController opponent = new FunkinOpponentController(chart.opponent());
        List<Integer> hits = new ArrayList<>();
        opponent.tick(550, 10, (index, lane, hold, time, wall) -> hits.add(lane));
        assertEquals(List.of(1), hits);
        assertTrue(opponent.character().isHeld(1));
        opponent.tick(700, 20, (index, lane, hold, time, wall) -> hits.add(lane));
        assertEquals(List.of(1, 2), hits);
        assertEquals(FunkinCharacterState.Pose.SING, opponent.character().pose());
        opponent.tick(850, 30, null);
        assertFalse(opponent.character().isHeld(1));
        assertEquals(FunkinCharacterState.Pose.IDLE, opponent.character().pose());
    }
}
