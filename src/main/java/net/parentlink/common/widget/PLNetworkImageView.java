package net.parentlink.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import net.parentlink.common.util.NetworkUtil;

/**
 * A NetworkImageView on the app's shared image loader.
 */
public class PLNetworkImageView extends NetworkImageView {

    private int defaultImageId;

    public PLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, NetworkUtil.getSharedImageLoader());
    }

    @Override
    public void setDefaultImageResId(int defaultImage) {
        // Remembered so that setImageResource can tell the placeholder from other resources.
        defaultImageId = defaultImage;
        super.setDefaultImageResId(defaultImage);
    }

    /**
     * A resource other than the placeholder replaces any URL set before, and stands in as the
     * placeholder, so a late image or a layout pass cannot cover it.
     */
    @Override
    public void setImageResource(int resId) {
        // NetworkImageView itself shows the placeholder through this method while loading, and
        // that call must keep the URL.
        if (resId != defaultImageId) {
            setDefaultImageResId(resId);
            setImageUrl(null, null);
        }
        super.setImageResource(resId);
    }
}
