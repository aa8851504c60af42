package net.parentlink.common.model;

import org.json.JSONObject;

/**
 * A feed entry: its title and the web address to share.
 */
public class Article {
    private final String title;
    private final String shareLink;

    public Article(JSONObject detail) {
        // optString gives "" for a missing field, never null. The share link comes from "link".
        title = detail.optString("title");
        shareLink = detail.optString("link");
    }

    public String getTitle() {
        return (title);
    }

    public String getShareLink() {
        return (shareLink);
    }
}
