/*
 * Tests that opening the stream shows each of the server's items as its own card, newest first.
 * The test starts a local server with the data, opens the stream and waits for its first load. It
 * then reads the visible texts of each child of the list.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The very tall screen lets all three cards fit, so each one is laid out as a child and getChildAt
 * can reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class CommunityStreamTest {

    @After
    public void tearDown() throws Exception {
        // Destroys the opened activity and stops the server, so no load from this test runs on
        // into the next.
        Fixtures.tearDown();
    }

    /**
     * Returns only after the first load has been shown.
     */
    private CommunityStream open(JSONObject data) throws Exception {
        Fixtures.startServer(data, null);
        return (Fixtures.openStream().get());
    }

    private static RecyclerView list(CommunityStream stream) {
        return (stream.findViewById(android.R.id.list));
    }

    @Test
    public void opensWithTheServersItemsAsCardsNewestFirst() throws Exception {
        // The data lists the items as feed, message, marketplace, but their times put the message
        // newest, then the marketplace item, then the feed entry, which is the order the
        // assertions expect.
        CommunityStream stream = open(json("{'organizations': [{'id': 1, 'name': 'Salem Elementary', 'type': 'ELEMENTARY'}],"
                + "'items': ["
                + "{'type': 'FEED_ENTRY', 'group': 'news', 'key': '11', 'time': '2026-12-01 08:00:00 +0000', 'organizationID': 1, 'feedID': 1,"
                + " 'title': 'Bake sale', 'plaintext': 'Bring cookies on Friday.'},"
                + "{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '31', 'time': '2026-12-03 08:00:00 +0000', 'organizationID': 1,"
                + " 'subject': 'Snow day', 'sender': 'Principal Ames', 'plaintext': 'School is closed.', 'messageID': 31},"
                + "{'type': 'MARKETPLACE', 'group': 'marketplace', 'key': '21', 'time': '2026-12-02 08:00:00 +0000', 'organizationID': 1,"
                + " 'title': 'Yearbook', 'baseAmountString': '\\$25.00', 'open': true, 'description': 'Order now', 'dateString': 'Dec 2'}]}"));

        RecyclerView list = list(stream);
        assertEquals(3, list.getAdapter().getItemCount());
        // The first card is the newest item, the inbox message.
        List<String> message = Fixtures.texts(list.getChildAt(0));
        // The organization's name comes first in the card's texts, matched from the page's
        // organizations by organizationID.
        assertEquals("Salem Elementary", message.get(0));
        assertTrue(message.contains("Snow day"));
        // The card puts "Sent by" before the sender's name.
        assertTrue(message.contains("Sent by Principal Ames"));
        assertTrue(message.contains("School is closed."));
        List<String> market = Fixtures.texts(list.getChildAt(1));
        assertTrue(market.contains("Yearbook"));
        assertTrue(market.contains("$25.00"));
        // The marketplace card shows this line along with the item's amount.
        assertTrue(market.contains("Enter amount at checkout"));
        assertTrue(market.contains("Dec 2"));
        List<String> feed = Fixtures.texts(list.getChildAt(2));
        assertTrue(feed.contains("Bake sale"));
        assertTrue(feed.contains("Bring cookies on Friday."));
    }
}
