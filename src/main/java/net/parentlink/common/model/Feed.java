package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.parentlink.common.R;

/**
 * A news feed (mash 1) or sports feed (mash 2).
 */
@DatabaseTable
public class Feed extends BasicInfo {
    @DatabaseField
    private int mashID;

    /**
     * The no-argument constructor lets ORMLite build rows read from the table.
     */
    Feed() {
    }

    public Feed(int mashID) {
        this.mashID = mashID;
    }

    /** The small icon of a feed or media source type. */
    public static int getTypeImageResource(String type) {
        // The constant is compared first, so a null type gets the default icon, as does any other
        // type.
        if ("YOUTUBE".equals(type)) {
            return (R.drawable.ic_youtube_small);
        } else if ("TWITTER".equals(type)) {
            return (R.drawable.ic_twitter_small);
        }
        return (R.drawable.ic_parentlink_small);
    }
}
