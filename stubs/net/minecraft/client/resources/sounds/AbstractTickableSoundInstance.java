// Stand-in for the host (Minecraft 1.20.1): a sound instance ticked every game tick while it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source);
    }

    @Override
    public boolean isStopped() { return stopped; }

    protected final void stop() { stopped = true; }
}
