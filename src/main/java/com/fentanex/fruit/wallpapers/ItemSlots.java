package com.fentanex.fruit.wallpapers;

import java.util.Arrays;

/**
 * Fixed-capacity store of SlotItem entries whose array is allocated on the first accepted set.
 */
public final class ItemSlots implements ItemStore {

    SlotItem[] items;

    /**
     * An index greater than the last element set.
     * This is usually the number of elements, however, if there are gaps created
     * by setting elements that have an index greater than the number of elements,
     * the size will be greater than the number of elements.
     */
    int size;
    private int capacity;

    public ItemSlots() {
        this(10);
    }

    public ItemSlots(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final SlotItem getItem(int index) {
        // Indexes outside [0, size) and reads before any set return null.
        return (index >= 0 && index < this.size && this.items != null ? items[index] : null);
    }

    @Override
    public final void setItem(int index, SlotItem element) {
        // Indexes outside [0, capacity) are silently ignored.
        if (index >= 0 && index < capacity) {
            if (items == null) {
                items = new SlotItem[capacity];
            }
            items[index] = element;
            // Only a non-null item extends size, and setting null never shrinks it. For example,
            // set(4, x) on an empty store makes size 5, leaving 0 to 3 null.
            if (element != null && index >= size) {
                size = index + 1;
            }
        }
    }

    /**
     * Compares size and the entire backing array, including slots at or beyond size; hashCode uses
     * the same two fields.
     */
    @Override
    public final boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        if (another == null) {
            return false;
        }
        if (!getClass().equals(another.getClass())) {
            return false;
        }
        ItemSlots anotherElements = (ItemSlots) another;
        return EqualsHelper.equal(this.size, anotherElements.size)
                && Arrays.equals(this.items, anotherElements.items);
    }

    @Override
    public final int hashCode() {
        int result = 23;
        result = HashHelper.hash(result, this.size);
        result = HashHelper.hash(result, this.items);
        return result;
    }

    @Override
    public final String toString() {
        String s = getClass().getName() + "{";
        // Lists every slot below size, null gaps included.
        for (int i = 0; i < size; ++i)
        {
            if (i > 0) {
                s += ", ";
            }
            if (items[i] == null) {
                s += i + ":null";
            } else {
                s += i + ":" + items[i].toString();
            }
        }
        s += "}";
        return s;
    }
}
