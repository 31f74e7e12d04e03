/*
 * Plays one song as up to three separate tickable sounds: the main track plus optional player and
 * opponent vocal stems. start queues them once, and stop tears them all down so that start can run
 * again. mutePlayer and restorePlayer only flip a flag, which the player stem reads on each tick
 * to fade. The playback position of the main track is sampled through a PlaybackProbe callback and
 * cached.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import net.dorvavan.funkinatfriday.client.song.Song;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Plays a song's main track and vocal stems as separate sounds, so the player's vocal stem
 * can be faded out and back in independently of the rest.
 */
public final class FunkinAudioTransport {
    private StemSound main;
    private StemSound playerVoice;
    private StemSound opponentVoice;
    private boolean playerMuted;
    private volatile PlaybackProbe.Sample lastMainSample = PlaybackProbe.Sample.UNAVAILABLE;

    public boolean hasStarted() {
        return main != null;
    }

    /**
     * Does nothing while a main track exists, so repeated calls never double the audio; a song
     * with null voices or voicesOpp simply gets no stem for that part.
     */
    public void start(Song song) {
        if (main != null) {
            return;
        }
        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
        main = new StemSound(song.sound(), false);
        soundManager.m_120367_(main);
        if (song.voices() != null) {
            playerVoice = new StemSound(song.voices(), true);
            soundManager.m_120367_(playerVoice);
        }
        if (song.voicesOpp() != null) {
            opponentVoice = new StemSound(song.voicesOpp(), false);
            soundManager.m_120367_(opponentVoice);
        }
    }

    /**
     * Schedules a fresh probe but returns the sample cached from an earlier delivery, so the
     * result can lag one poll behind. The value is UNAVAILABLE until the first delivery, and stop
     * resets it.
     */
    public PlaybackProbe.Sample pollMainPlayback() {
        if (main != null) {
            PlaybackProbe.schedule(main, sample -> lastMainSample = sample);
        }
        return lastMainSample;
    }

    /**
     * The main stem must have been ticked at least once before the sound manager check counts, so
     * a sound that has only just been queued is not reported active.
     */
    public boolean isMainActive() {
        return main != null && main.hasTicked() && Minecraft.m_91087_().m_91106_().m_120403_(main);
    }

    public void mutePlayer() {
        playerMuted = true;
    }

    public void restorePlayer() {
        playerMuted = false;
    }

    public boolean isPlayerMuted() {
        return playerMuted;
    }

    public void stop() {
        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
        stopOne(soundManager, main);
        stopOne(soundManager, playerVoice);
        stopOne(soundManager, opponentVoice);
        main = null;
        playerVoice = null;
        opponentVoice = null;
        playerMuted = false;
        lastMainSample = PlaybackProbe.Sample.UNAVAILABLE;
    }

    private static void stopOne(SoundManager soundManager, SoundInstance sound) {
        if (sound != null) {
            soundManager.m_120399_(sound);
        }
    }

    private final class StemSound extends AbstractTickableSoundInstance {
        private final boolean playerVocal;
        private boolean ticked;

        private StemSound(ResourceLocation event, boolean playerVocal) {
            super(SoundEvent.m_262824_(event), SoundSource.RECORDS, RandomSource.m_216327_());
            this.playerVocal = playerVocal;
            f_119573_ = 0.9F;
            f_119574_ = 1.0F;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
        }

        private boolean hasTicked() {
            return ticked;
        }

        /**
         * Only the player vocal fades. Each tick, the value that starts at 0.9 moves 35% of the
         * way toward 0 when muted or toward 0.9 otherwise, giving 0.9, 0.585, 0.380 after muting.
         */
        @Override
        public void m_7788_() {
            ticked = true;
            f_119574_ = 1.0F;
            if (playerVocal) {
                float target = playerMuted ? 0.0F : 0.9F;
                f_119573_ += (target - f_119573_) * 0.35F;
            }
        }
    }
}
