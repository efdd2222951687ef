/*
 * Index-based read and write access to individual SlotItem entries.
 */
package com.fentanex.fruit.wallpapers;

public interface ItemStore {
    SlotItem getItem(int index);
    void setItem(int index, SlotItem item);
}
