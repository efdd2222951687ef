/*
 * Compares two ints with ==, true only when they match.
 */
package com.fentanex.fruit.wallpapers;

public final class EqualsHelper {

    public static boolean equal(int first, int second) {
        return first == second;
    }
}
