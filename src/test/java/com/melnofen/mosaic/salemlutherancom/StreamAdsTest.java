/*
 * Tests of how CommunityStream places ads and reports them, and of the Advertisement fetch
 * callbacks. stream() builds server data of numbered news entries in pages of four, with an
 * optional "ads" object, and openPaged waits until every entry has loaded. adPositions finds the
 * ad rows by view type, and card returns the view of one row. The ad events the server records are
 * read to check impressions, taps and conversions.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PLUtil;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * card() needs its row laid out, and this tall screen keeps every row of these streams on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h8000dp")
public class StreamAdsTest {

    /**
     * Two ads, one after every three items. Their images are files fetched from the server.
     */
    private static final String ADS = "{'STREAM': {'frequency': 3, 'ads': ["
            + "{'id': 501, 'sponsorName': 'Valley Bakery', 'title': 'Fresh bread', 'content': 'Order by Thursday.',"
            + " 'imageUrl': '{server}/files/bread.png', 'link': 'https://bakery.example/order'},"
            + "{'id': 502, 'sponsorName': 'Center Books', 'title': 'Winter reading', 'content': 'All 20% off.',"
            + " 'imageUrl': '{server}/files/shelf.png', 'link': 'https://books.example/winter'}]}}";

    @After
    public void tearDown() throws Exception {
        Fixtures.tearDown();
    }

    private static JSONObject stream(int count, String ads) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 1; i <= count; i++) {
            // Item i has key and title i and a time that gets earlier as i grows, so item 1 is the
            // newest.
            items.put(json("{'type': 'FEED_ENTRY', 'group': 'news', 'key': '" + i + "', 'title': 'Story " + i + "', 'feedID': 1,"
                    + " 'time': '2026-12-" + (30 - i) + " 00:00:00 +0000'}"));
        }
        // With a page size of 4, eight items come in two pages.
        JSONObject data = json("{'pageSize': 4}").put("items", items);
        // Without ads no "ads" key is sent, which the stream meets as a failed ad fetch.
        return (ads == null ? data : data.put("ads", json(ads)));
    }

    private static List<Integer> adPositions(CommunityStream stream) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) stream.findViewById(android.R.id.list)).getAdapter();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The adapter uses each StreamItem type's ordinal as the view type.
            if (adapter.getItemViewType(i) == StreamItem.Type.ADVERTISEMENT.ordinal()) {
                positions.add(i);
            }
        }
        return (positions);
    }

    private static View card(CommunityStream stream, int position) {
        RecyclerView list = stream.findViewById(android.R.id.list);
        return (list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static CommunityStream openPaged(final int items, String ads) throws Exception {
        Fixtures.startServer(stream(items, ads), new File("stubs/sample"));
        final CommunityStream stream = Fixtures.openStream().get();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ads are subtracted from the item ids, so eight items with two ads count 10 - 2 =
                // 8. The load must also be finished.
                return (Fixtures.itemIds(stream).size() - adPositions(stream).size() == items && !Fixtures.isLoading(stream));
            }
        });
        return (stream);
    }

    @Test
    public void insertsAnAdAfterEveryThreeItemsAcrossPagesAndRecordsImpressions() throws Exception {
        final CommunityStream stream = openPaged(8, ADS);
        // With frequency 3 the rows run stories 0 to 2, ad 3, stories 4 to 6, ad 7, stories 8 and
        // 9. The second ad falls inside the second page, so the count of three carries across
        // pages.
        assertEquals(List.of(3, 7), adPositions(stream));
        List<String> first = Fixtures.texts(card(stream, 3));
        List<String> second = Fixtures.texts(card(stream, 7));
        assertEquals("Sponsor", first.get(1));
        // The two slots show different ads, but in no fixed order, so the check below accepts
        // either ad first.
        assertNotEquals(first.get(0), second.get(0));
        assertTrue(first.equals(List.of("Valley Bakery", "Sponsor", "Fresh bread", "Order by Thursday.", "Visit"))
                || first.equals(List.of("Center Books", "Sponsor", "Winter reading", "All 20% off.", "Visit")));
        final ImageView image = card(stream, 3).findViewById(R.id.stream_ad_image);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The image arrives from the server in the background and is shown once decoded.
                return (image.getDrawable() instanceof BitmapDrawable && image.getVisibility() == View.VISIBLE);
            }
        });
        final StandInServer server = Fixtures.servers().get(0);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Events arrive in the background, and at least two are awaited, one impression
                // per ad.
                return (server.getAdEvents().size() >= 2);
            }
        });
        List<String> events = new ArrayList<>();
        for (JSONObject event : server.getAdEvents()) {
            events.add(event.getString("event") + " " + event.getInt("adID") + " " + event.getInt("impression"));
        }
        assertTrue(events.containsAll(List.of("IMPRESSION 501 1", "IMPRESSION 502 1")));
    }

    @Test
    public void visitRecordsTapAndConversionAndOpensTheLinkAndTheCardOpensTheAd() throws Exception {
        // Four items give a single ad at position 3.
        CommunityStream stream = openPaged(4, ADS);
        View ad = card(stream, 3);
        String sponsor = Fixtures.texts(ad).get(0);
        // The ad's id and link are derived from its sponsor, since either ad can appear.
        final int id = sponsor.equals("Valley Bakery") ? 501 : 502;
        String link = id == 501 ? "https://bakery.example/order" : "https://books.example/winter";

        ad.findViewById(R.id.stream_ad_visit_button).performClick();
        Intent visit = shadowOf(stream).getNextStartedActivity();
        assertEquals(CustomLink.class.getName(), visit.getComponent().getClassName());
        assertEquals(link, visit.getStringExtra("url"));
        // The visit opens CustomLink with the ad's link and "Sponsor" as its title.
        assertEquals("Sponsor", visit.getStringExtra("title"));
        final StandInServer server = Fixtures.servers().get(0);
        final List<String> events = new ArrayList<>();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list is rebuilt from the server's events on each poll, so it always reflects
                // the latest snapshot.
                events.clear();
                for (JSONObject event : server.getAdEvents()) {
                    events.add(event.getString("event") + " " + event.getInt("adID"));
                }
                return (events.contains("TAP " + id) && events.contains("CONVERSION " + id));
            }
        });
        assertTrue(events.contains("IMPRESSION " + id));

        // Tapping the title opens the same link as the visit button.
        ad.findViewById(R.id.stream_ad_title).performClick();
        Intent detail = shadowOf(stream).getNextStartedActivity();
        assertEquals(CustomLink.class.getName(), detail.getComponent().getClassName());
        assertEquals(link, detail.getStringExtra("url"));
    }

    @Test
    public void aFailedAdFetchOrAZeroFrequencyGivesTheStreamWithoutAds() throws Exception {
        assertEquals(List.of(), adPositions(openPaged(8, null)));
        // A frequency of 0 inserts no ads even though ads are returned.
        assertEquals(List.of(), adPositions(openPaged(8, ADS.replace("'frequency': 3", "'frequency': 0"))));
    }

    @Test
    public void anAdFetchCallsBackOnceAndNeverAfterItsCancel() throws Exception {
        final List<String> calls = new ArrayList<>();
        PLUtil.Callback<List<Advertisement>> callback = new PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onError(Exception error) {
                calls.add("error");
            }

            @Override
            public void onSuccess(List<Advertisement> result) {
                calls.add("success " + result.size());
            }
        };
        // Zero items are used, since only the ads matter to this test.
        Fixtures.startServer(stream(0, ADS), null);
        Advertisement.loadAdvertisementsFromServer(callback, Advertisement.Location.STREAM, "a");
        Advertisement.loadAdvertisementsFromServer(callback, Advertisement.Location.STREAM, "b");
        // "b" is cancelled right after it starts, so only "a" may call back.
        Advertisement.cancelLoadAdvertisementsCallback("b");
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (!calls.isEmpty());
            }
        });
        // The fetch stored its frequency of 3.
        assertEquals(3, Advertisement.getFrequency(Advertisement.Location.STREAM));
        // The server is restarted without ads, so the fetch tagged "c" fails.
        Fixtures.startServer(stream(0, null), null);
        Advertisement.loadAdvertisementsFromServer(callback, Advertisement.Location.STREAM, "c");
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (calls.size() == 2);
            }
        });
        // There are exactly two calls: "a" succeeds with both ads and "c" reports an error, with
        // nothing from "b".
        assertEquals(List.of("success 2", "error"), calls);
    }
}
