// Stand-in for the host (Minecraft 1.20.1): the sound manager. As in the game, an event plays only
// when some enabled pack's sounds.json declares it and its sound files exist (the game's own
// minecraft: events always play); nothing is heard, each start is reported instead. A playing
// sound stays active until it is stopped; a tickable one is ticked every game tick.
package net.minecraft.client.sounds;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Set<ResourceLocation> playable = new HashSet<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final Consumer<String> feed;

    public SoundManager(MultiPackResourceManager resources, Consumer<String> feed) {
        this.feed = feed;
        for (String namespace : resources.namespaces()) {
            for (Resource file : resources.getResourceStack(new ResourceLocation(namespace, "sounds.json"))) {
                try (var in = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                        if (filesExist(resources, namespace, event.getValue().getAsJsonObject())) {
                            playable.add(new ResourceLocation(namespace, event.getKey()));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Invalid sounds.json in namespace {}: {}", namespace, e.toString());
                }
            }
        }
    }

    private static boolean filesExist(MultiPackResourceManager resources, String namespace, JsonObject event) {
        if (!event.has("sounds") || event.getAsJsonArray("sounds").isEmpty()) return false;
        for (JsonElement sound : event.getAsJsonArray("sounds")) {
            String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
            ResourceLocation id = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(namespace, name);
            if (!resources.has(new ResourceLocation(id.m_135827_(), "sounds/" + id.m_135815_() + ".ogg"))) {
                return false;
            }
        }
        return true;
    }

    /** play */
    public void m_120367_(SoundInstance sound) {
        ResourceLocation id = sound.getLocation();
        if (!id.m_135827_().equals("minecraft") && !playable.contains(id)) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", id);
            return;
        }
        playing.add(sound);
        feed.accept("[sound] " + id);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** One game tick: each playing tickable sound is ticked, a stopped one ends. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.m_7788_();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    public Set<SoundInstance> playing() { return playing; }
}
