package com.melnofen.mosaic.salemlutherancom;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import net.parentlink.common.DateUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.StreamItem;
import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's requests to its server.
 */
public class Api {

    public static final String STREAM_PATH = "/stream";
    public static final String AD_EVENTS_PATH = "/ads/events";

    /** Impressions of each ad on the current screen. */
    private static final Map<Integer, Integer> adImpressions = new HashMap<>();

    public static void clearAdImpressions() {
        adImpressions.clear();
    }

    /**
     * Asks for the page of stream items at or before maxTime (the newest page when null), less the
     * tiebreakers already shown.
     */
    public static VolleyFuture<JSONObject> StreamGetPage(DateTime maxTime, JSONObject tiebreakers,
                                                         VolleyFuture<JSONObject> future) {
        JSONObject body = new JSONObject();
        try {
            if (maxTime != null) {
                body.put("maxTime", DateUtil.formatDateTime(maxTime, StreamItem.TIME_PATTERN, DateTimeZone.UTC));
            }
            body.put("tiebreakers", tiebreakers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                NetworkUtil.url(STREAM_PATH), body, future, future));
        return (future);
    }

    /**
     * Reports an ad event; an impression carries its count on this screen, so the server can tell
     * a first view from a repeat.
     */
    public static void AdvertisementTrackEvent(Advertisement.Event event, int adID) {
        JSONObject body = new JSONObject();
        try {
            body.put("adID", adID);
            body.put("event", event.name());
            if (event == Advertisement.Event.IMPRESSION) {
                Integer count = adImpressions.get(adID);
                adImpressions.put(adID, count == null ? 1 : count + 1);
                body.put("impression", adImpressions.get(adID));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                NetworkUtil.url(AD_EVENTS_PATH), body, null, null));
    }
}
