/*
 * Receives taps on rows, with their position and item id.
 */
package net.parentlink.common.widget;

import android.support.v7.widget.RecyclerView;

public interface OnRecyclerViewItemSelectedListener {
    void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id);
}
