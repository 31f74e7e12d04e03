/*
 * Checks the path from a finished run to another mod's reward hook. A run completed on the client
 * calls the hook set through FunkinApi once, and a flopped run calls nothing. Out-of-range values
 * arrive clamped, and a hook that throws is logged without stopping later calls.
 */
package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dorvavan.funkinatfriday.api.FunkinApi;
import net.dorvavan.funkinatfriday.network.FafNetwork;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A completed run reaches the server and the reward hook, as another mod sees it. */
class RunCompleteTest {
    record Call(ServerPlayer player, ResourceLocation song, int difficulty, float accuracy) {}

    static final ResourceLocation SONG = new ResourceLocation("fafttest", "reward");
    @TempDir
    static Path gameDir;
    static StandInGame game;
    /**
     * An instance field, so JUnit's new instance per test method gives each test an empty list.
     */
    final List<Call> calls = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        game = new StandInGame.Pack(gameDir).sound("reward")
                .song("reward", "{\"title\": \"Reward Test\", \"sound\": \"fafttest:reward\"}",
                        "normal", "{\"bpm\": 120, \"notes\": [[1000, 0], [1500, 1]]}",
                        "hard", "{\"bpm\": 120, \"notes\": [[1000, 0], [1200, 1], [1400, 2], [1600, 3],"
                                + " [1800, 0], [2000, 1], [2200, 2]]}")
                .boot();
    }

    /**
     * Set before each test so that the hook adds to this test's list.
     */
    @BeforeEach
    void hook() {
        FunkinApi.setRewardHook((player, song, difficulty, accuracy) -> calls.add(new Call(player, song, difficulty, accuracy)));
    }

    /**
     * Sends the completion packet directly, without playing a run, then advances 50 ms of game
     * time so it can arrive.
     */
    void send(int difficulty, float accuracy) {
        FafNetwork.sendRunComplete(SONG, difficulty, accuracy);
        game.game.advance(50);
    }

    @Test
    void aCompletedRunReachesTheHookOnce() throws Exception {
        game.play("Reward Test", "Normal");
        game.at(1000, "tap D");
        // Tapped 90 ms after the 1500 ms note. With the on-time first hit, the run is expected to
        // rank B at 0.8 accuracy, and Normal arrives as difficulty 1.
        game.at(1590, "tap F");
        game.until("RANK B", 12000);
        game.run("wait 600", "tap SPACE", "wait 1000");
        assertEquals(List.of(new Call(game.game.minecraft().getSingleplayerServer().player(), SONG, 1, 0.8f)), calls);
    }

    @Test
    void aFloppedRunReachesNoHook() throws Exception {
        game.play("Reward Test", "Hard");
        // All seven Hard notes go unpressed.
        game.until("FLOPPED", 8000);
        game.run("wait 2000", "tap SPACE", "wait 100");
        assertEquals(List.of(), calls);
    }

    @Test
    void valuesOutOfRangeArriveClamped() {
        // Difficulty is clamped to 0..2 and accuracy to 0..1: 7 becomes 2, -2 becomes 0, 1.5
        // becomes 1 and -0.25 becomes 0.
        send(7, 1.5f);
        send(-2, -0.25f);
        assertEquals(List.of(2, 0), calls.stream().map(Call::difficulty).toList());
        assertEquals(List.of(1f, 0f), calls.stream().map(Call::accuracy).toList());
    }

    @Test
    void aReplacedHookGetsTheCallAndAThrowingOneIsLoggedWithoutBreakingTheNext() {
        List<Call> old = List.copyOf(calls);
        // The replacement marks its calls with a null player and difficulty -1, so they cannot be
        // mistaken for the first hook's.
        FunkinApi.setRewardHook((player, song, difficulty, accuracy) -> calls.add(new Call(null, song, -1, accuracy)));
        send(1, 0.5f);
        assertEquals(List.of(new Call(null, SONG, -1, 0.5f)), calls);
        assertEquals(List.of(), old);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer to catch the logged failure, and put back in finally
        // even if a send throws.
        System.setErr(new PrintStream(log, true));
        try {
            FunkinApi.setRewardHook((player, song, difficulty, accuracy) -> {
                calls.add(new Call(player, song, difficulty, accuracy));
                // calls already holds one entry, so the first send here makes it two and throws;
                // the second send must still reach the hook and make three.
                if (calls.size() == 2) throw new IllegalStateException("hook failed");
            });
            send(2, 1f);
            send(0, 0.25f);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("reward hook threw"), log.toString());
        assertEquals(3, calls.size());
        assertEquals(0.25f, calls.get(2).accuracy());
        FunkinApi.setRewardHook(null);
        assertTrue(!FunkinApi.hasRewardHook());
    }
}
