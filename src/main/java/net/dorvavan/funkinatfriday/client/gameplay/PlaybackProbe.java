/*
 * Reads the playback state of a Minecraft sound from OpenAL for diagnostics. resolve looks up
 * three private fields by reflection. schedule uses those fields to find the channel handle for a
 * sound instance, then queues a callback on that handle. The callback reads the source id, queries
 * state and offsets, and passes a Sample to the sink. Failures become false or Sample.UNAVAILABLE
 * rather than exceptions, so callers can check isAvailable or the return value and carry on.
 */
package net.dorvavan.funkinatfriday.client.gameplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * 播放探针（仅诊断）：通过反射找到某个播放中 {@link SoundInstance} 对应的 OpenAL 源 id，
 * 并读出当前 {@code AL_SOURCE_STATE / AL_SEC_OFFSET / AL_SAMPLE_OFFSET}。
 * 若反射不可用，{@link #isAvailable()} 为 false，调用方应降级。绝不向 OpenAL 写入。
 */
public final class PlaybackProbe {
    /** 探针快照；读取失败时 ok=false。 */
    public record Sample(boolean ok, int source, int state, float secOffset,
                         int sampleOffset, long readWallMs) {
        /**
         * This is the shared failed snapshot: ok is false and both offsets are -1, so playing()
         * returns false for it.
         */
        public static final Sample UNAVAILABLE =
                new Sample(false, 0, 0, -1F, -1, 0L);

        public boolean playing() {
            return ok && state == AL10.AL_PLAYING;
        }

        public String stateName() {
            if (!ok) {
                return "n/a";
            }
            return switch (state) {
                case AL10.AL_INITIAL -> "INITIAL";
                case AL10.AL_PLAYING -> "PLAYING";
                case AL10.AL_PAUSED -> "PAUSED";
                case AL10.AL_STOPPED -> "STOPPED";
                // Unknown state codes are shown as the raw number.
                default -> Integer.toString(state);
            };
        }
    }

    private static boolean resolved;
    private static boolean available;
    private static Field soundEngineField;
    private static Field instanceToChannelField;
    private static Field channelSourceField;

    private PlaybackProbe() {
    }

    /**
     * Because the method is synchronized, the lookup runs once across threads. resolved is set
     * before the try, so a failed lookup is not retried and available stays false.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            soundEngineField = SoundManager.class.getDeclaredField("soundEngine");
            soundEngineField.setAccessible(true);
            // instanceToChannel 位于 SoundEngine 上
            instanceToChannelField = SoundEngine.class.getDeclaredField("instanceToChannel");
            instanceToChannelField.setAccessible(true);
            // The channel class is loaded by name, so a missing class lands in the catch like a
            // missing field.
            Class<?> channelClass = Class.forName("com.mojang.blaze3d.audio.Channel");
            channelSourceField = channelClass.getDeclaredField("source");
            channelSourceField.setAccessible(true);
            available = true;
        } catch (Throwable t) {
            available = false;
        }
    }

    public static boolean isAvailable() {
        resolve();
        return available;
    }

    /**
     * 异步排到该实例所在通道的音频线程执行；探针快照经 AL 读数后交给 {@code sink}
     * （来自音频线程），调用方需自行做跨线程投递（如 mc.execute）。
     *
     * @return 回调是否已受理（实例没有通道或反射失败时为 false，sink 不会被调用）
     */
    public static boolean schedule(SoundInstance instance, Consumer<Sample> sink) {
        resolve();
        if (!available || instance == null) {
            return false;
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            SoundManager soundManager = mc.m_91106_();
            SoundEngine engine = (SoundEngine) soundEngineField.get(soundManager);
            @SuppressWarnings("unchecked")
            Map<SoundInstance, ?> map = (Map<SoundInstance, ?>) instanceToChannelField.get(engine);
            // A missing entry means the instance currently has no channel, and the sink is never
            // called.
            Object handle = map.get(instance);
            if (handle == null) {
                return false;
            }
            // execute is looked up on the handle's runtime class, so any handle offering a public
            // execute(Consumer) works.
            Method execute = handle.getClass().getMethod("execute", Consumer.class);
            Consumer<Object> onChannel = channel -> {
                try {
                    int src = channelSourceField.getInt(channel);
                    int state = AL10.alGetSourcei(src, AL10.AL_SOURCE_STATE);
                    float sec = AL10.alGetSourcef(src, AL11.AL_SEC_OFFSET);
                    int samples = AL10.alGetSourcei(src, AL11.AL_SAMPLE_OFFSET);
                    // readWallMs is stamped by Util.m_137550_ after the three AL reads.
                    sink.accept(new Sample(true, src, state, sec, samples, Util.m_137550_()));
                } catch (Throwable t) {
                    // 读取失败：发一个不可用样本
                    sink.accept(Sample.UNAVAILABLE);
                }
            };
            // A true result means only that the callback was handed over; the sample arrives later
            // from the audio thread.
            execute.invoke(handle, onChannel);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
