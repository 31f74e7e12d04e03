// Stand-in for the host (Minecraft 1.20.1): the game's OpenAL sound engine. There is no audio
// device here, so the stand-in sound manager holds no engine; the class exists because the mod's
// PlaybackProbe names it in its reflection, which then reports itself unavailable.
package net.minecraft.client.sounds;

public class SoundEngine {
}
