/*
 * Robolectric tests for how CommunityStream loads and stores pages. They cover which stored rows
 * it shows while page 1 is still pending, the empty text, what it saves from a page (deleted
 * messages and ads are dropped, and notifications are cleared), paging back with a page size, the
 * bottom loading bar, the refresh action, and the broadcasts that change follows or delete items.
 * feed() and items() build server JSON, while table() and storedIds() read the StreamItem table
 * that the stream writes. Fixtures.tearDown runs after each test.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.ids;
import static com.melnofen.mosaic.salemlutherancom.Fixtures.itemIds;
import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static com.melnofen.mosaic.salemlutherancom.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.j256.ormlite.dao.Dao;

import net.parentlink.common.PLApplication;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Organization;
import net.parentlink.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class StreamPagingTest {

    @After
    public void tearDown() throws Exception {
        Fixtures.tearDown();
    }

    /**
     * The time string is appended right after a day prefix that lacks its last digit, so the time
     * argument must start with one digit that completes the day, followed by the clock time, as in
     * "5 00:00:00".
     */
    private static JSONObject feed(int key, String time) {
        return (json("{'type': 'FEED_ENTRY', 'group': 'news', 'key': '" + key + "', 'feedID': 5,"
                + " 'time': '2026-12-0" + time + " +0000', 'title': 'Story " + key + "'}"));
    }

    private static JSONObject items(JSONObject... items) throws Exception {
        // Wraps the rows in an "items" array on an otherwise empty object. Calling it with no rows
        // gives an empty array, not a missing key.
        return (json("{}").putOpt("items", new JSONArray(Arrays.asList(items))));
    }

    private static Dao<StreamItem, String> table() throws Exception {
        return (PLApplication.getData().getStreamItems());
    }

    private static List<String> storedIds() throws Exception {
        // The IDs are sorted so that comparisons do not depend on the order the table returns.
        List<String> ids = new ArrayList<>();
        for (StreamItem item : table().queryForAll()) {
            ids.add(item.getId());
        }
        Collections.sort(ids);
        return (ids);
    }

    /**
     * Stores the rows, opens the stream against a server that does not answer, and returns the
     * cached items shown while page 1 is held: over the list with the bottom bar, or the overlay
     * when there are none; then lets the page fail, which leaves them shown.
     */
    private List<Long> cachedItems(JSONObject... rows) throws Exception {
        for (JSONObject row : rows) {
            // Rows are written straight to the table, so they come only from storage and not from
            // any page the server sends.
            table().createOrUpdate(StreamItem.fromJson(row, json("{}")));
        }
        // The silent server accepts requests and never answers; waiting() above zero means the
        // page 1 request is still pending.
        final Fixtures.SilentServer silent = new Fixtures.SilentServer();
        final ActivityController<CommunityStream> controller = Fixtures.track(Robolectric.buildActivity(CommunityStream.class).setup());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (silent.waiting() > 0);
            }
        });
        // The cache was published before page 1 was asked for.
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> shown = itemIds(controller.get());
        ViewFlipper flipper = controller.get().findViewById(R.id.stream);
        // With nothing cached, the flipper shows the loading overlay; otherwise it shows the list.
        assertEquals(shown.isEmpty() ? R.id.loading_overlay : R.id.stream_layout, flipper.getCurrentView().getId());
        assertTrue(Fixtures.isLoading(controller.get()));
        // Closing the server makes the pending page fail.
        silent.close();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (!Fixtures.isLoading(controller.get()));
            }
        });
        // A failed page must leave exactly the cached items on screen.
        assertEquals(shown, itemIds(controller.get()));
        // The activity is destroyed so that a later call in the same test opens a fresh stream.
        controller.pause().stop().destroy();
        return (shown);
    }

    @Test
    public void showsTheFollowedCachedItemsAndKeepsThemWhenThePageFails() throws Exception {
        // The user follows feed 5 and organization 1 only, so rows tied to feed 6 or organization
        // 2 are filtered out.
        SettingsManager.putIntegerSet(Setting.NewsFeedsSelected, Collections.singleton(5));
        SettingsManager.putIntegerSet(Setting.InboxOrganizationsSelected, Collections.singleton(1));
        JSONObject[] rows = {
                json("{'type': 'FEED_ENTRY', 'group': 'news', 'key': '1', 'feedID': 5, 'time': '2026-12-07 00:00:00 +0000'}"),
                json("{'type': 'FEED_ENTRY', 'group': 'news', 'key': '2', 'feedID': 6, 'time': '2026-12-06 00:00:00 +0000'}"),
                json("{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '3', 'organizationID': 1, 'time': '2026-12-05 00:00:00 +0000'}"),
                json("{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '4', 'organizationID': 2, 'time': '2026-12-04 00:00:00 +0000'}"),
                json("{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '5', 'private': true, 'time': '2026-12-03 00:00:00 +0000'}"),
                json("{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '6', 'organizationID': 1, 'time': '2026-12-02 00:00:00 +0000'}"),
                json("{'group': 'status', 'key': 'closed', 'time': '2026-12-01 00:00:00 +0000'}")};

        // Organization 1 is stored before the stream opens.
        PLApplication.getData().getDao(Organization.class).createOrUpdate(Organization.fromJson(json("{'id': 1}")));
        // An empty table yields no items, which means the overlay is shown.
        assertEquals(Collections.emptyList(), cachedItems());
        // Only the followed feed 5, the followed organization 1 and the status row are shown. Feed
        // 6, organization 2, the private message and the alert stay hidden.
        assertEquals(ids("news - 1", "messages - 3", "status - closed"), cachedItems(rows));

        // Setting a login organization brings in the private message and the organization 1 alert,
        // while disabling NEWS removes news 1.
        SettingsManager.putString(Setting.LoginOrganizationID, "1");
        SettingsManager.putStringSet(Setting.DisabledSourceTypes, Collections.singleton("NEWS"));
        assertEquals(ids("messages - 3", "messages - 5", "alerts - 6", "status - closed"), cachedItems(rows));
        // Filtering only affects the display; all seven rows remain stored.
        assertEquals(7, storedIds().size());
    }

    @Test
    public void showsTheEmptyTextWhenTheStreamHasNoItems() throws Exception {
        // The server returns an empty items array, so the stream has nothing to show.
        Fixtures.startServer(items(), null);
        CommunityStream stream = Fixtures.openStream().get();
        TextView empty = stream.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing to show yet. Follow sources in Settings.", empty.getText().toString());
    }

    @Test
    public void savesTheNewPageWithoutDeletedMessagesOrAdsAndClearsNotifications() throws Exception {
        // Stores an older row that the new page does not contain; the final stored IDs show that
        // it is gone after the page is saved.
        table().createOrUpdate(StreamItem.fromJson(feed(99, "1 00:00:00"), json("{}")));
        // Marks message 32 as deleted locally, so it must neither be shown nor stored even though
        // the page includes it.
        PLApplication.getData().getWritableDatabase().execSQL("INSERT INTO InboxMessage (_id, deleted) VALUES (?, ?)", new Object[]{32, 1});
        NotificationManager notifications = (NotificationManager) PLApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification so the test can check that loading a page clears it.
        notifications.notify(7, new Notification());
        JSONObject data = items(feed(11, "5 00:00:00"),
                json("{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '31', 'organizationID': 1, 'time': '2026-12-04 00:00:00 +0000'}"),
                json("{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '32', 'organizationID': 1, 'time': '2026-12-03 00:00:00 +0000'}"),
                feed(12, "2 00:00:00"));
        // Adds one stream ad at frequency 2.
        data.put("ads", json("{'STREAM': {'frequency': 2, 'ads': [{'id': 9, 'sponsorName': 'Bakery'}]}}"));
        Fixtures.startServer(data, null);

        CommunityStream stream = Fixtures.openStream().get();

        List<Long> shown = itemIds(stream);
        // Three items plus one ad. The items sit at positions 0, 1 and 3, so with frequency 2 the
        // ad lands at position 2, after two items.
        assertEquals(4, shown.size());
        assertEquals(ids("news - 11", "messages - 31", "news - 12"), Arrays.asList(shown.get(0), shown.get(1), shown.get(3)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Storage holds the three page items only: not the ad, not deleted message 32, and
                // not the old news 99.
                return (storedIds().equals(Arrays.asList("messages - 31", "news - 11", "news - 12")));
            }
        });
        // Loading the page cleared the notification posted earlier.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pagesBackWithTiebreakersAtTheBoundaryUntilAnEmptyPage() throws Exception {
        JSONObject data = items(feed(1, "4 00:00:00"), feed(2, "3 00:00:00"), feed(3, "3 00:00:00"),
                feed(4, "2 00:00:00"), feed(5, "1 00:00:00"));
        // With pageSize 2, page one ends on news 2, whose time equals that of news 3. Reaching
        // news 3 without repeating news 2 therefore takes a tiebreaker beyond the time.
        data.put("pageSize", 2);
        Fixtures.startServer(data, null);
        final CommunityStream stream = Fixtures.openStream().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait stops at five or more items, and the exact list checked next rules out
                // duplicates or gaps across the page boundaries.
                return (itemIds(stream).size() >= 5 && !Fixtures.isLoading(stream));
            }
        });
        assertEquals(ids("news - 1", "news - 2", "news - 3", "news - 4", "news - 5"), itemIds(stream));
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void aPageLoadShowsTheBottomBar() throws Exception {
        Fixtures.startServer(items(feed(1, "4 00:00:00"), feed(2, "3 00:00:00"), feed(3, "2 00:00:00"),
                feed(4, "1 00:00:00")), null);
        final CommunityStream stream = Fixtures.openStream().get();
        // The silent server is created after the first page has loaded, so the next page request
        // is the one left hanging.
        final Fixtures.SilentServer silent = new Fixtures.SilentServer();
        RecyclerView list = stream.findViewById(android.R.id.list);
        list.scrollToPosition(3);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (silent.waiting() > 0);
            }
        });
        // While a later page loads, the bottom bar is visible and the list stays shown, rather
        // than the overlay.
        assertEquals(View.VISIBLE, stream.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(View.VISIBLE, stream.findViewById(R.id.stream_layout).getVisibility());
    }

    @Test
    public void refreshReloadsThePageAndSpinsMeanwhile() throws Exception {
        JSONObject data = items(feed(1, "2 00:00:00"));
        Fixtures.startServer(data, null);
        final CommunityStream stream = Fixtures.openStream().get();
        // The server was given this same object, and the test expects the added, newer item to
        // appear in the next response.
        data.getJSONArray("items").put(feed(2, "3 00:00:00"));

        shadowOf(stream).clickMenuItem(R.id.ab_refresh);
        MenuItem refresh = shadowOf(stream).getOptionsMenu().findItem(R.id.ab_refresh);
        // While the refresh runs, the refresh menu item shows an action view as its spinner.
        assertNotNull(refresh.getActionView());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (itemIds(stream).size() == 2 && !Fixtures.isLoading(stream));
            }
        });
        // The new item sorts first because its time is later.
        assertEquals(ids("news - 2", "news - 1"), itemIds(stream));
        // The spinner is removed once the load finishes.
        assertNull(refresh.getActionView());
    }

    @Test
    public void pagesHoldTheFollowsAndChangeBroadcastsReloadOnceOnResumeAndDeletionsRemoveCards() throws Exception {
        JSONObject data = items(feed(1, "2 00:00:00"), feed(2, "1 00:00:00"),
                json("{'type': 'MEDIA_ENTRY', 'group': 'media', 'key': '4', 'mediaSourceID': 7, 'time': '2026-12-04 00:00:00 +0000'}"));
        Fixtures.startServer(data, null);
        // With MEDIA disabled, media 4 is never shown.
        SettingsManager.putStringSet(Setting.DisabledSourceTypes, Collections.singleton("MEDIA"));
        // Adds an item from feed 6; at first only news 1 and news 2 are shown.
        data.getJSONArray("items").put(feed(3, "3 00:00:00").put("feedID", 6));
        ActivityController<CommunityStream> controller = Fixtures.openStream();
        final CommunityStream stream = controller.get();
        assertEquals(ids("news - 1", "news - 2"), itemIds(stream));
        SettingsManager.putIntegerSet(Setting.NewsFeedsSelected, Collections.singleton(6));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(stream);
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_NEWS_CHANGED"));
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_MENUS_CHANGED"));
        // The change broadcasts alone do not reload the list.
        assertEquals(2, itemIds(stream).size());

        // Pausing and resuming triggers one reload, after which storage holds all three items and
        // news 3, the newest, comes first.
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (storedIds().size() == 3 && !Fixtures.isLoading(stream));
            }
        });
        assertEquals(ids("news - 3", "news - 1", "news - 2"), itemIds(stream));

        Intent deleted = new Intent("BROADCAST_STREAM_ITEMS_DELETED");
        // The deletion broadcast lists stream item IDs in their "group - key" form.
        deleted.putStringArrayListExtra("streamItemIDs", new ArrayList<>(Arrays.asList("news - 1")));
        broadcasts.sendBroadcastSync(deleted);
        // The deleted card disappears right away, and its row is removed from storage.
        assertEquals(ids("news - 3", "news - 2"), itemIds(stream));
        assertEquals(Arrays.asList("news - 2", "news - 3"), storedIds());
    }
}
