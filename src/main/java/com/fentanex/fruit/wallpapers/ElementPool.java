/*
 * Hands out lazily created elements by index. Elements are stored one per slot, or, when the
 * logical count is larger than the array, in a cache where slot = index modulo array length.
 * ensureCapacity picks the mode on first use and grows the array in chunkSize steps. Subclasses
 * allocate, create and recycle elements, and recycling happens whenever a cached element is reused
 * for another index or dropped.
 */
package com.fentanex.fruit.wallpapers;

public abstract class ElementPool<E> {
    private E[] elements;
    /**
     * Index held by each cache slot, -1 when the slot is free; null in direct mode.
     */
    private int[] positions;
    private int count;

    private int chunkSize;
    private int initialSize;

    protected ElementPool(int chunkSize, int initialSize) {
        this.chunkSize = chunkSize;
        this.initialSize = initialSize;
    }

    protected abstract E createElement();

    /**
     * capacity is the wanted array size and count the logical element count.
     */
    public final void ensureCapacity(int capacity, int count) {
        if (this.elements != null && capacity > this.elements.length) {
            // Rounds past capacity to a chunkSize multiple: chunkSize 8 with capacity 10 gives 16,
            // and with capacity 16 gives 24.
            int newSize = this.chunkSize * (capacity / this.chunkSize + 1);
            if (this.positions != null) {
                if (this.elements == null || this.elements.length < positions.length) {
                    throw new IllegalStateException("positions.length > elements.length");
                }

                E[] newElements = this.newArray(newSize);
                int[] newPositions = new int[newSize];
                java.util.Arrays.fill(newPositions, -1);
                // Rehashes occupied slots to position % newSize, so index 35 moves from slot 3 of
                // 16 to slot 11 of 24; elements in unassigned slots are recycled instead of kept.
                for (int i = 0; i < positions.length; ++i) {
                    int position = positions[i];
                    if (position != -1) {
                        int index = position % newSize;
                        newElements[index] = elements[i];
                        newPositions[index] = position;
                    } else if (elements[i] != null) {
                        this.recycleElement(elements[i]);
                    }
                }
                elements = newElements;
                positions = newPositions;
            } else if (elements != null) {
                E[] newElements = this.newArray(newSize);
                System.arraycopy(elements, 0, newElements, 0, elements.length);
                elements = newElements;
            }
        }
        if (elements == null) {
            // On first use, direct storage is chosen when count fits within capacity or
            // initialSize; otherwise a cache of at least chunkSize slots is built.
            if (count <= Math.max(capacity, this.initialSize)) {
                elements = newArray(Math.max(count, capacity));
                positions = null;
            } else {
                int newSize = Math.max(capacity, this.chunkSize);
                elements = newArray(newSize);
                positions = new int[newSize];
                java.util.Arrays.fill(positions, -1);
            }
        }
        this.count = count;
    }

    protected abstract void recycleElement(E element);

    protected abstract E[] newArray(int size);

    public final E get(int index) {
        // Passing the current length never grows the array; this call only initialises it on first
        // use.
        this.ensureCapacity(elements != null ? elements.length : chunkSize, count);
        if (elements != null) {
            if (elements.length >= count) {
                if (elements[index] == null) {
                    elements[index] = createElement();
                }
                return elements[index];
            } else {
                // With 16 slots, index 35 uses slot 3. An element already there for another index,
                // or any element when positions is null, is recycled before being handed out.
                int cacheIndex = index % elements.length;
                if (elements[cacheIndex] == null) {
                    elements[cacheIndex] = createElement();
                } else if (positions == null || positions[cacheIndex] != index) {
                    recycleElement(elements[cacheIndex]);
                }
                if (positions != null) {
                    positions[cacheIndex] = index;
                }
                return elements[cacheIndex];
            }
        }
        return null;
    }
}
