/*
 * Fetches a placement's ads with Volley, parses each into an Advertisement and records the
 * placement's frequency in a static map. A caller registers its callback under a tag; the response
 * or error handler removes that tag's callback and calls it, so cancelling the tag beforehand
 * drops the result. Volley runs these listeners on the main thread.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLUtil;
import net.parentlink.common.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sponsor's ad. The server gives the ads of a placement and how many items stand between two
 * of them.
 */
public class Advertisement {

    public static final String ADS_PATH = "/ads";

    public enum Location {
        STREAM
    }

    public enum Event {
        IMPRESSION, TAP, CONVERSION
    }

    /**
     * One pending callback per tag; loading again with the same tag replaces the earlier one, so
     * the first response to arrive goes to the newer callback and the other response finds none.
     */
    private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();
    /**
     * The last frequency the server sent for each location; a failed load leaves the earlier
     * value.
     */
    private static final Map<Location, Integer> frequencies = new EnumMap<>(Location.class);

    private int id;
    private String sponsorName;
    private String sponsorThumbnailImageUrl;
    private String title;
    private String content;
    private String imageUrl;
    private String link;

    /**
     * optString gives an empty string and optInt zero for a missing field, so no field ends up
     * null.
     */
    private static Advertisement fromJson(JSONObject json) {
        Advertisement ad = new Advertisement();
        ad.id = json.optInt("id");
        ad.sponsorName = json.optString("sponsorName");
        ad.sponsorThumbnailImageUrl = json.optString("sponsorThumbnailImageUrl");
        ad.title = json.optString("title");
        ad.content = json.optString("content");
        ad.imageUrl = json.optString("imageUrl");
        ad.link = json.optString("link");
        return (ad);
    }

    /**
     * Fetches the ads and the frequency of a placement, then calls exactly one of the callback's
     * methods on the UI thread, unless the tag's callback was cancelled first.
     */
    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback,
                                                    final Location location, final String tag) {
        callbacks.put(tag, callback);
        // Only the location's name is sent, e.g. ?location=STREAM.
        String url = NetworkUtil.url(ADS_PATH) + "?location=" + location.name();
        PLApplication.getRequestQueue().add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without frequency sets it to 0. It is stored before the tag check, so
                // it is kept even when the callback was cancelled.
                frequencies.put(location, response.optInt("frequency", 0));
                List<Advertisement> ads = new ArrayList<>();
                JSONArray array = response.optJSONArray("ads");
                // A missing ads array gives an empty list; entries that are not objects are
                // skipped.
                for (int i = 0; array != null && i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        ads.add(fromJson(array.optJSONObject(i)));
                    }
                }
                // Removing rather than reading the callback makes it fire at most once.
                PLUtil.Callback<List<Advertisement>> callback = callbacks.remove(tag);
                if (callback != null) {
                    callback.onSuccess(ads);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLUtil.Callback<List<Advertisement>> callback = callbacks.remove(tag);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }));
    }

    /**
     * Only stops delivery; the request still runs and still updates the frequency.
     */
    public static void cancelLoadAdvertisementsCallback(String tag) {
        callbacks.remove(tag);
    }

    /**
     * 0 until a response for the location has arrived.
     */
    public static int getFrequency(Location location) {
        Integer frequency = frequencies.get(location);
        return (frequency == null ? 0 : frequency);
    }

    /** The ad's own page, in the in-app browser. */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        // The link and title go to CustomLink as the url and title extras.
        Intent i = new Intent(context, CustomLink.class);
        i.putExtra("url", ad.link);
        i.putExtra("title", ad.title);
        return (i);
    }

    public int getId() {
        return (id);
    }

    public String getSponsorName() {
        return (sponsorName);
    }

    public String getSponsorThumbnailImageUrl() {
        return (sponsorThumbnailImageUrl);
    }

    public String getTitle() {
        return (title);
    }

    public String getContent() {
        return (content);
    }

    public String getImageUrl() {
        return (imageUrl);
    }

    public String getLink() {
        return (link);
    }
}
