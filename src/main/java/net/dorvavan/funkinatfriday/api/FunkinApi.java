/*
 * Holds a single process-wide callback that is told when a player completes a song, along with the
 * difficulty and accuracy. setRewardHook replaces any earlier hook, and passing null removes it.
 */
package net.dorvavan.funkinatfriday.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Hook surface that lets another mod react to completed songs. */
public final class FunkinApi {
    private FunkinApi() {}

    @FunctionalInterface
    public interface RewardHook {
        void onSongComplete(ServerPlayer player, ResourceLocation song,
                             int difficulty, float accuracy);
    }

    private static RewardHook hook;

    public static void setRewardHook(RewardHook h) { hook = h; }
    public static boolean hasRewardHook() { return hook != null; }

    public static void fireSongComplete(ServerPlayer player, ResourceLocation song,
                                         int difficulty, float accuracy) {
        // Reading the field once keeps the null check and the call on the same hook; whatever the
        // hook throws is logged, not rethrown.
        RewardHook h = hook;
        if (h != null) {
            try {
                h.onSongComplete(player, song, difficulty, accuracy);
            } catch (Throwable t) {
                LoggerFactory.getLogger("funkinatfriday").warn("reward hook threw", t);
            }
        }
    }
}
