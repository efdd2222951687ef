/*
 * Pools ItemSlots containers that are all created with the same slot capacity. Recycling empties a
 * container so it can be handed out for another index.
 */
package com.fentanex.fruit.wallpapers;

import android.support.v7.widget.RecyclerView;

public final class ItemSlotPool extends ElementPool<ItemSlots> {
    private int slotCapacity;
    public RecyclerView.AdapterDataObserver observer;

    public ItemSlotPool(int chunkSize, int initialSize, int slotCapacity) {
        super(chunkSize, initialSize);
        this.slotCapacity = slotCapacity;
    }

    @Override
    protected final ItemSlots createElement() {
        return new ItemSlots(this.slotCapacity);
    }

    @Override
    protected final void recycleElement(ItemSlots element)
    {
        // Nulls entries from the top down and leaves size at 0, keeping the items array for reuse.
        if (element.items != null) {
            while (element.size > 0)
            {
                element.items[--element.size] = null;
            }
        }
    }

    @Override
    protected final ItemSlots[] newArray(int size) {
        return new ItemSlots[size];
    }
}
