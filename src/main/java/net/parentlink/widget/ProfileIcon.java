/*
 * Stacks initials over an image view, and init shows one of the two. A picture URL wins; otherwise
 * any initials show; otherwise the header image shows.
 */
package net.parentlink.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.parentlink.common.R;
import net.parentlink.common.widget.PLNetworkImageView;

/**
 * The round picture at the top of a card: the person's picture, else their initials, else the
 * organization's or sponsor's image.
 */
public class ProfileIcon extends FrameLayout {

    private final PLNetworkImageView imageView;
    private final TextView initialsView;

    public ProfileIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new PLNetworkImageView(context, null);
        // The placeholder and the error image are the same default picture, so both a failed load
        // and a missing URL end on it.
        imageView.setDefaultImageResId(R.drawable.ic_profile_default);
        imageView.setErrorImageResId(R.drawable.ic_profile_default);
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setBackgroundColor(0xFF3949AB);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The initials view is added last, so it lies on top.
        addView(initialsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void init(String initials, String pictureUrl, String headerImageUrl) {
        boolean hasPicture = pictureUrl != null && pictureUrl.length() > 0;
        // With no picture but initials "AB", the initials show and the image hides; with neither
        // picture nor initials, the header image shows.
        boolean showInitials = !hasPicture && initials != null && initials.length() > 0;
        initialsView.setText(initials);
        initialsView.setVisibility(showInitials ? VISIBLE : GONE);
        imageView.setVisibility(showInitials ? GONE : VISIBLE);
        // The image URL is set even while the initials show, so the hidden image view still loads
        // the header image.
        imageView.setImageUrl(hasPicture ? pictureUrl : headerImageUrl);
    }
}
