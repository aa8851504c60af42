/*
 * Adds nothing to RecyclerView.ViewHolder; it wraps a row view for adapters.
 */
package net.parentlink.common.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {
    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
