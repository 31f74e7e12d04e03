// Stand-in for the host (Minecraft 1.20.1): a sound instance's event and playback settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source) {
        this.location = event.getLocation();
        this.source = source;
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    /**
     * Raw field here; the game's getVolume and getPitch also scale it by the resolved sound's
     * sampled value.
     */
    public float getVolume() { return f_119573_; }
    public float getPitch() { return f_119574_; }
}
