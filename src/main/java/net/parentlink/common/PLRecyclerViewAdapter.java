/*
 * Holds the rows in a private list that getItemCount and getRow read; subclasses create and bind
 * the view holders.
 */
package net.parentlink.common;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list-backed adapter: the subclass binds the rows.
 */
public abstract class PLRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> rows = new ArrayList<>();

    public T getRow(int position) {
        return (rows.get(position));
    }

    /**
     * clear and addAll don't notify the adapter, so callers must call a notify method after
     * changing the rows.
     */
    public void clear() {
        rows.clear();
    }

    public void addAll(Collection<? extends T> items) {
        rows.addAll(items);
    }

    @Override
    public int getItemCount() {
        return (rows.size());
    }
}
