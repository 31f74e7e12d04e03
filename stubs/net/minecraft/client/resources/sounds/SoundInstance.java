// Stand-in for the host (Minecraft 1.20.1): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    enum Attenuation { NONE, LINEAR }
}
