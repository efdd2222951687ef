/*
 * Callback that receives the position of a clicked photo.
 */
package com.fentanex.fruit.wallpapers;

public interface OnPhotoClickListener {
    void onItemClick(int position);
}
