package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.Util;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** The stand-in game, driven by lines as a player drives it, over a resource pack of the test's. */
final class StandInGame {
    final Main game;
    private long goMs;

    private StandInGame(Main game) {
        this.game = game;
    }

    /** A resource pack "test" in the game directory, namespace fafttest. */
    static final class Pack {
        private final Path gameDir;
        private final Path assets;
        private final JsonObject sounds = new JsonObject();

        Pack(Path gameDir) {
            this.gameDir = gameDir;
            this.assets = gameDir.resolve("resourcepacks/test/assets/fafttest");
        }

        /** A song folder: its song.json, then file name and content pairs for its charts. */
        Pack song(String folder, String songJson, String... charts) throws IOException {
            write(assets.resolve("funkin/" + folder + "/song.json"), songJson);
            for (int i = 0; i + 1 < charts.length; i += 2) {
                write(assets.resolve("funkin/" + folder + "/" + charts[i] + ".json"), charts[i + 1]);
            }
            return this;
        }

        /** A sound event fafttest:name, declared in sounds.json, with its (empty) sound file. */
        Pack sound(String name) throws IOException {
            sounds.add(name, JsonParser.parseString("{\"sounds\": [\"fafttest:" + name + "\"]}"));
            write(assets.resolve("sounds/" + name + ".ogg"), "");
            return this;
        }

        StandInGame boot() throws Exception {
            write(assets.resolve("sounds.json"), sounds.toString());
            return new StandInGame(new Main(gameDir, System.out));
        }
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    void run(String... lines) throws Exception {
        for (String line : lines) game.run(line);
    }

    boolean shows(String text) {
        return game.frameText().stream().anyMatch(s -> s.contains(text));
    }

    /** Runs the game frame by frame until a new frame draws exactly that string. */
    void until(String text, long maxMs) {
        for (long waited = 17; ; waited += 17) {
            game.advance(17);
            if (game.frameText().contains(text)) return;
            if (waited > maxMs) fail("no frame showed \"" + text + "\" within " + maxMs + " ms; last frame: " + game.frameText());
        }
    }

    /** Opens the picker with the Boombox, picks a song and a difficulty, and waits for GO. */
    void play(String song, String difficulty) throws Exception {
        game.transcript().clear();
        run("hold funkinatfriday:boombox", "use", "click " + song, "click " + difficulty);
        until("GO", 6000);
        goMs = Util.m_137550_();
    }

    /** Runs on to that chart time (counted from the GO frame, so up to a frame later) and does the line. */
    void at(long chartMs, String line) throws Exception {
        game.advance(Math.max(0, goMs + chartMs - Util.m_137550_()));
        run(line);
    }

    long started(String sound) {
        return game.transcript().stream().filter(l -> l.equals("[sound] " + sound)).count();
    }

    List<SoundInstance> playing() {
        return List.copyOf(game.minecraft().m_91106_().playing());
    }

    float volume(String sound) {
        return playing().stream().filter(s -> s.getLocation().toString().equals(sound))
                .map(s -> ((AbstractSoundInstance) s).getVolume()).findFirst().orElseThrow();
    }
}
