/*
 * Tests whether bit 3 (value 8) is set in an int flag word.
 */
package com.fentanex.fruit.wallpapers;

public final class BitFlags {

    public static boolean isFlagEightSet(int flags) {
        return (flags & 8) != 0;
    }
}
