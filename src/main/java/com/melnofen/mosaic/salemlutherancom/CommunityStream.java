/*
 * Shows one paged, mixed feed of posts, media, flyers, marketplace items, alerts, events,
 * statuses, inbox messages, menu days and ads in a single RecyclerView. onCreate first loads
 * stream ads and only then starts LoadStreamTask, which on a full load shows rows stored in the
 * local StreamItem table, then fetches a page keyed by pageDateTime and tiebreakerIDs and hands
 * the result back to the activity. StreamAdapter keeps the list sorted, weaves ads into it, binds
 * each item type to its own card layout and starts the next page when the last row is bound.
 * Change broadcasts from other screens set needsRefresh, which onPostResume turns into a full
 * reload. Fetched pages are written back to the database by CreateOrUpdateTask, and
 * MessageAttachmentsListAdapter fills the attachment grid on message cards.
 */
package com.melnofen.mosaic.salemlutherancom;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.parentlink.common.AccountAssignment;
import net.parentlink.common.AccountClass;
import net.parentlink.common.CalendarEventDetail;
import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;
import net.parentlink.common.OrganizationInfo;
import net.parentlink.common.PDFViewer;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLBitmapCache;
import net.parentlink.common.PLBitmapLoader;
import net.parentlink.common.PLCallback;
import net.parentlink.common.PLLog;
import net.parentlink.common.PLRecyclerViewAdapter;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Account;
import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.CafeteriaMenuDay;
import net.parentlink.common.model.CalendarEvent;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.ExternalApp;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.Organization;
import net.parentlink.common.model.StreamItem;
import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.widget.CircleView;
import net.parentlink.common.widget.GridRecyclerView;
import net.parentlink.common.widget.ListRecyclerView;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;
import net.parentlink.common.widget.PLNetworkImageView;
import net.parentlink.common.widget.PLRecyclerViewHolder;
import net.parentlink.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityStream extends PLActivity {

    private StreamAdapter streamAdapter;
    private ListRecyclerView streamListView;
    private ViewFlipper viewFlipper;
    /**
     * The most recent load task. loadStream cancels it if it is still running before starting
     * another, and onDestroy does the same.
     */
    private LoadStreamTask loadStreamTask;
    /**
     * Save tasks started by saveStreamItems, kept so onDestroy can cancel the ones still running
     * and then empty the list.
     */
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
    private LinearLayout loadingView;
    private RelativeLayout streamView;
    private LinearLayout loadingBar;

    /**
     * Decoded bitmaps keyed by image URL, shared by every card that loads through loadImage and
     * emptied on low memory.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    /**
     * Stream item ID of the inbox message last opened from a card, in the form "messages -
     * <messageID>", so a delete reported back through onActivityResult can remove that card.
     */
    private String currentMessage = null;

    private MenuItem refresh;
    private TextView emptyView;
    /**
     * Set when the server returns a page with an empty items array. It stops onBindViewHolder from
     * asking for more pages until refreshStream clears it.
     */
    private boolean doneLoading = false;
    /**
     * Content type of the attachment being downloaded. onItemSelected sets it, and
     * onDownloadUrlComplete reads it to pick the viewer.
     */
    private String downloadContentType = null;

    /**
     * True while the next load should replace the whole list. LoadStreamTask.onPostExecute sets it
     * false after a successful full load, so every later load appends a page until refreshStream
     * sets it back.
     */
    private boolean fullLoad = true;
    /**
     * Set once cached items were shown, so setLoading keeps the list visible with the bottom bar
     * instead of covering it with the full-screen overlay.
     */
    private boolean hasCache = false;
    /**
     * Whether a load is in progress. It drives the refresh spinner and keeps onBindViewHolder from
     * starting a second page load.
     */
    private boolean loading = false;
    /**
     * Raised by the change broadcasts registered in onCreate and consumed in onPostResume.
     */
    private boolean needsRefresh = false;

    /**
     * Time bound for the next page request; null asks for the first page. onPostExecute sets it
     * from the server's nextMaxTime after each successful fetch.
     */
    private DateTime pageDateTime = null;
    /**
     * IDs of every item received since the last refresh, grouped by item group. They are sent with
     * the next page request as tiebreakers, built in onPostExecute and cleared by refreshStream.
     */
    private Map<String, Set<Object>> tiebreakerIDs = new HashMap<>();

    /**
     * Current message audio playback, cancelled on pause and before another message's audio
     * starts.
     */
    private PLUtil.DownloadAndPlayAudioTask mAudioTask;

    /**
     * Stream ads in shuffled order, or null when loading them failed. insertAds takes them in
     * rotation.
     */
    private List<Advertisement> ads;
    /**
     * Ad spacing for the stream location. Zero turns ad insertion off in insertAds.
     */
    private int adFrequency;

    /**
     * Request code for opening an inbox message, matched in onActivityResult.
     */
    public static final int RESULT_INBOX_MESSAGE = 1001;

    /**
     * Merges a fetched page into the shown list, redraws it, and stores the page when it came with
     * a server response.
     */
    private void addStreamItems(List<StreamItem> items, JSONObject stream) {
        streamAdapter.addItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }

    private void clearCachedBitmaps() {
        cache.evictAll();
    }

    private Bitmap getCachedBitmap(String key) {
        return (cache.get(key));
    }

    /**
     * Starts a load in the current fullLoad mode. A still-running earlier task is cancelled first;
     * a cancelled AsyncTask skips onPostExecute, so it cannot apply a stale page or page time.
     */
    private void loadStream() {
        if (loadStreamTask != null && (loadStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadStreamTask.cancel(true);
        }
        loadStreamTask = new LoadStreamTask(this, fullLoad);
        PLUtil.executeSerialAsyncTask(loadStreamTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A deletedIndex extra other than -1 means the opened message was deleted. Its card is
        // removed from the list, and removeItems also passes its ID to StreamItem.deleteItems.
        if (requestCode == RESULT_INBOX_MESSAGE && data != null) {
            int deletedIndex = data.getIntExtra("deletedIndex", -1);
            if (deletedIndex != -1 && currentMessage != null) {
                streamAdapter.removeItems(currentMessage);

                // Cleared so a later result without a newly opened message cannot remove the same
                // card again.
                currentMessage = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stream);

        viewFlipper = (ViewFlipper) findViewById(R.id.stream);
        streamListView = (ListRecyclerView) findViewById(android.R.id.list);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        streamView = (RelativeLayout) findViewById(R.id.stream_layout);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        emptyView = (TextView) findViewById(android.R.id.empty);

        // One receiver serves all source-change broadcasts. It only marks the stream stale; the
        // reload waits until the screen resumes.
        BroadcastReceiver selectionsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRefresh = true;
            }
        };
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_FLYER_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MARKETPLACE_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MENUS_CHANGED");

        // Removes the cards for stream items deleted elsewhere, using the IDs sent in the
        // broadcast.
        PLUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("streamItemIDs")) {
                    List<String> streamItemIDs = intent.getStringArrayListExtra("streamItemIDs");
                    streamAdapter.removeItems(streamItemIDs);
                }
            }
        }, "BROADCAST_STREAM_ITEMS_DELETED");

        streamAdapter = new StreamAdapter();
        streamListView.setAdapter(streamAdapter);

        Api.clearAdImpressions();
        // The stream loads only after the ad request finishes, on success or error, so insertAds
        // already has ads and frequency when the first items arrive. On error, ads are switched
        // off with a null list and zero frequency.
        Advertisement.loadAdvertisementsFromServer(new net.parentlink.common.PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onError(Exception error) {
                PLLog.error(CommunityStream.this, "Error fetching ads", error);
                ads = null;
                adFrequency = 0;
                loadStream();
            }

            @Override
            public void onSuccess(List<Advertisement> result) {
                ads = result;
                adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM);
                // Shuffling once per screen gives each visit a different ad order; insertAds then
                // walks the list in rotation.
                Collections.shuffle(ads);
                loadStream();
            }
        }, Advertisement.Location.STREAM, "stream");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The settings item launches SourceSelection limited to the stream's source types, with
        // the organization label in its title and stream mode set.
        Intent i = new Intent(this, SourceSelection.class);
        i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.NEWS,
                SourceSelection.SourceType.SPORTS, SourceSelection.SourceType.CALENDAR,
                SourceSelection.SourceType.MEDIA, SourceSelection.SourceType.NOTIFICATIONS,
                SourceSelection.SourceType.FLYERS, SourceSelection.SourceType.MARKETPLACE,
                SourceSelection.SourceType.MENUS));
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
        i.putExtra("forStream", true);
        // Refresh stays in the action bar. updateRefreshMenuItem runs right away because a load
        // may already be running when the menu is built.
        refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateRefreshMenuItem();
        menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
                .setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return (true);
    }

    @Override
    protected void onDestroy() {
        // Cancels the ad callback registered under the "stream" tag in onCreate.
        Advertisement.cancelLoadAdvertisementsCallback("stream");

        if (loadStreamTask != null && (loadStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadStreamTask.cancel(true);
        }
        // Every save task is dropped from the list; only those already running are cancelled.
        for (Iterator<StreamItem.CreateOrUpdateTask> iterator = saveStreamTasks.iterator(); iterator.hasNext(); ) {
            StreamItem.CreateOrUpdateTask saveStreamTask = iterator.next();
            if (saveStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                saveStreamTask.cancel(true);
            }
            iterator.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadUrlComplete(final String url, boolean success) {
        if (success) {
            if (downloadContentType.equals("text/html")) {
                Intent i = new Intent(this, CustomLink.class);
                i.putExtra("url", url);
                startActivity(i);
            } else {
                File f = PLUtil.getCachedFile(url);
                final Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                // Before Android N a file URI can be passed directly. From N on the file goes
                // through the app's FileProvider with a read grant, since passing file URIs to
                // other apps throws there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(f);
                } else {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
                }
                i.setDataAndType(uri, downloadContentType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");
                    PLUtil.getAlertDialogBuilder(this)
                            .setTitle(R.string.Could_not_open_file)
                            .setMessage(R.string.error_could_not_open_click_ok_to_download)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                }
                            })
                            .show();
                }
            }
            // Reset only after a successful download; after a failure the value stays until the
            // next attachment tap replaces it.
            downloadContentType = null;
        }
        super.onDownloadUrlComplete(url, success);
    }

    @Override
    public void onLowMemory() {
        // Bitmaps are dropped under memory pressure and reload on demand through loadImage.
        clearCachedBitmaps();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The settings item carries the SourceSelection intent set in onCreateOptionsMenu, so it
        // is simply started here.
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                refreshStream();
                break;

            case R.id.ab_settings:
                startActivity(item.getIntent());
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mAudioTask) {
            mAudioTask.cancelPlayback();
        }
    }

    @Override
    protected void onPostResume() {
        // Reloads before resuming when a source changed elsewhere, so the new selection shows on
        // return.
        if (needsRefresh) {
            refreshStream();
        }
        super.onPostResume();
    }

    /**
     * Resets paging so the next load starts from the newest page and replaces the list:
     * tiebreakers and the page time are dropped and paging is enabled again.
     */
    private void refreshStream() {
        needsRefresh = false;
        tiebreakerIDs.clear();
        pageDateTime = null;
        doneLoading = false;
        fullLoad = true;
        loadStream();
    }

    /**
     * Only server pages carry a stream object. Items passed with null, the cached rows shown from
     * the database, are not saved again.
     */
    private void saveStreamItems(List<StreamItem> items, JSONObject stream) {
        if (null != stream) {
            StreamItem.CreateOrUpdateTask saveStreamTask = new StreamItem.CreateOrUpdateTask(items, stream);
            saveStreamTasks.add(saveStreamTask);
            PLUtil.executeSerialAsyncTask(saveStreamTask);
        }
    }

    private void setCachedBitmap(String key, Bitmap bitmap) {
        // Null keys or bitmaps are skipped, since LruCache.put throws on null.
        if (null != key && null != bitmap) {
            cache.put(key, bitmap);
        }
    }

    /**
     * A full load covers the screen with the overlay while there is no cache. A page load, or a
     * full load over cached items, keeps the list visible and shows the bottom bar. When loading
     * finishes with no items, the empty text is shown instead.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            if (fullLoad && !hasCache) {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
                loadingBar.setVisibility(View.GONE);
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (streamAdapter.getItemCount() == 0) {
                emptyView.setText(R.string.no_stream_items);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.GONE);
            }
        }
        updateRefreshMenuItem();
    }

    /**
     * Replaces the adapter's list with these items, sorted and with ads woven in, and stores them
     * when they came with a server response.
     */
    private void setStreamItems(List<StreamItem> items, JSONObject stream) {
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }

    /**
     * While loading, the refresh item shows the spinner layout as its action view in place of the
     * icon.
     */
    private void updateRefreshMenuItem() {
        if (null != refresh) {
            if (loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }


    /**
     * Cell of the message attachment grid: a preview or type icon plus two labels.
     */
    private static class AttachmentViewHolder extends PLRecyclerViewHolder {

        public PLNetworkImageView image;
        public TextView mainLabel;
        public TextView secondaryLabel;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            image = (PLNetworkImageView) itemView.findViewById(R.id.image);
            mainLabel = (TextView) itemView.findViewById(android.R.id.text1);
            secondaryLabel = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    /**
     * Loads one stream page off the main thread. Progress carries cached items from the database
     * on a full load; the result is the parsed server page, or an empty list when the fetch
     * failed.
     */
    private static class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {

        /**
         * Raw server response, null until a fetch succeeds; onPostExecute uses it to tell success
         * from failure.
         */
        private JSONObject stream;
        /**
         * Next page time parsed in the background and copied to the activity only in
         * onPostExecute.
         */
        private DateTime pageDateTime;

        /**
         * The activity is held directly. Its tiebreakerIDs and pageDateTime are read in the
         * background, and its fields are written in the UI-thread callbacks.
         */
        private CommunityStream context;
        /**
         * Mode captured when the task is created; later changes to the activity's flag do not
         * affect this run.
         */
        private boolean fullLoad;

        public LoadStreamTask(CommunityStream context, boolean fullLoad) {
            this.context = context;
            this.fullLoad = fullLoad;
        }

        /**
         * Runs in three steps: publish cached items on a full load, fetch one page with the
         * current page time and tiebreakers, then parse status entries and items from the
         * response.
         */
        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            List<StreamItem> items = new ArrayList<>();
            List<Integer> deletedMessageIDs = new ArrayList<>();

            // Cached items reach the screen before the network request, so a reload shows stored
            // cards at once. An empty cache publishes nothing.
            if (fullLoad) {
                List<StreamItem> cache = getCachedItems();
                if (cache.size() > 0) {
                    publishProgress(cache);
                }
            }

            // Converts tiebreakerIDs into a JSON object of group name to an array of IDs for the
            // request. Right after a refresh the map is empty and null is sent.
            JSONObject tiebreakerObj = null;
            if (!context.tiebreakerIDs.isEmpty()) {
                tiebreakerObj = new JSONObject();

                for (String typeKey : context.tiebreakerIDs.keySet()) {
                    JSONArray tiedIDs = new JSONArray();
                    for (Object otherID : context.tiebreakerIDs.get(typeKey)) {
                        tiedIDs.put(otherID);
                    }
                    try {
                        tiebreakerObj.put(typeKey, tiedIDs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Blocks this background thread until the request completes; getOrNull yields null on
            // failure, which leaves items empty and stream unset.
            JSONObject stream = Api.StreamGetPage(context.pageDateTime, tiebreakerObj, new VolleyFuture<JSONObject>()).getOrNull();

            if (stream != null) {
                this.stream = stream;

                // The next request continues from the time the server reports, parsed in UTC with
                // the given pattern. A missing or blank value leaves pageDateTime to whatever
                // parseDateTime returns for it. onPostExecute applies it, so a cancelled task
                // does not.
                pageDateTime = DateUtil.parseDateTime(stream.optString("nextMaxTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

                // IDs of inbox messages marked deleted locally, read before parsing so those
                // messages can be left out of this page.
                Cursor c = DatabaseUtil.executeSelectQuery("SELECT _id FROM InboxMessage WHERE deleted = 1");
                if (c != null) {
                    while (c.moveToNext()) {
                        deletedMessageIDs.add(c.getInt(0));
                    }
                    c.close();
                }

                // Each status entry gets the group "status" before parsing, the same group value
                // getCachedItems selects status rows by.
                JSONArray status = stream.optJSONArray("status");
                if (status != null) {
                    for (int i = 0; i < status.length(); i++) {
                        JSONObject statusEntry = status.optJSONObject(i);
                        try {
                            statusEntry.put("group", "status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        StreamItem item = StreamItem.fromJson(statusEntry, stream);
                        items.add(item);
                    }
                }

                // Null entries and entries fromJson cannot turn into an item are skipped. Inbox
                // messages whose getKeyAsInteger(0) value is among the deleted IDs are left out.
                JSONArray streamItems = stream.optJSONArray("items");
                if (streamItems != null) {
                    for (int i = 0; i < streamItems.length(); i++) {
                        JSONObject obj = streamItems.optJSONObject(i);
                        if (obj != null) {
                            StreamItem item = StreamItem.fromJson(obj, stream);
                            if (item != null) {
                                StreamItem.Type type = item.getType();
                                if (type != StreamItem.Type.INBOX_MESSAGE ||
                                        !deletedMessageIDs.contains(item.getKeyAsInteger(0))) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }

            // On a full load the stored items are wiped after a successful fetch, and the new page
            // is saved again through setStreamItems. A failed fetch keeps them.
            if (fullLoad && stream != null) {
                StreamItem.deleteAllItems();
            }

            return (items);
        }

        /**
         * Builds the cached list from the local StreamItem table, limited to followed sources.
         * Feed selections count only when their source type is enabled, except the third group,
         * which is added every time; calendars, media sources and menus likewise need their type
         * enabled.
         */
        private List<StreamItem> getCachedItems() {

            final List<StreamItem> cache = new ArrayList<>();
            final List<Integer> feedIDs = new ArrayList<>();
            final List<Integer> calendarIDs = new ArrayList<>();
            final List<Integer> mediaSourceIDs = new ArrayList<>();
            final List<Integer> cafeteriaMenuIDs = new ArrayList<>();

            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(1));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(2));
            }
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(3));

            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
                calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
                mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS)) {
                cafeteriaMenuIDs.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
            }

            final Set<Integer> orgIDs = PLUtil.getInboxOrganizationIDs();

            final boolean isLoggedIn = PLUtil.isLoggedIn();
            // The login state enters the query as a raw condition that holds for every row or for
            // none, turning the logged-in-only clauses on or off.
            final String trueIfLoggedIn = isLoggedIn ? "1 = 1" : "1 = 2";

            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Nullable
                @Override
                public Object databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<StreamItem, String> dao = db.getStreamItems();
                    QueryBuilder<StreamItem, String> queryBuilder = dao.queryBuilder();

                    Where<StreamItem, String> w = queryBuilder.where();

                    // A row qualifies when it belongs to a selected feed, calendar, media source
                    // or menu; or is a public message from an inbox organization; or, when logged
                    // in, is a private message or an alert; or is a status entry.
                    w.or(
                            w.in("feedID", feedIDs),
                            w.in("calendarID", calendarIDs),
                            w.in("mediaSourceID", mediaSourceIDs),
                            w.in("cafeteriaMenuID", cafeteriaMenuIDs),

                            w.and(
                                    w.eq("group", "messages"),
                                    w.eq("private", false),
                                    w.in("organizationID", orgIDs)
                            ),
                            w.and(
                                    w.raw(trueIfLoggedIn),
                                    w.eq("private", true),
                                    w.eq("group", "messages")
                            ),
                            w.and(
                                    w.raw(trueIfLoggedIn),
                                    w.eq("group", "alerts")
                            ),
                            w.eq("group", "status")
                    );

                    PreparedQuery<StreamItem> query = queryBuilder.prepare();
                    PLLog.debug(context, "Cached Stream Items Query: " + query.getStatement());
                    cache.addAll(dao.query(query));
                    return (null);
                }
            });

            return (cache);
        }

        @Override
        protected void onPostExecute(List<StreamItem> result) {
            // Every result after the first successful full load is appended as a page. A failed
            // full load stays full, and refreshStream sets fullLoad back to true.
            context.fullLoad = fullLoad && stream == null;

            // Records every returned item as a tiebreaker for the next request, under its group; a
            // group seen for the first time gets a new set.
            for (StreamItem item : result) {
                String group = item.getGroup();
                if (!context.tiebreakerIDs.containsKey(group)) {
                    context.tiebreakerIDs.put(group, new HashSet<>());
                }
                Set<Object> ids = context.tiebreakerIDs.get(group);
                // Calendar events and statuses use their whole key, menu days a pair of menuID and
                // date, and all other types their integer key.
                if (item.isCalendarEvent() || item.isStatus()) {
                    ids.add(item.getKey());
                } else if (item.isMenuDay()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("menuID", item.getDetail().optInt("menuID"));
                        obj.put("date", item.getDetail().optString("date"));
                        ids.add(obj);
                    } catch (JSONException e) {
                        // Menu day is skipped as a tiebreaker.
                    }
                } else {
                    ids.add(item.getKeyAsInteger());
                }
            }

            // An empty items array from the server ends paging; a missing array or a failed fetch
            // does not.
            if (stream != null) {
                context.pageDateTime = pageDateTime;
                JSONArray items = stream.optJSONArray("items");
                if (items != null && items.length() == 0) {
                    context.doneLoading = true;
                }
            }

            // A full load replaces the list and jumps to the top; a failed one changes nothing
            // shown. A page load merges into the current list and re-sorts it.
            if (fullLoad && stream != null) {
                context.setStreamItems(result, stream);
                context.streamListView.stopScroll();
                context.streamListView.scrollToPosition(0);
                ActiveNotification.deleteAll();
            } else if (!fullLoad) {
                // Page loads append even after a failed fetch. The list is then empty and there is
                // no stream to save, but the merge still re-sorts the list and re-inserts ads.
                context.addStreamItems(result, stream);
            }

            // Hides the loading views, or shows the empty text when the adapter holds no items at
            // all.
            context.setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            // Shows the overlay or the bottom bar before the background work starts, and marks
            // loading so paging waits.
            context.setLoading(true);
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<StreamItem>... result) {
            // Once cached items appear, the rest of this load keeps the list visible and shows
            // only the bottom bar.
            context.hasCache = true;
            // A null stream marks these rows as coming from the database, so they are not written
            // back.
            context.setStreamItems(result[0], null);
            context.setLoading(true);
        }
    }

    /**
     * One holder type serves every card layout. onCreateViewHolder fills only the views its layout
     * has, so fields a type does not use stay null.
     */
    private static class StreamViewHolder extends PLRecyclerViewHolder {

        //// Card header -- all types
        public View cardHeader;
        public NetworkImageView thumbnailImageView;
        public ImageView sourceImageView;
        public TextView cardTitleTextView;
        public TextView cardSubtitleTextView;

        //// Core content -- shared by most types
        public TextView titleTextView;
        public TextView bodyTextView;
        public ImageView imageView;
        public ImageView playVideoImage;  // FEED_ENTRY only
        public View progressBar; // types with a loaded image (posts, flyers, ads)
        public ImageButton actionButton;

        //// Flyer link
        public Button flyerLink;

        //// Marketplace
        public ImageView imageViewNonInteractive;
        public TextView subtitleTextView;
        public TextView priceTextView;

        //// Academic alert
        public View alertChevron;

        //// Calendar Event
        public View detailView;
        public TextView dateLabelTextView;
        public TextView timeLabelTextView;
        public TextView locationLabelTextView;
        public TextView detailsLabelTextView;
        public TextView dateTextView;
        public TextView timeTextView;
        public TextView locationTextView;
        public TextView detailsTextView;
        public TextView upcomingTextView;

        //// Org status
        public TextView seeMoreTextView;
        public CircleView statusColorView;

        //// Message
        public List<NetworkImageView> images; // cafeteria menu day
        public MessageAttachmentsListAdapter attachmentsAdapter;
        public GridRecyclerView attachmentsListView;
        public TextView audioLabel;
        public View audioRow;
        public ProfileIcon profileIcon; // card header, all types

        //// Ad and cafeteria menu day
        public Button visitButton;

        /**
         * Action row of academic alerts, shown only when the alert offers a teacher email.
         */
        public View toolbar;

        //// For detecting clicks (see onClick())
        public List<View> clickableViews = new ArrayList<>();

        public ViewGroup imagesContainer;
        /**
         * Pending bitmap load for imageView and the callback registered on it. Both are cleared
         * when the load returns and detached when the holder is rebound or recycled.
         */
        public net.parentlink.common.PLUtil.LoadBitmapTask loadBitmapTask;
        public net.parentlink.common.PLUtil.BitmapLoadedCallback bitmapLoadedCallback;
        /**
         * The item currently bound. Bitmap callbacks compare against it to spot a holder that now
         * shows another item.
         */
        public StreamItem item;
        /**
         * Loader for flyer and marketplace images, cancelled at the start of each bind.
         */
        public PLBitmapLoader bitmapLoader;

        public StreamViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the sorted stream list with ads mixed in, binds cards by type and handles all card
     * taps through a single OnClickListener.
     */
    private class StreamAdapter extends RecyclerView.Adapter<StreamViewHolder> implements View.OnClickListener {

        private List<StreamItem> items = new ArrayList<>();

        public StreamAdapter() {
        }

        /**
         * The action button shares, emails or adds to the calendar, depending on the item type.
         */
        private void actionButtonClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                case FEED_ENTRY:
                case FLYER:
                case MARKETPLACE:
                case MEDIA_ENTRY: {
                    // Shared text by type: feed entries send title and share link, flyers their
                    // PDF URL, marketplace items their URL, and media entries their link.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String subject = "Check out this article";
                    String body = "";
                    if (type == StreamItem.Type.FEED_ENTRY) {
                        Article entry = item.getFeedEntry();
                        if (entry != null) {
                            body = entry.getTitle() + "\n" + entry.getShareLink();
                        }
                    } else if (type == StreamItem.Type.FLYER) {
                        body = detail.optString("pdfUrl");
                    } else if (type == StreamItem.Type.MARKETPLACE){
                        body = detail.optString("url");
                    } else {
                        body = detail.optString("link");
                    }
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    CommunityStream.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    break;
                }

                // Emails the teacher only when the address passes validateString; otherwise the
                // tap does nothing.
                case ACADEMIC_ALERT: {
                    String teacherEmail = detail.optString("teacherContactEmail");
                    if (PLUtil.validateString(teacherEmail, true)) {
                        PLUtil.sendEmail(teacherEmail, CommunityStream.this);
                    }
                    break;
                }

                case CALENDAR_EVENT: {
                    CalendarEvent event = CalendarEvent.fromJSON(detail);
                    Intent addIntent = event.getAddToDeviceIntent();
                    CommunityStream.this.startActivity(Intent.createChooser(addIntent, getString(R.string.Add_to_device_calendar)));
                    break;
                }

                default: {
                    PLLog.debug(CommunityStream.this, ">> Action button for " + type + " not implemented.");
                    break;
                }
            }
        }

        /**
         * Status items are dropped before merging, because each server page carries its own status
         * entries. The merged list is re-sorted and more ads are inserted; ads already placed stay
         * where they are.
         */
        public void addItems(List<StreamItem> items) {
            for (Iterator<StreamItem> iterator = this.items.iterator(); iterator.hasNext(); ) {
                StreamItem item = iterator.next();
                if (item.isStatus()) {
                    iterator.remove();
                }
            }
            this.items.addAll(items);
            Collections.sort(this.items);
            insertAds();
        }

        /**
         * Uses the server's alertDescription when it is non-empty. Otherwise builds the text from
         * a string template chosen by alertType, with a generic label for unknown types.
         */
        public String getAlertText(JSONObject detail) {
            String text;

            if (detail.optString("alertDescription", "").length() > 0) {
                text = detail.optString("alertDescription");
            } else {
                String alertType = detail.optString("alertType", "");

                String description = detail.optString("description", "");
                String dueDateString = detail.optString("dueDate", "");
                String gradeDisplay = detail.optString("gradeDisplay", "");
                String score = detail.optString("score", "");

                switch (alertType) {
                    case "MissingAssignment":
                        // The raw due date is reparsed and shown as abbreviated month, day and
                        // year.
                        DateTime dueDate = DateUtil.parseDateTime(dueDateString);
                        dueDateString = DateUtil.formatDateTime(dueDate, "MMM d, yyyy");
                        text = getString(R.string.stream_alert_text_missing_assignment, description, dueDateString);
                        break;

                    case "LowAssignmentScore":
                        text = getString(R.string.stream_alert_text_low_assignment_score, description, score);
                        break;

                    case "ClassGradeUpdate":
                        text = getString(R.string.stream_alert_text_class_grade_update, gradeDisplay);
                        break;

                    case "ClassGradeDropped":
                        text = getString(R.string.stream_alert_text_class_grade_drop, gradeDisplay);
                        break;

                    case "AssignmentGraded":
                        text = getString(R.string.stream_alert_text_assignment_graded, description, score);
                        break;

                    case "CafeteriaBalance":
                        text = getString(R.string.stream_alert_text_cafeteria_balance, detail.optString("balance"));
                        break;

                    default:
                        text = getString(R.string.alert);
                        break;
                }
            }
            return (text);
        }

        @Override
        public int getItemCount() {
            return (items.size());
        }

        @Override
        public long getItemId(int position) {
            // Stable ID derived by hashing the string item ID.
            return (items.get(position).getId().hashCode());
        }

        /**
         * Maps each type to its card layout; feed and media entries share the social post layout.
         */
        public int getItemViewLayout(StreamItem.Type type) {
            int res = 0;
            switch (type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    res = R.layout.stream_social_post;
                    break;

                case FLYER:
                    res = R.layout.stream_flyer;
                    break;

                case MARKETPLACE:
                    res = R.layout.stream_marketplace;
                    break;

                case ACADEMIC_ALERT:
                    res = R.layout.stream_academic_alert;
                    break;

                case CALENDAR_EVENT:
                    res = R.layout.stream_calendar_event;
                    break;

                case ORG_STATUS:
                    res = R.layout.stream_org_status;
                    break;

                case INBOX_MESSAGE:
                    res = R.layout.stream_message;
                    break;

                case ADVERTISEMENT:
                    res = R.layout.stream_ad;
                    break;

                case CAFETERIA_MENU_DAY:
                    res = R.layout.stream_cafeteria_menu_day;
                    break;
            }
            return (res);
        }

        @Override
        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            // View type is the enum ordinal, turned back into the type in onCreateViewHolder, so
            // each type gets its own layout and holder pool.
            return (item.getType().ordinal());
        }

        /**
         * Opens the tapped image or video. Feed entries play YouTube through the vnd.youtube
         * scheme with the entry's eID, play any other videoUrl directly, or else show imgUrl.
         * Flyers open their detail screen, and media entries show url or, failing that, url_small.
         */
        private void imageClicked(final StreamViewHolder viewHolder) {
            String imageUrl = null;
            String videoUrl = null;

            StreamItem item = viewHolder.item;
            JSONObject detail = item.getDetail();
            switch (item.getType()) {
                case FEED_ENTRY: {
                    if ("YOUTUBE".equals(detail.optString("feedType", ""))) {
                        videoUrl = "vnd.youtube:" + detail.optString("eID", "");
                    } else if (PLUtil.validateString(detail.optString("videoUrl"))) {
                        videoUrl = detail.optString("videoUrl");
                    } else {
                        if (detail.has("imgUrl")) {
                            imageUrl = detail.optString("imgUrl", "");
                        }
                    }
                    break;
                }

                case FLYER: {
                    loadFlyerDetail(detail);
                    break;
                }

                case MARKETPLACE: {
                    break;
                }

                case MEDIA_ENTRY: {
                    if (detail.has("url")) {
                        imageUrl = detail.optString("url", "");
                    } else if (detail.has("url_small")) {
                        imageUrl = detail.optString("url_small", "");
                    }
                    break;
                }

                default: {
                    PLLog.debug(CommunityStream.this, ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
                    break;
                }
            }
            if (PLUtil.validateString(videoUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(videoUrl));
                // If no app handles the video URI, YouTube entries retry with the web watch URL;
                // for other videos the tap then has no effect.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    if ("YOUTUBE".equals(detail.optString("feedType"))) {
                        i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                        startActivity(i);
                    }
                }
            } else {
                if (null != imageUrl && imageUrl.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // A cached copy is shared as a local file, through FileProvider from Android N
                    // on; otherwise the remote URL goes to the image viewer.
                    File image = PLUtil.getCachedFile(imageUrl);
                    if (image.exists()) {
                        Uri uri;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uri = Uri.fromFile(image);
                        } else {
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(CommunityStream.this, getApplicationContext().getPackageName() + ".provider", image);
                        }
                        i.setDataAndType(uri, "image/*");
                    } else {
                        i.setDataAndType(Uri.parse(imageUrl), "image/*");
                    }
                    startActivity(i);
                }
            }
        }

        /**
         * Inserts ads at positions from generateAdvertisementIndex until the next position falls
         * past the end of the list. page starts at the number of ads already present, so a merge
         * continues the sequence instead of filling the same slots again.
         */
        private void insertAds() {
            if (adFrequency == 0 || !PLUtil.validateCollection(ads)) return;
            int page = 0;
            for (StreamItem item : items) {
                if (item.isAd()) {
                    page++;
                }
            }
            int index;
            while ((index = PLUtil.generateAdvertisementIndex(page, adFrequency, Advertisement.Location.STREAM)) < items.size()) {
                StreamItem current = items.get(index);
                // Ads rotate by page through the shuffled list: with 3 ads, pages 0 to 3 get ads
                // 0, 1, 2, then 0 again. Each ad takes a time one second after the item it is
                // placed in front of.
                StreamItem adItem = StreamItem.forAd(ads.get(page % ads.size()), current.getTime().plusSeconds(1));
                items.add(index, adItem);
                page++;
            }
        }

        /**
         * Logs a flyer tap and opens FlyerDetail with the flyer's PDF, registration and website
         * links.
         */
        private void loadFlyerDetail(JSONObject object) {
            PLUtil.analyticsTrackEvent("flyers", "tap", object.optString("orgID"));
            Intent i = new Intent(CommunityStream.this, FlyerDetail.class);
            i.putExtra("pdfUrl", object.optString("pdfUrl"));
            i.putExtra("registrationUrl", object.optString("registration"));
            i.putExtra("websiteUrl", object.optString("link"));
            startActivity(i);
        }

        /**
         * Fits an image to the card width at its own aspect ratio: height = ceil(cardWidth / width
         * * height). A 1000 px card and a 500 by 300 image give a ratio of 2.0 and a view of 1000
         * by 600. Missing sizes default to 1, which makes the view square.
         */
        private void loadImage(String imageUrl, final StreamViewHolder viewHolder, int height, int width) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            int imageWidth = viewHolder.imageView.getWidth();
            if (imageWidth == 0) {
                // Not laid out yet; estimate the width from the screen minus list and image paddings.
                Point p = PLUtil.getScreenSize();
                int listPadding = streamListView.getPaddingLeft() + streamListView.getPaddingRight();
                int imagePadding = viewHolder.imageView.getPaddingLeft() + viewHolder.imageView.getPaddingRight();
                imageWidth = p.x - listPadding - imagePadding;
            }
            float widthRatio = imageWidth / (float) width;
            int imageHeight = (int) Math.ceil(widthRatio * height);
            ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
            if (null != params) {
                params.width = imageWidth;
                params.height = imageHeight;
                viewHolder.imageView.setLayoutParams(params);
            }
            final StreamItem originalItem = viewHolder.item;
            // A cached bitmap shows at once; otherwise the image stays invisible behind the
            // progress bar until the load returns.
            Bitmap image = getCachedBitmap(imageUrl);
            if (null != image) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imageView.setImageBitmap(image);
            } else {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                // A load still pending on this holder from an earlier bind has its callback
                // detached, so it does not report to this card.
                if (null != viewHolder.bitmapLoadedCallback && null != viewHolder.loadBitmapTask) {
                    viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                }
                viewHolder.bitmapLoadedCallback = new net.parentlink.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
                        // The bitmap is cached even when the holder has moved on, so the original
                        // card finds it when bound again.
                        setCachedBitmap(imageUrl, bitmap);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        // Paints only if the holder still shows the item this load was started
                        // for.
                        if (viewHolder.item == originalItem) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                        viewHolder.bitmapLoadedCallback = null;
                        viewHolder.loadBitmapTask = null;
                    }
                };
                viewHolder.loadBitmapTask = loadBitmap(imageUrl, imageWidth, imageHeight, viewHolder.bitmapLoadedCallback);
            }
        }

        /**
         * Binds in three passes: header title and icon, then source badge and subtitle, then the
         * type's own body. After binding, the last row starts the next page when nothing is
         * loading and paging is not done.
         */
        @Override
        public void onBindViewHolder(StreamViewHolder viewHolder, int position) {
            StreamItem item = items.get(position);
            viewHolder.item = item;

            try {
                StreamItem.Type type = item.getType();
                JSONObject detail = item.getDetail();
                Organization o = item.getOrganization();

                // Header title: the sponsor for ads, the student's name for alerts, the regarding
                // name for messages that have one, and otherwise the organization name or blank.
                if (item.isAd()) {
                    viewHolder.cardTitleTextView.setText(item.getAd().getSponsorName());
                } else if (item.isAlert()) {
                    String studentName = detail.optString("studentName");
                    viewHolder.cardTitleTextView.setText(studentName);
                } else if (type == StreamItem.Type.INBOX_MESSAGE && PLUtil.validateString(detail.optString("regarding"))) {
                    viewHolder.cardTitleTextView.setText(detail.optString("regarding"));
                } else {
                    if (null == o) {
                        viewHolder.cardTitleTextView.setText("");
                    } else {
                        viewHolder.cardTitleTextView.setText(o.getName());
                    }
                }

                String initials = "";
                String pictureUrl = "";
                String cardImageUrl;
                int cardImageDefaultImageResId = -1;
                int cardImageSize = 0;

                // Picks the header icon inputs: student picture and initials for alerts, regarding
                // picture and initials for messages, and an organization or sponsor thumbnail for
                // the rest.
                switch (type) {
                    case ACADEMIC_ALERT:
                        cardImageUrl = item.getOrganization().getThumbnail();
                        pictureUrl = detail.optString("studentPicUrlThumb");
                        initials = PLUtil.getInitials(detail.optString("studentName"));
                        break;

                    case ORG_STATUS:
                        cardImageUrl = detail.optString("displayOrgThumbnail", "");
                        break;

                    case ADVERTISEMENT:
                        cardImageUrl = item.getAd().getSponsorThumbnailImageUrl();
                        break;

                    case CAFETERIA_MENU_DAY:
                        cardImageUrl = item.getOrganization().getThumbnail();
                        break;

                    case FEED_ENTRY:
                    case FLYER:
                    case MARKETPLACE:
                    case MEDIA_ENTRY:
                    case CALENDAR_EVENT:
                        cardImageUrl = detail.optString("orgThumbnailUrl", "");
                        break;

                    case INBOX_MESSAGE:
                    default:
                        initials = detail.optString("regardingInitials", "");
                        pictureUrl = detail.optString("regardingPictureUrl", "");
                        cardImageUrl = detail.optString("orgThumbnailUrl", "");
                        break;
                }

                viewHolder.profileIcon.init(initials, pictureUrl, cardImageUrl);

                if (cardImageSize != 0) {
                    viewHolder.thumbnailImageView.setDefaultImageResId(cardImageDefaultImageResId);
                    viewHolder.thumbnailImageView.setErrorImageResId(cardImageDefaultImageResId);
                    if (PLUtil.validateString(cardImageUrl)) {
                        viewHolder.thumbnailImageView.setImageUrl(cardImageUrl, NetworkUtil.getSharedImageLoader());
                    } else {
                        viewHolder.thumbnailImageView.setImageUrl(null, null);
                    }
                }

                // Small badge showing where the item came from; feed and media entries pick it by
                // their feed or source type, with a default when that is blank.
                switch (type) {
                    case FEED_ENTRY: {
                        String feedType = item.getDetail().optString("feedType");
                        if (null != feedType && feedType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    }

                    case FLYER: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_flyers_small);
                        break;
                    }

                    case MARKETPLACE: {
                        viewHolder.sourceImageView.setImageResource(Marketplace.logoImage());
                        break;
                    }

                    case MEDIA_ENTRY: {
                        String sourceType = item.getDetail().optString("sourceType");
                        if (null != sourceType && sourceType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(sourceType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    }

                    case CALENDAR_EVENT: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_calendar_small);
                        break;
                    }

                    case ADVERTISEMENT: {
                        // Ads hide the badge; holders are pooled per view type, so no other type
                        // reuses this hidden view.
                        viewHolder.sourceImageView.setVisibility(View.GONE);
                        break;
                    }

                    case CAFETERIA_MENU_DAY: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_nutrislice_small);
                        break;
                    }

                    default: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_notifications_small);
                        break;
                    }
                }

                // Subtitle: the date string for flyers and marketplace items, the calendar name
                // for events, a sponsor label for ads, the menu date in the login organization's
                // time zone for menu days, and the item time otherwise.
                switch (item.getType()) {
                    case FLYER:
                    case MARKETPLACE: {
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("dateString", ""));
                        break;
                    }

                    case CALENDAR_EVENT: {
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                        break;
                    }

                    case ADVERTISEMENT: {
                        viewHolder.cardSubtitleTextView.setText(R.string.Sponsor);
                        break;
                    }

                    case CAFETERIA_MENU_DAY: {
                        DateTime date = DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd",
                                PLUtil.getLoginOrgTimezone());
                        String dateString = DateUtil.formatDateTime(date, "MMM d, yyyy", PLUtil.getLoginOrgTimezone());
                        viewHolder.cardSubtitleTextView.setText(dateString);
                        break;
                    }

                    default: {
                        String subtitle = DateUtil.formatDateTime(item.getTime(), "MMM d, yyyy, hh:mm a");
                        viewHolder.cardSubtitleTextView.setText(subtitle);
                    }
                }

                // A flyer or marketplace image still loading for this holder's previous item is
                // cancelled before rebinding.
                if (null != viewHolder.bitmapLoader) {
                    viewHolder.bitmapLoader.cancel();
                }

                switch (type) {
                    case FEED_ENTRY: {
                        String name = detail.optString("title", "");
                        String body;
                        // The plaintext body is preferred and summary used otherwise; either one
                        // is stripped of HTML.
                        if (detail.has("plaintext")) {
                            body = detail.optString("plaintext", "");
                        } else {
                            body = detail.optString("summary");
                        }
                        body = PLUtil.stripHTMLFromString(body);

                        // Hide the title for tweets and when the body already starts with it.
                        if ("TWITTER".equals(detail.optString("feedType", "")) || body.toLowerCase().startsWith(name.toLowerCase())) {
                            name = "";
                        }

                        String imageUrl = detail.optString("imgUrl", "");

                        viewHolder.titleTextView.setText(name);
                        viewHolder.titleTextView.setVisibility((name.length() > 0) ? View.VISIBLE : View.GONE);
                        viewHolder.bodyTextView.setText(body);
                        viewHolder.bodyTextView.setVisibility((body.length() > 0) ? View.VISIBLE : View.GONE);

                        // Shows the play overlay for YouTube entries and entries with a videoUrl,
                        // the same cases imageClicked plays as video.
                        boolean hasVideo = "YOUTUBE".equals(detail.optString("feedType", "")) ||
                                PLUtil.validateString(detail.optString("videoUrl"));
                        viewHolder.playVideoImage.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

                        if (imageUrl.length() > 0) {
                            loadImage(imageUrl, viewHolder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }

                        break;
                    }

                    case FLYER: {
                        PLUtil.analyticsTrackEvent("stream", "flyer_view", detail.optString("orgID"));
                        // Flyer thumbnails load through PLBitmapLoader with a placeholder, sized
                        // from imgWidth and imgHeight, which default to 1.
                        viewHolder.bitmapLoader = PLBitmapLoader.getLoader(detail.optString("thumbnailUrl"),
                                detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .withPlaceholderID(R.drawable.peachjar_default).intoImageView(viewHolder.imageView)
                                .withActivity(CommunityStream.this).resizeToFitDefaultImage(true)
                                .resizeToFitImage(true).load();

                        final String website = detail.optString("link");
                        final String registration = detail.optString("registration");

                        // Now figure out which string we show for the link, based on
                        // whether there's a registration link, a website link, both,
                        // or neither.
                        if (PLUtil.validateString(website)) {
                            viewHolder.flyerLink.setVisibility(View.VISIBLE);
                            viewHolder.flyerLink.setText(R.string.flyer_website);
                            viewHolder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Links ending in .pdf open in the app's PDF viewer; any other
                                    // link goes to a view intent.
                                    if (website.endsWith(".pdf")) {
                                        Intent i = new Intent(CommunityStream.this, PDFViewer.class);
                                        i.putExtra("url", website);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(website));
                                        startActivity(i);
                                    }
                                }
                            });
                        } else if (PLUtil.validateString(registration)) {
                            viewHolder.flyerLink.setVisibility(View.VISIBLE);
                            viewHolder.flyerLink.setText(R.string.flyer_register);
                            viewHolder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (registration.endsWith(".pdf")) {
                                        Intent i = new Intent(CommunityStream.this, PDFViewer.class);
                                        i.putExtra("url", registration);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(registration));
                                        startActivity(i);
                                    }
                                }
                            });
                        } else {
                            viewHolder.flyerLink.setVisibility(View.GONE);
                            viewHolder.flyerLink.setOnClickListener(null);
                        }
                        break;
                    }

                    case MARKETPLACE: {
                        PLUtil.analyticsTrackEvent("stream", "marketplace_view",
                                detail.optString("organizationID"));
                        viewHolder.titleTextView.setText(detail.optString("title"));
                        String amountString = detail.optString("baseAmountString");
                        if (PLUtil.validateString(amountString)) {
                            viewHolder.priceTextView.setText(amountString);
                            viewHolder.priceTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.priceTextView.setVisibility(View.GONE);
                        }

                        // Open-amount items show a note that the amount is entered at checkout.
                        if (detail.optBoolean("open")) {
                            viewHolder.detailsTextView.setText(R.string.Enter_amount_at_checkout);
                            viewHolder.detailsTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.detailsTextView.setVisibility(View.GONE);
                        }

                        String description = detail.optString("description");
                        if (PLUtil.validateString(description)) {
                            viewHolder.bodyTextView.setText(description);
                            viewHolder.bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.bodyTextView.setVisibility(View.GONE);
                        }
                        viewHolder.bitmapLoader = PLBitmapLoader.getLoader(detail.optString("imageUrl"),
                                detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .withPlaceholderID(Marketplace.defaultImage()).intoImageView(viewHolder.imageViewNonInteractive)
                                .withActivity(CommunityStream.this).load();
                        break;
                    }

                    case MEDIA_ENTRY: {
                        String body = PLUtil.stripHTMLFromString(detail.optString("combinedDescription", ""));
                        String imageUrl = detail.optString("url", "");
                        if (imageUrl.length() == 0) {
                            imageUrl = detail.optString("url_small", "");
                        }
                        viewHolder.titleTextView.setVisibility(View.GONE);
                        viewHolder.bodyTextView.setText(body);
                        viewHolder.bodyTextView.setVisibility((body.length() > 0) ? View.VISIBLE : View.GONE);

                        if (imageUrl.length() > 0) {
                            loadImage(imageUrl, viewHolder, detail.optInt("height", 1), detail.optInt("width", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }

                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.social_share_button);

                        break;
                    }

                    case ACADEMIC_ALERT: {
                        // The toolbar holds the email action, so it shows only for non-balance
                        // alerts whose teacher email passes validation.
                        if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                            viewHolder.toolbar.setVisibility(View.GONE);
                        } else if (PLUtil.validateString(detail.optString("teacherContactEmail"), true)) {
                            viewHolder.toolbar.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.toolbar.setVisibility(View.GONE);
                        }

                        viewHolder.alertChevron.setVisibility(View.GONE);
                        viewHolder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                        // The subtitle falls back to the organization name when courseName is
                        // missing, or to blank without an organization.
                        viewHolder.subtitleTextView.setText(detail.optString("courseName", (o == null ? "" : o.getName())));
                        viewHolder.bodyTextView.setText(getAlertText(detail));
                        break;
                    }

                    case CALENDAR_EVENT: {
                        CalendarEvent event = item.getCalendarEvent();
                        if (event == null) {
                            event = CalendarEvent.fromJSON(detail);
                        }
                        boolean allDay = event.isAllDay();
                        DateTime start = event.getStart();
                        DateTime end = event.getEnd();
                        // All-day events are shortened by a minute so an end at midnight falls on
                        // the event's last day; a one-day event ending at the next midnight shows
                        // just that day.
                        if (allDay) {
                            end = end.minusMinutes(1);
                        }

                        String date = CalendarEvent.getStreamDateString(CommunityStream.this, start, end, allDay);
                        String time = CalendarEvent.getStreamTimeString(CommunityStream.this, start, end, allDay);

                        int upcomingVisibility = View.GONE;
                        // Events that have not started yet get the upcoming label.
                        if (start.isAfterNow()) {
                            upcomingVisibility = View.VISIBLE;
                        }

                        viewHolder.titleTextView.setText(detail.optString("summary", ""));
                        viewHolder.subtitleTextView.setText(String.valueOf(start.getDayOfMonth()));
                        viewHolder.upcomingTextView.setVisibility(upcomingVisibility);


                        updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, date);
                        updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, time);
                        updateField(viewHolder.locationLabelTextView, viewHolder.locationTextView, detail.optString("location", ""));
                        updateField(viewHolder.detailsLabelTextView, viewHolder.detailsTextView, detail.optString("description", ""));

                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.stream_calendar_add_button);
                        break;
                    }

                    case ORG_STATUS: {
                        String name = detail.optString("name", "");
                        JSONArray orgIDs = detail.optJSONArray("orgIDs");
                        // More than one organization switches the prompt to the list wording and
                        // the plural organization label.
                        boolean multiple = (null != orgIDs && orgIDs.length() > 1);
                        int seeMoreStringID = multiple ? R.string.Click_to_see_org_list : R.string.Click_to_see_org;
                        String description = detail.optString("description", "");

                        viewHolder.titleTextView.setText(name);
                        viewHolder.bodyTextView.setText(description);
                        viewHolder.bodyTextView.setVisibility(PLUtil.validateString(description) ? View.VISIBLE : View.GONE);
                        viewHolder.statusColorView.setColor(Organization.colorForStatus(name));
                        viewHolder.seeMoreTextView.setText(getString(seeMoreStringID, PLUtil.getOrgLabel(multiple).toLowerCase()));
                        break;
                    }

                    case INBOX_MESSAGE: {
                        viewHolder.titleTextView.setText(detail.optString("subject", ""));

                        String sender = detail.optString("sender", "");
                        // The sender line is hidden when it would only repeat the organization
                        // name.
                        if (o != null && o.getName().equals(sender)) {
                            sender = "";
                        }
                        viewHolder.subtitleTextView.setText(getString(R.string.Sent_by_placeholder, sender));
                        viewHolder.subtitleTextView.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);

                        String body = detail.optString("raw", "");
                        if (body.length() == 0) {
                            body = detail.optString("plaintext", "");
                        }
                        viewHolder.bodyTextView.setText(body);


                        // The audio row appears only for a positive audioLength; its label is the
                        // audio string followed by the formatted duration in brackets.
                        boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0) > 0;
                        viewHolder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
                        if (hasAudio) {
                            double length = detail.optDouble("audioLength", 0);
                            String label = String.format("%1$s (%2$s)", getString(R.string.audio), PLUtil.formatTimeString(length));
                            viewHolder.audioLabel.setText(label);
                            viewHolder.audioLabel.setVisibility(View.VISIBLE);
                        }


                        boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                        viewHolder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                        if (hasAttachments) {
                            viewHolder.attachmentsAdapter.setItem(item);

                            JSONArray attachments = detail.optJSONArray("attachments");
                            int numAttachments = attachments == null ? 0 : attachments.length();

                            ViewGroup.LayoutParams params = viewHolder.attachmentsListView.getLayoutParams();
                            if (null != params) {
                                int columns = viewHolder.attachmentsListView.getNumColumns();
                                // Rows come from a ceiling division: 5 attachments in 3 columns
                                // give 1 + 1 = 2 rows. The height is rows times the icon size plus
                                // one padding.
                                int rows = numAttachments / columns + ((numAttachments % columns == 0) ? 0 : 1);
                                params.height = (int) (rows * PLApplication.getContext().getResources().getDimension(R.dimen.messageDisplayIconSize) +
                                        PLApplication.getContext().getResources().getDimension(R.dimen.padding));
                                viewHolder.attachmentsListView.setLayoutParams(params);
                            }
                        }
                        break;
                    }

                    case ADVERTISEMENT: {
                        Advertisement ad = item.getAd();
                        String title = ad.getTitle();
                        String body = ad.getContent();
                        String imageUrl = ad.getImageUrl();
                        // Ad images span the screen width less four paddings, at a 4:3 ratio. A
                        // 1080 px screen with 16 px padding gives 1016 by 762.
                        int width = (int) Math.floor(PLUtil.getScreenSize().x - 4.0 * getResources().getDimension(R.dimen.padding));
                        int height = (int) Math.floor(width * 0.75);

                        viewHolder.titleTextView.setText(title);
                        viewHolder.bodyTextView.setText(body);
                        loadImage(imageUrl, viewHolder, height, width);
                        // An impression is tracked on every bind, including when a card is bound
                        // again after scrolling back.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.getId());
                        break;
                    }

                    case CAFETERIA_MENU_DAY: {
                        if (o != null) {
                            PLUtil.analyticsTrackEvent("stream", "cafeteria_view", String.valueOf(o.getId()));
                        }
                        JSONObject menuItems = detail.optJSONObject("items");

                        int upcomingVisibility = View.GONE;
                        // The menu date is read in the login organization's time zone; a date
                        // still ahead shows the upcoming label.
                        DateTime start = DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd", PLUtil.getLoginOrgTimezone());
                        if (start.isAfterNow()) {
                            upcomingVisibility = View.VISIBLE;
                        }
                        viewHolder.upcomingTextView.setVisibility(upcomingVisibility);

                        List<String> imageUrls = CafeteriaMenuDay.getImages(menuItems);


                        viewHolder.titleTextView.setText(detail.optString("name"));

                        // Image slots beyond the available URLs turn invisible, keeping the row's
                        // spacing; with no URLs the whole image row is hidden.
                        if (PLUtil.validateCollection(imageUrls)) {
                            for (int i = 0; i < viewHolder.images.size(); i++) {
                                NetworkImageView imageView = viewHolder.images.get(i);
                                if (i >= imageUrls.size()) {
                                    imageView.setVisibility(View.INVISIBLE);
                                } else {
                                    imageView.setImageUrl(imageUrls.get(i), NetworkUtil.getSharedImageLoader());
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            }
                            viewHolder.imagesContainer.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.imagesContainer.setVisibility(View.GONE);
                        }

                        String body = CafeteriaMenuDay.getItemsText(menuItems);
                        viewHolder.bodyTextView.setText(body);

                        break;
                    }
                }
            } catch (NullPointerException e) {
                PLLog.error(CommunityStream.this, "NullPointerException updating view for stream item " + item.getId(), e);
                try {
                    PLLog.debug(CommunityStream.this, item.getDetail().toString(3));
                } catch (JSONException e1) {
                    PLLog.error(CommunityStream.this, "Error parsing detail json", e1);
                }
                throw e;
            }
            // Paging trigger: binding the last row while idle and not done starts the next page,
            // with fullLoad already false after the first successful load.
            if (!doneLoading && !loading && position == items.size() - 1) {
                loadStream();
            }
        }

        /**
         * Dispatches by which registered view was tapped. The action button comes first; image and
         * play taps go to imageClicked except on ads, where they fall through to the detail path
         * like any other area.
         */
        @Override
        public void onClick(View v) {
            StreamViewHolder viewHolder = (StreamViewHolder) (v.getTag());
            if (null != viewHolder) {
                if (v == viewHolder.actionButton) {
                    actionButtonClicked(viewHolder);
                } else if (!viewHolder.item.isAd() && (v == viewHolder.imageView || v == viewHolder.playVideoImage)) {
                    imageClicked(viewHolder);
                } else if (v == viewHolder.audioRow) {
                    playAudio(viewHolder);
                } else if (v == viewHolder.visitButton) {
                    visitClicked(viewHolder);
                } else {
                    openItemDetail(viewHolder);
                }
            }
        }

        @Override
        public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            StreamItem.Type type = StreamItem.Type.values()[viewType];
            int layoutID = getItemViewLayout(type);
            View view = getLayoutInflater().inflate(layoutID, parent, false);
            StreamViewHolder viewHolder = new StreamViewHolder(view);

            // Header views are looked up for every layout; the switch below finds the
            // type-specific ones.
            viewHolder.cardHeader = view.findViewById(R.id.card_header);
            viewHolder.thumbnailImageView = (NetworkImageView) view.findViewById(R.id.card_image);
            viewHolder.sourceImageView = (ImageView) view.findViewById(R.id.card_type_image);
            viewHolder.cardTitleTextView = (TextView) view.findViewById(R.id.card_title);
            viewHolder.cardSubtitleTextView = (TextView) view.findViewById(R.id.card_subtitle);
            viewHolder.toolbar = view.findViewById(R.id.stream_toolbar);
            viewHolder.profileIcon = (ProfileIcon) view.findViewById(R.id.stream_profile_icon);

            switch (type) {
                case FEED_ENTRY:
                    viewHolder.playVideoImage = (ImageView) view.findViewById(R.id.stream_play_video);
                    // Falls through: feed entries share the rest of the post layout.
                case MEDIA_ENTRY: {
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_post_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_post_text);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                }

                case FLYER: {
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.flyerLink = (Button) view.findViewById(R.id.stream_flyer_link);
                    break;
                }

                case MARKETPLACE: {
                    viewHolder.imageViewNonInteractive = (ImageView) view.findViewById(R.id.image);

                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.org_name);
                    viewHolder.priceTextView = (TextView) view.findViewById(R.id.price);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.info);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.description);

                    viewHolder.clickableViews.add(view.findViewById(R.id.top_row));
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                }

                case ACADEMIC_ALERT: {
                    viewHolder.alertChevron = view.findViewById(R.id.stream_alert_chevron);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_alert_title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_alert_subtitle);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_alert_body);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_alert_action_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.alertChevron);
                    break;
                }

                case CALENDAR_EVENT: {
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_calendar_event_name);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_calendar_large_date);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    viewHolder.dateLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_date_field);
                    viewHolder.dateTextView = (TextView) view.findViewById(R.id.stream_calendar_date);
                    viewHolder.timeLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_time_field);
                    viewHolder.timeTextView = (TextView) view.findViewById(R.id.stream_calendar_time);
                    viewHolder.locationLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_location_field);
                    viewHolder.locationTextView = (TextView) view.findViewById(R.id.stream_calendar_location);
                    viewHolder.detailsLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_details_field);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.stream_calendar_details);
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    break;
                }

                case ORG_STATUS: {
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_org_status_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_org_status_description);
                    viewHolder.statusColorView = (CircleView) view.findViewById(R.id.stream_org_status_color);
                    viewHolder.seeMoreTextView = (TextView) view.findViewById(R.id.stream_org_status_more);
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView);
                    break;
                }

                case INBOX_MESSAGE: {
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_message_subject);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_message_sender);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_message_body);
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    viewHolder.audioLabel = (TextView) view.findViewById(R.id.message_audio_label);
                    viewHolder.attachmentsListView = (GridRecyclerView) view.findViewById(R.id.stream_message_attachments);
                    viewHolder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    viewHolder.attachmentsListView.setAdapter(viewHolder.attachmentsAdapter);
                    viewHolder.attachmentsListView.setOnItemSelectedListener(viewHolder.attachmentsAdapter);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.audioRow);
                    break;
                }

                case ADVERTISEMENT: {
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_ad_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_ad_content);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_ad_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_ad_progress_bar);
                    viewHolder.visitButton = (Button) view.findViewById(R.id.stream_ad_visit_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.visitButton);
                    break;
                }

                case CAFETERIA_MENU_DAY: {
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_menu_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_menu_items);
                    viewHolder.imagesContainer = (ViewGroup) view.findViewById(R.id.stream_menu_images);
                    viewHolder.images = new ArrayList<>();
                    int numChildren = viewHolder.imagesContainer.getChildCount();
                    for (int i = 0; i < numChildren; i++) {
                        View v = viewHolder.imagesContainer.getChildAt(i);
                        if (v instanceof NetworkImageView) {
                            NetworkImageView imageView = (NetworkImageView) v;
                            imageView.setDefaultImageResId(0);
                            imageView.setErrorImageResId(0);
                            viewHolder.images.add(imageView);
                        }
                    }
                    viewHolder.visitButton = (Button) view.findViewById(R.id.stream_menu_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.visitButton);
                    break;
                }

            }

            // Media entry headers are not made tappable; the other types' headers open the detail.
            if (type != StreamItem.Type.MEDIA_ENTRY) {
                viewHolder.clickableViews.add(viewHolder.cardHeader);
            }
            if (null != viewHolder.actionButton) {
                viewHolder.clickableViews.add(viewHolder.actionButton);
            }
            if (null != viewHolder.imageView) {
                viewHolder.clickableViews.add(viewHolder.imageView);
            }
            if (null != viewHolder.playVideoImage) {
                viewHolder.clickableViews.add(viewHolder.playVideoImage);
            }

            // Each tappable view carries its holder as tag, so the shared onClick can find the
            // bound item.
            for (View clickableView : viewHolder.clickableViews) {
                clickableView.setTag(viewHolder);
                clickableView.setOnClickListener(this);
            }
            return (viewHolder);
        }

        @Override
        public void onViewRecycled(StreamViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            if (null != viewHolder.progressBar) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (null != viewHolder.loadBitmapTask && null != viewHolder.bitmapLoadedCallback) {
                viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                viewHolder.loadBitmapTask = null;
                viewHolder.bitmapLoadedCallback = null;
            }
        }

        /**
         * Opens the full view for the tapped card, per item type.
         */
        private void openItemDetail(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                case FEED_ENTRY: {
                    // The article pager gets a one-entry list; mashID defaults to 1 and a missing
                    // feedEntryID to -1.
                    int mashID = detail.optInt("mashID", 1);
                    int entryID = detail.optInt("feedEntryID", -1);
                    ArrayList<Integer> entries = new ArrayList<>();
                    entries.add(entryID);
                    Intent i = new Intent(CommunityStream.this, ArticleViewPager.class);
                    i.putExtra("mashID", mashID);
                    i.putExtra("entryID", entryID);
                    i.putExtra("title", getTitle().toString());
                    i.putIntegerArrayListExtra("topStories", entries);
                    startActivity(i);
                    break;
                }

                case FLYER: {
                    loadFlyerDetail(detail);
                    break;
                }

                case MARKETPLACE: {
                    PLUtil.visitWebsite(Marketplace.ssoUrl(detail.optString("url")), CommunityStream.this);
                    break;
                }

                case ACADEMIC_ALERT: {
                    // Balance alerts open the student's cafeteria app or link when the student
                    // account is stored and has one; otherwise the tap does nothing.
                    if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                        Account student = DatabaseUtil.queryForId(Account.class, detail.optInt("studentPersonID"));
                        if (null != student && student.hasCafeteriaAppOrUrl(detail.optInt("organizationID"))) {
                            Object appOrUrl = student.getCafeteriaAppOrUrl(detail.optInt("organizationID"));
                            if (appOrUrl instanceof JSONObject) {
                                ExternalApp.launch((JSONObject) appOrUrl, CommunityStream.this);
                            } else {
                                Intent i = new Intent(CommunityStream.this, CustomLink.class);
                                i.putExtra("url", (String) appOrUrl);
                                i.putExtra("title", detail.optString("title"));
                                startActivity(i);
                            }
                        }
                    } else {
                        boolean isAssignment = detail.optBoolean("isAssignment", false);
                        Intent i;
                        // Graded assignments open the alert list filtered to their section; other
                        // alerts open the assignment or class screen with the detail JSON.
                        if (isAssignment && "AssignmentGraded".equals(detail.optString("alertType"))) {
                            i = new Intent(CommunityStream.this, AlertList.class);
                            i.putExtra("alertType", detail.optString("alertType"));
                            i.putExtra("studentPersonID", detail.optInt("studentAccountID"));
                            i.putExtra("sectionID", detail.optString("sectionID"));
                            i.putExtra("organizationID", detail.optInt("organizationID"));
                        } else {
                            i = new Intent(CommunityStream.this, isAssignment ? AccountAssignment.class : AccountClass.class);
                            if (isAssignment) {
                                i.putExtra("assignment", detail.toString());
                            } else {
                                i.putExtra("class", detail.toString());
                                i.putExtra("fromAlert", true);
                                i.putExtra("accountID", detail.optInt("studentAccountID", 0));
                            }
                        }
                        startActivity(i);
                    }
                    break;
                }

                case CALENDAR_EVENT: {
                    String eventID = detail.optString("eventInstanceID", "");
                    Intent i = new Intent(CommunityStream.this, CalendarEventDetail.class);
                    i.putExtra("eventID", eventID);
                    startActivity(i);
                    break;
                }

                case ORG_STATUS: {
                    int directoryID = detail.optInt("directoryID", 0);
                    JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    // A status without orgIDs opens nothing. More than one org opens the directory
                    // list, and a single org opens its info page if it is in the local database.
                    if (orgIDs == null) break;
                    if (orgIDs.length() > 1) {
                        Intent i = new Intent(CommunityStream.this, Directory.class);
                        i.putExtra("extraID", directoryID);
                        startActivity(i);
                    } else {
                        Organization organization = DatabaseUtil.queryForId(Organization.class, orgIDs.optInt(0));
                        if (organization != null) {
                            Intent i = new Intent(CommunityStream.this, OrganizationInfo.class);
                            i.putExtra("org", organization);
                            if (directoryID != 0) {
                                i.putExtra("directoryID", directoryID);
                            }
                            startActivity(i);
                        }
                    }
                    break;
                }

                case INBOX_MESSAGE: {
                    int messageID = detail.optInt("messageID", 0);
                    // Remembers the card's item ID for onActivityResult; message 42 becomes
                    // "messages - 42".
                    currentMessage = "messages - " + messageID;
                    Intent i = new Intent(CommunityStream.this, MessageViewPager.class);
                    i.putExtra("id", messageID);
                    startActivityForResult(i, RESULT_INBOX_MESSAGE);
                    break;
                }

                case ADVERTISEMENT: {
                    Advertisement ad = item.getAd();
                    Intent i = Advertisement.viewDetailIntent(CommunityStream.this, ad);
                    CommunityStream.this.startActivity(i);
                    break;
                }

                case CAFETERIA_MENU_DAY: {
                    CafeteriaMenuDay day = item.getCafeteriaMenuDay();
                    String url = day.fullMenuUrl();
                    Intent i = new Intent(CommunityStream.this, CustomLink.class);
                    i.putExtra("url", url);
                    i.putExtra("title", detail.optString("name"));
                    CommunityStream.this.startActivity(i);
                    break;
                }
            }
        }

        /**
         * Stops any playing message audio, then downloads and plays this message's; the callback
         * clears mAudioTask when playback finishes.
         */
        private void playAudio(StreamViewHolder viewHolder) {
            if (null != mAudioTask) {
                mAudioTask.cancelPlayback();
            }

            StreamItem item = viewHolder.item;
            Integer messageID = item.getDetail().optInt("messageID", 0);

            PLLog.debug(TAG, String.format(Locale.US, "Playing audio for message: %d.", messageID));

            mAudioTask = PLUtil.downloadAndPlayAudio(CommunityStream.this, messageID, new PLCallback<Boolean, Void>() {
                @Override
                public void onPostExecute(Boolean result) {
                    PLLog.debug(TAG, "Audio finished.");
                    mAudioTask = null;
                }
            });
        }

        /**
         * Title for an alert card by alertType, using the generic alert string for unknown types.
         */
        private String prettyNameForAlertType(String alertType) {
            String prettyName;
            switch (alertType) {
                case "MissingAssignment":
                    prettyName = getString(R.string.alert_title_missing_assignment);
                    break;

                case "LowAssignmentScore":
                    prettyName = getString(R.string.alert_title_low_score);
                    break;

                case "ClassGradeUpdate":
                    prettyName = getString(R.string.alert_title_class_grade_update);
                    break;

                case "ClassGradeDropped":
                    prettyName = getString(R.string.alert_title_class_grade_drop);
                    break;

                case "AssignmentGraded":
                    prettyName = getString(R.string.alert_title_assignment_graded);
                    break;

                case "CafeteriaBalance":
                    prettyName = getString(R.string.alert_title_cafeteria_balance);
                    break;

                default:
                    prettyName = getString(R.string.alert);
                    break;
            }
            return (prettyName);
        }

        /**
         * Removes the given item IDs from the list and passes the ones found to
         * StreamItem.deleteItems. The scan stops once every ID was found; IDs not in the list are
         * not passed on.
         */
        public void removeItems(String... ids) {
            removeItems(PLUtil.newArrayList(ids));
        }

        public void removeItems(List<String> ids) {
            List<String> remainingIDs = PLUtil.newArrayList(ids);
            List<String> deletedIDs = new ArrayList<>();
            for (Iterator<StreamItem> iterator = items.iterator(); iterator.hasNext() && remainingIDs.size() > 0; ) {
                StreamItem item = iterator.next();
                String streamItemID = item.getId();
                if (remainingIDs.contains(streamItemID)) {
                    deletedIDs.add(streamItemID);
                    remainingIDs.remove(streamItemID);
                    iterator.remove();
                }
            }
            StreamItem.deleteItems(deletedIDs);

            notifyDataSetChanged();
        }

        /**
         * Takes over the given list object, sorts it in place and inserts ads into it.
         */
        public void setItems(List<StreamItem> items) {
            this.items = items;
            Collections.sort(this.items);
            insertAds();
        }

        /**
         * Hides label and value together when the value is empty; layouts without these views are
         * skipped.
         */
        private void updateField(TextView label, TextView field, String value) {
            if (null != label && null != field) {
                if (value.length() == 0) {
                    label.setVisibility(View.GONE);
                    field.setVisibility(View.GONE);
                } else {
                    field.setVisibility(View.VISIBLE);
                    label.setVisibility(View.VISIBLE);
                    field.setText(value);
                }
            }
        }

        /**
         * For ads, records a tap and a conversion, then opens the ad link in CustomLink. For other
         * items, such as menu days, it acts like a card tap.
         */
        private void visitClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            if (item.isAd()) {
                Advertisement ad = item.getAd();
                Api.AdvertisementTrackEvent(Advertisement.Event.TAP, ad.getId());
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, ad.getId());

                Intent i = new Intent(CommunityStream.this, CustomLink.class);
                i.putExtra("url", ad.getLink());
                i.putExtra("title", getString(R.string.Sponsor));
                startActivity(i);
            } else {
                openItemDetail(viewHolder);
            }
        }
    }

    /**
     * Backs the attachment grid of one message card. Taps open PDFs in the viewer and download
     * everything else, which onDownloadUrlComplete then opens.
     */
    private class MessageAttachmentsListAdapter extends PLRecyclerViewAdapter<JSONObject, AttachmentViewHolder>
            implements OnRecyclerViewItemSelectedListener {

        private StreamItem item;

        /**
         * Kind of attachment detected from its content type and file name; null when there is no
         * row.
         */
        public AttachType.AttachmentType getAttachmentType(int position) {
            JSONObject attachment = getRow(position);
            AttachType.AttachmentType type = null;
            if (null != attachment) {
                String contentType = attachment.optString("contentType", "");
                String attachmentName = attachment.optString("name");
                type = AttachType.DetectAttachType(contentType, attachmentName);

            }
            return (type);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder viewHolder, int position) {
            JSONObject attachment = getRow(position);
            if (null != viewHolder) {
                String url = attachment.optString("url");

                AttachType.AttachmentType attachType = getAttachmentType(position);
                // Images preview their own URL; every other kind shows the icon for its type.
                switch (attachType) {
                    case IMAGE:
                        viewHolder.image.setImageUrl(url);
                        break;

                    default:
                        viewHolder.image.setImageResource(AttachType.ResourceForAttachType(attachType));
                        break;
                }
            }
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return (new AttachmentViewHolder(inflater.inflate(R.layout.stream_message_attach_item, parent, false)));
        }

        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
            JSONObject attachment = getRow(position);
            attachment.optLong("id");
            String url = attachment.optString("url", "");
            String contentType = attachment.optString("contentType", "");
            AttachType.AttachmentType attachType = getAttachmentType(position);
            Intent i;
            switch (attachType) {
                case PDF:
                    i = new Intent(CommunityStream.this, PDFViewer.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    break;

                case IMAGE:
                default:
                    // Stored for onDownloadUrlComplete, which chooses the viewer by it.
                    downloadContentType = contentType;
                    downloadUrl(url, true);
                    break;

            }
        }

        /**
         * Replaces the rows with the item's attachments array, skipping entries that are not
         * objects; with no array the grid is left empty.
         */
        public void setItem(StreamItem item) {
            this.item = item;
            JSONArray array = this.item.getDetail().optJSONArray("attachments");
            clear();
            List<JSONObject> items = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        items.add(obj);
                    }
                }
                addAll(items);
            }
            notifyDataSetChanged();
        }
    }

}
