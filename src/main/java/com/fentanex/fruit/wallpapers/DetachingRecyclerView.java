/*
 * A RecyclerView that, on leaving its window, drops its adapter and recycles its item views, so no
 * adapter stays bound to a detached view.
 */
package com.fentanex.fruit.wallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views; the adapter becomes null, so
        // a reattached view shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
