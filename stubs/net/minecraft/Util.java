// Stand-in for the host (Minecraft 1.20.1): the game clock. As in the game it reads a replaceable
// time source; the stand-in game replaces it with the clock it advances itself.
package net.minecraft;

import java.util.function.LongSupplier;

public class Util {
    public static LongSupplier timeSource = () -> System.nanoTime() / 1_000_000L;

    /** getMillis */
    public static long m_137550_() {
        return timeSource.getAsLong();
    }
}
