/*
 * Finds song.json files under funkin in the resource manager, parses each one with Gson into a
 * Song, and returns the songs sorted by title. discover derives the folder and id from each path,
 * then calls readDifficulties, readStage and the small typed readers, whose fallbacks fill in
 * omitted keys. An exception while reading one file is logged and that song is skipped, so the
 * rest of the list is still returned.
 */
package net.dorvavan.funkinatfriday.client.song;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Discovers songs from any resource-pack folder matching
 * funkin/&lt;song&gt;/song.json. Drop a new folder + song.json + audio and it
 * appears in freeplay; no mod code changes needed to add songs.
 */
public final class SongRegistry {
    private SongRegistry() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public static List<Song> discover() {
        List<Song> songs = new ArrayList<>();
        // Keeps only resources whose path ends in /song.json.
        Map<ResourceLocation, Resource> found = Minecraft.m_91087_().m_91098_()
                .m_214159_("funkin", rl -> rl.m_135815_().endsWith("/song.json"));
        for (var entry : found.entrySet()) {
            try (var in = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                String path = entry.getKey().m_135815_();
                String folder = path.substring("funkin/".length(), path.length() - "/song.json".length());
                List<String> difficulties = readDifficulties(root);
                FunkinStage stage = readStage(root);
                // The id pairs the key's m_135827_ value with the folder. A missing title falls
                // back to the folder name, and only sound is required, so a missing sound throws.
                songs.add(new Song(
                        new ResourceLocation(entry.getKey().m_135827_(), folder),
                        string(root, "title", folder),
                        string(root, "artist", ""),
                        string(root, "credit", ""),
                        resource(root, "sound", null, true),
                        resource(root, "voices", null, false),
                        resource(root, "voices_opp", null, false),
                        resource(root, "player_character", new ResourceLocation("funkinatfriday", "avatar"), false),
                        resource(root, "opponent_character", null, false),
                        stage,
                        integer(root, "chart_offset_ms", 0),
                        difficulties,
                        string(root, "gimmick", ""),
                        string(root, "background", "")));
            } catch (Exception ex) {
                // Catching Exception covers Gson parse errors, wrong JSON types and the
                // IllegalArgumentExceptions thrown by Song and the helpers; the entry is only
                // logged.
                LOGGER.warn("[funkinatfriday] bad song.json at {}: {}", entry.getKey(), ex.toString());
            }
        }
        // List.sort is stable, so songs with equal titles keep their order from the map.
        songs.sort(Comparator.comparing(Song::title));
        return songs;
    }

    /**
     * An absent key gives easy, normal and hard, but an explicit empty array throws, which drops
     * the song. A null or non-array value also throws, since only the key's presence is checked.
     */
    private static List<String> readDifficulties(JsonObject root) {
        List<String> difficulties = new ArrayList<>();
        if (root.has("difficulties")) {
            JsonArray values = root.getAsJsonArray("difficulties");
            for (int i = 0; i < values.size(); i++) {
                difficulties.add(values.get(i).getAsString());
            }
        }
        else {
            difficulties.add("easy");
            difficulties.add("normal");
            difficulties.add("hard");
        }
        if (difficulties.isEmpty())
            throw new IllegalArgumentException("difficulties must not be empty");
        return List.copyOf(difficulties);
    }

    /**
     * A missing or null stage gives the defaults, and a string is taken as the texture id with the
     * default layout. An object overrides only the keys it has, and anything else, such as an
     * array, throws.
     */
    private static FunkinStage readStage(JsonObject song) {
        FunkinStage defaults = FunkinStage.defaults();
        if (!song.has("stage") || song.get("stage").isJsonNull())
            return defaults;
        JsonElement raw = song.get("stage");
        if (raw.isJsonPrimitive())
            return new FunkinStage(
                    new ResourceLocation(raw.getAsString()),
                    defaults.player(), defaults.opponent(), defaults.playerFocus(), defaults.opponentFocus(),
                    defaults.baseZoom(), defaults.focusZoom(), defaults.panStrength());
        if (!raw.isJsonObject())
            throw new IllegalArgumentException("stage must be an object or texture resource id");
        JsonObject stage = raw.getAsJsonObject();
        ResourceLocation texture = stage.has("texture")
                ? new ResourceLocation(stage.get("texture").getAsString()) : defaults.texture();
        return new FunkinStage(
                texture,
                readPlacement(stage, "player", defaults.player()),
                readPlacement(stage, "opponent", defaults.opponent()),
                readFocus(stage, "player_focus", defaults.playerFocus()),
                readFocus(stage, "opponent_focus", defaults.opponentFocus()),
                decimal(stage, "base_zoom", defaults.baseZoom()),
                decimal(stage, "focus_zoom", defaults.focusZoom()),
                decimal(stage, "pan_strength", defaults.panStrength()));
    }

    /**
     * Each absent field falls back separately: JSON x, y and scale replace centerX, topY and
     * scale, so {"x": 40} moves only the horizontal position.
     */
    private static FunkinStage.CharacterPlacement readPlacement(
            JsonObject stage, String key, FunkinStage.CharacterPlacement fallback) {
        if (!stage.has(key)) return fallback;
        JsonObject placement = stage.getAsJsonObject(key);
        return new FunkinStage.CharacterPlacement(
                integer(placement, "x", fallback.centerX()),
                integer(placement, "y", fallback.topY()),
                decimal(placement, "scale", fallback.scale()));
    }

    /**
     * As in readPlacement, a missing key returns the fallback, and x and y fall back one at a
     * time.
     */
    private static FunkinStage.FocusPoint readFocus(
            JsonObject stage, String key, FunkinStage.FocusPoint fallback) {
        if (!stage.has(key)) return fallback;
        JsonObject focus = stage.getAsJsonObject(key);
        return new FunkinStage.FocusPoint(decimal(focus, "x", fallback.x()), decimal(focus, "y", fallback.y()));
    }

    /**
     * An absent key or JSON null returns the fallback. A value of another type goes through Gson's
     * conversion, which may throw and skip the song.
     */
    private static String string(JsonObject root, String key, String fallback) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject root, String key, int fallback) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : fallback;
    }

    private static float decimal(JsonObject root, String key, float fallback) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsFloat() : fallback;
    }

    /**
     * When required is set, a missing or null key throws with the key's name, and that message
     * reaches the warning log. Otherwise the fallback is returned, and discover passes null as the
     * fallback for every optional key except player_character.
     */
    private static ResourceLocation resource(JsonObject root, String key, ResourceLocation fallback, boolean required) {
        if (root.has(key) && !root.get(key).isJsonNull()) {
            return new ResourceLocation(root.get(key).getAsString());
        }
        if (required) {
            throw new IllegalArgumentException("song.json is missing required '" + key + "'");
        }
        return fallback;
    }
}
