package net.parentlink.common.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * A grid of android:numColumns columns (3 when not given) that reports taps on its cells.
 */
public class GridRecyclerView extends ListRecyclerView {

    private final int numColumns;

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android namespace of the layout XML, so the view must be inflated with
        // attributes. Values below 1 become 1, since the grid needs one span.
        numColumns = Math.max(1, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "numColumns", 3));
        setLayoutManager(new GridLayoutManager(context, numColumns));
    }

    public int getNumColumns() {
        return (numColumns);
    }
}
