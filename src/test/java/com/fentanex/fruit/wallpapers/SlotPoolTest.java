/*
 * Unit tests for ItemSlots, a fixed-capacity holder of SlotItem references, and for ElementPool,
 * which hands out one element per index. When asked for a range larger than it holds, the pool
 * acts as a cache: indices share slots, and an element taken over by a different index is
 * recycled. Pool is a counting subclass whose elements are capacity-2 ItemSlots. It records
 * recycled elements instead of clearing them, so tests can count recycling. ItemSlotPool is then
 * checked for sizing and clearing its slots.
 */
package com.fentanex.fruit.wallpapers;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SlotPoolTest {

    /** Counts what the pool recycles. */
    private static final class Pool extends ElementPool<ItemSlots> {
        final List<ItemSlots> recycled = new ArrayList<>();

        Pool(int chunkSize, int initialSize) {
            super(chunkSize, initialSize);
        }

        @Override
        protected ItemSlots createElement() {
            return new ItemSlots(2);
        }

        @Override
        protected void recycleElement(ItemSlots element) {
            // Keeping every recycled element lets the cache tests assert exactly how many
            // takeovers happened.
            recycled.add(element);
        }

        @Override
        protected ItemSlots[] newArray(int size) {
            return new ItemSlots[size];
        }
    }

    @Test
    public void slotsKeepItemsWithinCapacityAndGrowSizeOnlyForItems() {
        ItemSlots slots = new ItemSlots(5);
        SlotItem item = new SlotItem();
        assertNull(slots.getItem(0));
        slots.setItem(5, item);
        slots.setItem(-1, item);
        slots.setItem(0, null);
        assertEquals(0, slots.size);
        slots.setItem(3, item);
        slots.setItem(3, null);
        assertEquals(4, slots.size);
        assertNull(slots.getItem(3));
        assertNull(slots.getItem(4));
        slots.setItem(1, item);
        assertSame(item, slots.getItem(1));
        assertEquals(ItemSlots.class.getName() + "{0:null, 1:" + item + ", 2:null, 3:null}", slots.toString());
    }

    @Test
    public void equalSlotsHashAlike() {
        SlotItem item = new SlotItem();
        ItemSlots first = new ItemSlots(3);
        ItemSlots second = new ItemSlots(3);
        first.setItem(1, item);
        second.setItem(1, item);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        second.setItem(2, new SlotItem());
        assertNotEquals(first, second);
        assertFalse(first.equals(null));
    }

    @Test
    public void plainPoolGivesOneElementPerIndexAndGrowsPastTheNextChunk() {
        // With 20 elements ensured and 10..15 requested, every index gets its own element. Growing
        // to 25..26 keeps index 3's element, index 29 past that is still served, and nothing is
        // recycled.
        Pool pool = new Pool(10, 20);
        pool.ensureCapacity(10, 15);
        ItemSlots third = pool.get(3);
        assertSame(third, pool.get(3));
        assertNotSame(third, pool.get(4));
        pool.ensureCapacity(25, 26);
        assertSame(third, pool.get(3));
        pool.get(29);
        assertTrue(pool.recycled.isEmpty());
    }

    @Test
    public void cachePoolRecyclesASlotTakenByAnotherIndexAndRehashesOnGrowth() {
        // With 10 slots and up to 100 requested, indices 12 and 2 share slot 2 (12 mod 10 = 2).
        // Asking for 2 after 12 hands back the same element and recycles it once.
        Pool pool = new Pool(10, 5);
        pool.ensureCapacity(10, 100);
        ItemSlots twelve = pool.get(12);
        assertSame(twelve, pool.get(12));
        assertSame(twelve, pool.get(2));
        assertEquals(1, pool.recycled.size());
        ItemSlots seven = pool.get(7);

        // 30 slots: index 2 moves to slot 2, 7 to slot 7, and nothing else is held.
        pool.ensureCapacity(25, 100);
        assertSame(twelve, pool.get(2));
        assertSame(seven, pool.get(7));
        assertEquals(1, pool.recycled.size());
        // Index 32 lands in slot 2 again (32 mod 30 = 2), takes it from index 2, and makes the
        // second recycle.
        assertSame(twelve, pool.get(32));
        assertEquals(2, pool.recycled.size());
    }

    @Test
    public void slotPoolMakesSlotsOfItsCapacityAndClearsThemOnRecycle() {
        ItemSlotPool pool = new ItemSlotPool(4, 2, 3);
        pool.ensureCapacity(4, 8);
        ItemSlots slots = pool.get(1);
        slots.setItem(2, new SlotItem());
        slots.setItem(3, new SlotItem());
        // Index 3 is dropped, so size stops at 3, which fits slots of capacity 3.
        assertEquals(3, slots.size);

        // Index 5 reuses index 1's element in this pool, and recycling empties it: size 0 and
        // cleared entries.
        assertSame(slots, pool.get(5));
        assertEquals(0, slots.size);
        assertNull(slots.items[2]);
    }

    @Test
    public void flagEight() {
        // 12 has the 8 bit set (8 + 4), while 4 does not.
        assertTrue(BitFlags.isFlagEightSet(12));
        assertFalse(BitFlags.isFlagEightSet(4));
    }
}
