package com.fentanex.fruit.wallpapers;

import java.util.Arrays;

/**
 * Folds a field into a running hash. Arrays are hashed by content, as Arrays.equals compares them.
 */
public final class HashHelper {

    public static int hash(int seed, int value) {
        return 31 * seed + value;
    }

    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
