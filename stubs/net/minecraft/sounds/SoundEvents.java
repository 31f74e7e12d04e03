// Stand-in for the host (Minecraft 1.20.1): the vanilla sound events the mod plays. Which vanilla
// sound each one is does not matter to the mod, so each is named by its own field.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11913_ = vanilla("f_11913_");
    public static final SoundEvent f_11928_ = vanilla("f_11928_");
    public static final SoundEvent f_11930_ = vanilla("f_11930_");
    public static final SoundEvent f_11932_ = vanilla("f_11932_");
    public static final SoundEvent f_11934_ = vanilla("f_11934_");
    public static final SoundEvent f_12275_ = vanilla("f_12275_");
    public static final Holder.Reference<SoundEvent> f_12169_ = holder("f_12169_");
    public static final Holder.Reference<SoundEvent> f_12208_ = holder("f_12208_");
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("f_12209_");
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("f_12211_");
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("f_12215_");

    private static SoundEvent vanilla(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        return new Holder.Reference<>(vanilla(name));
    }
}
