/*
 * Adds the app's own static helpers and three background tasks on top of the shared
 * net.parentlink.common.PLUtil. Settings hold the followed ids of each source type and the login
 * organization id. The selection getters, sourceTypeIsEnabled and isLoggedIn read those settings,
 * and SelectOrgsSourcesTask writes the selections and then broadcasts the types it changed.
 * LoadOrgSourcesAsyncTask pulls an organization's sources from the server and stores them through
 * DatabaseUtil in one transaction. DownloadAndPlayAudioTask fetches a message's audio into a
 * cached file and plays it, keeping the player until playback completes or is cancelled.
 */
package com.melnofen.mosaic.salemlutherancom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.j256.ormlite.dao.Dao;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLCallback;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.BasicInfo;
import net.parentlink.common.model.CafeteriaMenu;
import net.parentlink.common.model.Calendar;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.MediaSource;
import net.parentlink.common.model.Organization;
import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.VolleyFuture;

import com.android.volley.toolbox.JsonObjectRequest;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's static helpers.
 */
public class PLUtil extends net.parentlink.common.PLUtil {

    /**
     * Filled in with Locale.US so the id always prints in ASCII digits; organization 42 gives
     * "/organizations/42/sources".
     */
    public static final String ORG_SOURCES_PATH = "/organizations/%d/sources";
    public static final String MESSAGE_AUDIO_PATH = "/messages/%d/audio";

