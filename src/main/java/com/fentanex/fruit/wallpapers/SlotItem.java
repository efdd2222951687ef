package com.fentanex.fruit.wallpapers;

/**
 * An entry held by an ItemStore.
 */
public class SlotItem {
}
