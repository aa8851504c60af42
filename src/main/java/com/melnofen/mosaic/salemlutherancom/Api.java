package com.melnofen.mosaic.salemlutherancom;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import net.parentlink.common.DateUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.StreamItem;
import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's requests to its server.
 */
public class Api {

    public static final String STREAM_PATH = "/stream";
    public static final String AD_EVENTS_PATH = "/ads/events";

    /** Impressions of each ad on the current screen. */
    private static final Map<Integer, Integer> adImpressions = new HashMap<>();

    /**
     * Restarts the impression counts, so the next impression of each ad is reported as 1 again.
     */
    public static void clearAdImpressions() {
        adImpressions.clear();
    }

    /**
     * Asks for the page of stream items at or before maxTime (the newest page when null), less the
     * tiebreakers already shown. The user's follows go with it, read as the cached query reads
     * them, so that the page holds only what the user follows.
     */
    public static VolleyFuture<JSONObject> StreamGetPage(DateTime maxTime, JSONObject tiebreakers,
                                                         VolleyFuture<JSONObject> future) {
        JSONObject body = new JSONObject();
        try {
            if (maxTime != null) {
                // Sent in UTC with the stream items' own pattern, whatever the device's zone, so
                // the server reads the same instant.
                body.put("maxTime", DateUtil.formatDateTime(maxTime, StreamItem.TIME_PATTERN, DateTimeZone.UTC));
            }
            body.put("tiebreakers", tiebreakers);
            // A set, so a feed followed under more than one mash goes once. The feeds of no source
            // type are sent even while news or sports is disabled.
            Set<Integer> feedIDs = new HashSet<>(PLUtil.getSelectedFeedIDs(3));
            feedIDs.addAll(followed(SourceSelection.SourceType.NEWS, PLUtil.getSelectedFeedIDs(1)));
            feedIDs.addAll(followed(SourceSelection.SourceType.SPORTS, PLUtil.getSelectedFeedIDs(2)));
            body.put("feedIDs", new JSONArray(feedIDs));
            body.put("calendarIDs", new JSONArray(followed(SourceSelection.SourceType.CALENDAR, PLUtil.getSelectedCalendarIDs(false))));
            body.put("mediaSourceIDs", new JSONArray(followed(SourceSelection.SourceType.MEDIA, PLUtil.getSelectedMediaSources())));
            body.put("cafeteriaMenuIDs", new JSONArray(followed(SourceSelection.SourceType.MENUS,
                    SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected))));
            // Unlike the other lists, sent whether or not NOTIFICATIONS is enabled.
            body.put("inboxOrganizationIDs", new JSONArray(PLUtil.getInboxOrganizationIDs()));
            body.put("flyerOrganizationIDs", new JSONArray(followed(SourceSelection.SourceType.FLYERS,
                    SourceSelection.SourceType.FLYERS.getSelectedIDs())));
            body.put("marketplaceOrganizationIDs", new JSONArray(followed(SourceSelection.SourceType.MARKETPLACE,
                    SourceSelection.SourceType.MARKETPLACE.getSelectedIDs())));
            if (PLUtil.isLoggedIn()) {
                // Absent from the body when nobody is logged in.
                body.put("loginOrganizationID", SettingsManager.getString(Setting.LoginOrganizationID));
            }
        } catch (JSONException e) {
            // A body that cannot be built is a programming error, not a network one, so it is
            // thrown rather than passed to the future.
            throw new IllegalStateException(e);
        }
        PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                NetworkUtil.url(STREAM_PATH), body, future, future));
        // The same future also receives the response or the error.
        return (future);
    }

    /** The ids of a source type, or none while the type is disabled. */
    private static Set<Integer> followed(SourceSelection.SourceType type, Set<Integer> ids) {
        // The selection stays stored while its type is disabled; only the request leaves it out.
        return (PLUtil.sourceTypeIsEnabled(type) ? ids : Collections.<Integer>emptySet());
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
                // Counted before sending, so the first impression goes out as 1 and the second as
                // 2.
                adImpressions.put(adID, count == null ? 1 : count + 1);
                body.put("impression", adImpressions.get(adID));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // No listeners: the reply and any failure are ignored.
        PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                NetworkUtil.url(AD_EVENTS_PATH), body, null, null));
    }
}