    /**
     * Downloads a message's audio and plays it. The callback gets true when playback ends, false
     * when the audio could not be had; a cancelled playback calls nothing.
     */
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, File> {
        private final Context context;
        private final String url;
        private final PLCallback<Boolean, Void> onFinished;
        /**
         * Set only on the UI thread in onPostExecute, and set back to null by releasePlayer.
         */
        private MediaPlayer player;

        DownloadAndPlayAudioTask(Context context, String url, PLCallback<Boolean, Void> onFinished) {
            this.context = context;
            this.url = url;
            this.onFinished = onFinished;
        }

        @Override
        protected File doInBackground(Void... params) {
            // A cached file already on disk is played without any network call. Otherwise download
            // must report success for the file to be used; a failed download gives null.
            File file = getCachedFile(url);
            return ((file.exists() || download(url, file)) ? file : null);
        }

        @Override
        protected void onPostExecute(File file) {
            // MediaPlayer.create returns null when it cannot prepare the file. So a missing file
            // and an unplayable file both end in the callback with false.
            player = file == null ? null : MediaPlayer.create(context, Uri.fromFile(file));
            if (player == null) {
                onFinished.onPostExecute(false);
                return;
            }
            // The player is released before true is reported, so the callback never sees a live
            // player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releasePlayer();
                    onFinished.onPostExecute(true);
                }
            });
            player.start();
        }

        /**
         * cancel(true) stops onPostExecute from running if the download has not yet finished.
         * releasePlayer stops a player that has already started. A released player reports no
         * completion, so a cancelled task never reaches the callback.
         */
        public void cancelPlayback() {
            cancel(true);
            releasePlayer();
        }

        /**
         * The null check lets both completion and cancelPlayback call this in either order without
         * releasing twice.
         */
        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Fetches an organization's sources from the server and stores those of the asked types,
     * then calls back on the UI thread.
     */
    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {
        private final int orgID;
        private final Set<SourceSelection.SourceType> types;
        private final PLCallback<Void, Void> callback;

        LoadOrgSourcesAsyncTask(int orgID, Set<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.types = types;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // doInBackground blocks on the future until the request ends.
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            // With a null body, Volley's JsonObjectRequest sends a GET.
            PLApplication.getRequestQueue().add(new JsonObjectRequest(
                    NetworkUtil.url(String.format(Locale.US, ORG_SOURCES_PATH, orgID)), null, future, future));
            JSONObject response = future.getOrNull();
            // A null response, or one with no "sources" array, leaves sources null. The
            // transaction then stores nothing, but the callback still runs.
            final JSONArray sources = response == null ? null : response.optJSONArray("sources");
            // Every row is written in one transaction through DatabaseUtil.executeBlock, so a
            // SQLException rolls back the whole batch.
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Void>() {
                @Override
                @SuppressWarnings("unchecked")
                public Void databaseTransaction(Data db) throws SQLException {
                    for (int i = 0; sources != null && i < sources.length(); i++) {
                        JSONObject source = sources.optJSONObject(i);
                        // Entries that are not objects, and types that sourceInfo rejects, are
                        // skipped without stopping the loop.
                        BasicInfo info = source == null ? null : sourceInfo(source.optString("type"));
                        if (info != null) {
                            // Each row goes to the DAO of its own runtime class. createOrUpdate
                            // replaces a source that is already stored under the same id.
                            Dao<BasicInfo, Integer> dao = db.getDao((Class<BasicInfo>) info.getClass());
                            dao.createOrUpdate(info.read(source, orgID));
                        }
                    }
                    return (null);
                }
            });
            return (null);
        }

        /** The table row for a source of an asked type; null for the types selected by org. */
        private BasicInfo sourceInfo(String typeName) {
            SourceSelection.SourceType type;
            try {
                type = SourceSelection.SourceType.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                return (null);
            }
            // Types the caller did not ask for are dropped before any row is built.
            if (!types.contains(type)) {
                return (null);
            }
            switch (type) {
                case NEWS:
                    return (new Feed(1));
                case SPORTS:
                    return (new Feed(2));
                case CALENDAR:
                    return (new Calendar(false));
                case CAFETERIA:
                    return (new Calendar(true));
                case MEDIA:
                    return (new MediaSource());
                case MENUS:
                    return (new CafeteriaMenu());
                // NOTIFICATIONS, FLYERS and MARKETPLACE land here even when asked for, so no row
                // is stored for them.
                default:
                    return (null);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, whether or not anything was stored.
            callback.onPostExecute(null);
        }
    }

    /**
     * Stores the followed ids of each source type, then announces the change of every type saved
     * and calls back, on the UI thread.
     */
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {
        private final Map<SourceSelection.SourceType, List<Integer>> selections;
        private final PLCallback<Void, Void> callback;

        public SelectOrgsSourcesTask(Map<SourceSelection.SourceType, List<Integer>> selections,
                                     PLCallback<Void, Void> callback) {
            this.selections = selections;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Map.Entry<SourceSelection.SourceType, List<Integer>> selection : selections.entrySet()) {
                // Each list overwrites its type's whole setting; types missing from the map keep
                // their old ids.
                SettingsManager.putIntegerSet(selection.getKey().setting, selection.getValue());
            }
            return (null);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Collected as a set because CALENDAR and CAFETERIA share
            // "BROADCAST_CALENDAR_CHANGED", so saving both sends that broadcast once.
            Set<String> broadcasts = new HashSet<>();
            for (SourceSelection.SourceType type : selections.keySet()) {
                broadcasts.add(type.broadcast);
            }
            for (String broadcast : broadcasts) {
                // Sent only after doInBackground has written every setting, so receivers read the
                // new selections.
                LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(new Intent(broadcast));
            }
            callback.onPostExecute(null);
        }
    }

    public static void executeSerialAsyncTask(AsyncTask<Void, ?, ?> task) {
        // The serial executor runs such tasks one at a time in submission order. A second
        // selection save therefore starts only after the first has finished writing.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Registers for the app's own broadcasts of an action. */
    public static void registerReceiver(BroadcastReceiver receiver, String action) {
        // LocalBroadcastManager delivers only broadcasts sent inside this process, such as those
        // of SelectOrgsSourcesTask; pair each call with unregisterReceiver.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
    }

    public static ArrayList<String> enumNames(Enum<?>... values) {
        ArrayList<String> names = new ArrayList<>();
        for (Enum<?> value : values) {
            names.add(value.name());
        }
        return (names);
    }

    /** The app's word for an organization. */
    public static String getOrgLabel(boolean plural) {
        return (PLApplication.getContext().getString(plural ? R.string.org_label_plural : R.string.org_label));
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return (new AlertDialog.Builder(context));
    }

    public static boolean sourceTypeIsEnabled(SourceSelection.SourceType type) {
        // A type is enabled unless its enum name, for example "MEDIA", is in the
        // DisabledSourceTypes setting.
        return (!SettingsManager.getStringSet(Setting.DisabledSourceTypes).contains(type.name()));
    }

    /** The followed feeds of a mash: 1 news, 2 sports, 3 the feeds of no source type. */
    public static Set<Integer> getSelectedFeedIDs(int mashID) {
        // Any mash id other than 1 or 2, not only 3, reads OtherFeedsSelected.
        switch (mashID) {
            case 1:
                return (SourceSelection.SourceType.NEWS.getSelectedIDs());
            case 2:
                return (SourceSelection.SourceType.SPORTS.getSelectedIDs());
            default:
                return (SettingsManager.getIntegerSet(Setting.OtherFeedsSelected));
        }
    }

    public static Set<Integer> getSelectedCalendarIDs(boolean cafeteria) {
        return ((cafeteria ? SourceSelection.SourceType.CAFETERIA : SourceSelection.SourceType.CALENDAR).getSelectedIDs());
    }

    public static Set<Integer> getSelectedMediaSources() {
        return (SourceSelection.SourceType.MEDIA.getSelectedIDs());
    }

    /** The organizations whose public messages the user follows. */
    public static Set<Integer> getInboxOrganizationIDs() {
        return (SourceSelection.SourceType.NOTIFICATIONS.getSelectedIDs());
    }

    /** The login, another part of the app, stores the organization logged in to. */
    public static boolean isLoggedIn() {
        return (SettingsManager.getString(Setting.LoginOrganizationID) != null);
    }

    public static Organization getLoginOrg() {
        if (!isLoggedIn()) {
            return (null);
        }
        // The stored id must be numeric, or parseInt throws NumberFormatException. A failed lookup
        // gives null through DatabaseUtil.
        return (DatabaseUtil.queryForId(Organization.class, Integer.parseInt(SettingsManager.getString(Setting.LoginOrganizationID))));
    }

    /** The login organization's time zone, else the device's. */
    public static DateTimeZone getLoginOrgTimezone() {
        Organization organization = getLoginOrg();
        // A null or empty time zone falls back to the device's. A non-empty id that Joda does not
        // know makes forID throw IllegalArgumentException.
        if (organization != null && validateString(organization.getTimezone())) {
            return (DateTimeZone.forID(organization.getTimezone()));
        }
        return (DateTimeZone.getDefault());
    }

    public static boolean validateString(String string) {
        return (string != null && string.length() > 0);
    }

    /** With isEmail, the string must also be an e-mail address. */
    public static boolean validateString(String string, boolean isEmail) {
        // Null and empty strings fail before the pattern, so the matcher never sees null.
        return (validateString(string) && (!isEmail || Patterns.EMAIL_ADDRESS.matcher(string).matches()));
    }

    public static boolean validateCollection(Collection<?> collection) {
        return (collection != null && !collection.isEmpty());
    }

    public static void sendEmail(String address, Context context) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
    }

    public static void visitWebsite(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The list index of the page-th ad (counted from 0) in a list that already holds the page ads
     * before it, so that an ad follows every frequency items.
     */
    public static int generateAdvertisementIndex(int page, int frequency, net.parentlink.common.model.Advertisement.Location location) {
        // Each earlier ad shifts the list by one. With frequency 5, page 0 gives 5, page 1 gives
        // 11 and page 2 gives 17, so five items fall between ads.
        return ((page + 1) * frequency + page);
    }

    public static Point getScreenSize() {
        DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
        return (new Point(metrics.widthPixels, metrics.heightPixels));
    }

    /** Analytics is not part of this app: the event is only logged. */
    public static void analyticsTrackEvent(String category, String action, String label) {
        PLLog.debug("Analytics", category + "/" + action + "/" + label);
    }

    /** The first letters of the first and last words, "Ann Lee Smith" giving "AS". */
    public static String getInitials(String name) {
        // A null name gives no words, and a blank one splits into a single empty word that is
        // skipped, so both give "". A single word such as "Ann" gives "A".
        String[] words = name == null ? new String[0] : name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0 && (i == 0 || i == words.length - 1)) {
                initials.append(Character.toUpperCase(words[i].charAt(0)));
            }
        }
        return (initials.toString());
    }

    @SuppressWarnings("deprecation")
    public static String stripHTMLFromString(String html) {
        // Null gives "". Otherwise tags are dropped, entities are decoded and surrounding
        // whitespace is trimmed.
        return (html == null ? "" : Html.fromHtml(html).toString().trim());
    }

    /** Seconds as m:ss, 65 giving "1:05". */
    public static String formatTimeString(double seconds) {
        // Rounds before splitting, so 59.6 seconds becomes 60 and prints "1:00".
        long total = Math.round(seconds);
        return (String.format(Locale.US, "%d:%02d", total / 60, total % 60));
    }

    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Context context, int messageID, PLCallback<Boolean, Void> onFinished) {
        DownloadAndPlayAudioTask task = new DownloadAndPlayAudioTask(context,
                NetworkUtil.url(String.format(Locale.US, MESSAGE_AUDIO_PATH, messageID)), onFinished);
        // The thread pool lets the download run beside tasks queued on the serial executor. The
        // caller keeps the returned task to call cancelPlayback.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return (task);
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        // Copied out of Arrays.asList so the result can grow and shrink.
        return (new ArrayList<>(Arrays.asList(items)));
    }

    public static <T> ArrayList<T> newArrayList(Collection<? extends T> items) {
        return (new ArrayList<>(items));
    }

    public static LoadOrgSourcesAsyncTask loadOrgSources(int orgID, Set<SourceSelection.SourceType> types,
                                                         PLCallback<Void, Void> callback) {
        LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
        // Started at once on the thread pool; the callback fires on the UI thread when storing
        // ends.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return (task);
    }

    public static void setSoftKeyboardVisible(View view, boolean visible) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses the view's window token with no flags, so the view need not have focus.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float dipsToPixels(Context context, int dips) {
        // Scales by screen density; at density 2.0, 16 dips give 32.0 pixels.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    /** The best enabled location provider, or null when there is none. */
    public static String getPreferredLocationProvider(Context context, Criteria criteria) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null criteria falls back to a default Criteria. Passing true limits the choice to
        // enabled providers, so the result is null when none is enabled.
        return (manager == null ? null : manager.getBestProvider(criteria == null ? new Criteria() : criteria, true));
    }
}
