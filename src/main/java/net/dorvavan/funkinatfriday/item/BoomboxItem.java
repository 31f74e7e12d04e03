/*
 * Item whose override calls FafClientHooks.openSongSelect through DistExecutor when level.f_46443_
 * is set, and which adds one fixed gray tooltip line.
 */
package net.dorvavan.funkinatfriday.item;

import java.util.List;

import javax.annotation.Nullable;

import net.dorvavan.funkinatfriday.client.FafClientHooks;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class BoomboxItem extends Item {

    public BoomboxItem(Properties p) { super(p); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The hook is reached only through DistExecutor limited to Dist.CLIENT, so a dedicated
        // server never loads FafClientHooks.
        if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FafClientHooks.openSongSelect());
        }
        // The same flag goes to m_19092_ together with the stack already in the given hand, so the
        // held stack is returned unchanged.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_("Right-click to play.").m_130940_(ChatFormatting.GRAY));
    }
}
