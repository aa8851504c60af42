/*
 * Lays rows out vertically and sends a tap on a row, with its adapter position and item id, to the
 * listener.
 */
package net.parentlink.common.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical list that reports taps on its rows to its item-selected listener.
 */
public class ListRecyclerView extends RecyclerView {

    private OnRecyclerViewItemSelectedListener listener;

    private final View.OnClickListener rowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View row) {
            // A row whose position is not yet known, such as one waiting on a change to the data,
            // reports nothing.
            ViewHolder holder = getChildViewHolder(row);
            int position = holder.getAdapterPosition();
            if (listener != null && position != NO_POSITION) {
                listener.onItemSelected(ListRecyclerView.this, holder, position, holder.getItemId());
            }
        }
    };

    public ListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        // The shared click handler is set as each row attaches, and only if a listener is set by
        // then; rows already attached get it only when they attach again.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                if (listener != null) {
                    row.setOnClickListener(rowClicked);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        this.listener = listener;
    }
}
