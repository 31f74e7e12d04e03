/*
 * Registers twelve sound events through a DeferredRegister: three song-related and nine rank-band
 * cues.
 */
package net.dorvavan.funkinatfriday.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FafSounds {
    private FafSounds() {}

    /**
     * Must stay above the snd fields because static initializers run top to bottom, so moving it
     * lower leaves SOUNDS null when snd runs.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "funkinatfriday");

    /**
     * Uses path as both the registry name and the sound location, so snd("funkin_clear") gives
     * funkinatfriday:funkin_clear for both.
     */
    private static RegistryObject<SoundEvent> snd(String path) {
        return SOUNDS.register(path, () -> SoundEvent.m_262824_(new ResourceLocation("funkinatfriday", path)));
    }

    // Song + clip
    public static final RegistryObject<SoundEvent> FUNKIN_SONG   = snd("funkin_song");
    public static final RegistryObject<SoundEvent> FUNKIN_CLEAR  = snd("funkin_clear");
    public static final RegistryObject<SoundEvent> FUNKIN_CHEER  = snd("funkin_cheer");

    // Rank bands
    public static final RegistryObject<SoundEvent> RANK_DULL     = snd("rank_dull");
    public static final RegistryObject<SoundEvent> RANK_COOL     = snd("rank_cool");
    public static final RegistryObject<SoundEvent> RANK_BOLD     = snd("rank_bold");
    public static final RegistryObject<SoundEvent> RANK_AWESOME  = snd("rank_awesome");
    public static final RegistryObject<SoundEvent> RANK_STYLISH  = snd("rank_stylish");
    /**
     * Field and path differ here: RANK_STUNNING resolves to funkinatfriday:rank_stunning_style.
     */
    public static final RegistryObject<SoundEvent> RANK_STUNNING = snd("rank_stunning_style");
    public static final RegistryObject<SoundEvent> RANK_SACRED   = snd("rank_sacred");
    public static final RegistryObject<SoundEvent> RANK_PRISTINE = snd("rank_pristine");
    public static final RegistryObject<SoundEvent> RANK_OMEGA    = snd("rank_omega");

    /**
     * Must receive the mod event bus for any of these objects to be filled.
     */
    public static void register(IEventBus bus) { SOUNDS.register(bus); }
}
