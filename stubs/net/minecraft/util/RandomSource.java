// Stand-in for the host (Minecraft 1.20.1): the game's random source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    float nextFloat();

    /** create */
    static RandomSource m_216327_() {
        Random random = new Random();
        return random::nextFloat;
    }
}
