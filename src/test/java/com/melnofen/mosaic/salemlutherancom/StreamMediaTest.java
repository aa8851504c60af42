/*
 * Robolectric tests for how CommunityStream handles media in its cards: images loading into cards
 * and its bitmap cache, bitmap callbacks that are cancelled, message attachments opened by content
 * type, message audio playback, and a message deleted from its own screen. Each test calls open(),
 * which starts a fixture server that serves ITEMS and the files under stubs/sample, then opens the
 * stream. Background work is awaited by polling with Fixtures.waitFor. Fixtures.tearDown runs
 * after every test, so no state carries from one test to the next.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static com.melnofen.mosaic.salemlutherancom.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PDFViewer;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLUtil;
import net.parentlink.widget.ProfileIcon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class StreamMediaTest {

    /**
     * The response has one organization and five items, one for each card type these tests touch.
     * The message carries four attachments in the order PDF, PNG, HTML and an unknown type, and
     * attachmentsShowInAGridAndOpenByType clicks them in that order. Its audioLength of 65 seconds
     * is shown as "1:05". The menu has a single dish, and the message has initials but no picture.
     */
    private static final String ITEMS = "{'organizations': [{'id': 1, 'name': 'Salem Lutheran School'}], 'items': ["
            + "{'type': 'FEED_ENTRY', 'group': 'news', 'key': '1', 'time': '2026-12-28 00:00:00 +0000', 'feedID': 1, 'title': 'Food drive',"
            + " 'imgUrl': '{server}/files/cans.png', 'imgWidth': 320, 'imgHeight': 180, 'orgThumbnailUrl': '{server}/files/school.png'},"
            + "{'type': 'FLYER', 'group': 'flyers', 'key': '2', 'time': '2026-12-27 00:00:00 +0000', 'organizationID': 1, 'thumbnailUrl': '{server}/files/flyer.png'},"
            + "{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '41', 'time': '2026-12-26 00:00:00 +0000', 'organizationID': 1,"
            + " 'messageID': 41, 'subject': 'Concert', 'regardingInitials': 'NL', 'audioLength': 65, 'hasAttachment': true, 'attachments': ["
            + "  {'name': 'program.pdf', 'contentType': 'application/pdf', 'url': '{server}/files/program.pdf'},"
            + "  {'name': 'stage.png', 'contentType': 'image/png', 'url': '{server}/files/stage.png'},"
            + "  {'name': 'notes.html', 'contentType': 'text/html', 'url': '{server}/files/school.png'},"
            + "  {'name': 'sheet.xyz', 'contentType': 'application/x-unknown', 'url': '{server}/files/salad.png'}]},"
            + "{'type': 'CAFETERIA_MENU_DAY', 'group': 'menus', 'key': '9', 'time': '2026-12-25 00:00:00 +0000', 'organizationID': 1, 'cafeteriaMenuID': 9,"
            + " 'menuID': 9, 'date': '2026-12-14', 'name': 'Lunch', 'items': {'Lunch': [{'name': 'Pizza', 'image': '{server}/files/pizza.png'}]}},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '5', 'time': '2026-12-24 00:00:00 +0000', 'organizationID': 1,"
            + " 'studentName': 'Emma Lund', 'studentPicUrlThumb': '{server}/files/salad.png'}]}";

    /**
     * Set by open(); every test reads cards from this activity.
     */
    private CommunityStream stream;
    /**
     * Base URL of the fixture server, used to build the exact URLs the stream is expected to
     * fetch, cache or open.
     */
    private String server;

    @After
    public void tearDown() throws Exception {
        Fixtures.tearDown();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the lifecycle, as the
     * audio test does when it pauses.
     */
    private ActivityController<CommunityStream> open() throws Exception {
        server = Fixtures.startServer(json(ITEMS), new File("stubs/sample")).getUrl();
        ActivityController<CommunityStream> controller = Fixtures.openStream();
        stream = controller.get();
        return (controller);
    }

    /**
     * A loaded image means all three conditions hold: the view is visible, it holds a
     * BitmapDrawable, and that drawable has a bitmap. Any other drawable, or a hidden view, counts
     * as not loaded yet.
     */
    private static boolean showsBitmap(ImageView image) {
        return (image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
    }

    @Test
    public void imagesLoadIntoTheCardsAndLowMemoryEmptiesTheCache() throws Exception {
        open();
        final ImageView feed = Fixtures.card(stream, "news - 1").findViewById(R.id.stream_post_image);
        final ImageView flyer = Fixtures.card(stream, "flyers - 2").findViewById(R.id.stream_post_image);
        final View menu = Fixtures.card(stream, "menus - 9").findViewById(R.id.stream_menu_images);
        final ProfileIcon feedIcon = Fixtures.card(stream, "news - 1").findViewById(R.id.stream_profile_icon);
        final ProfileIcon alertIcon = Fixtures.card(stream, "alerts - 5").findViewById(R.id.stream_profile_icon);
        // Five images have to arrive: the feed and flyer post images, the first menu dish, and the
        // picture inside the profile icons of the feed and alert cards.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (showsBitmap(feed) && showsBitmap(flyer) && showsBitmap((ImageView) ((android.view.ViewGroup) menu).getChildAt(0))
                        && showsBitmap((ImageView) feedIcon.getChildAt(0)) && showsBitmap((ImageView) alertIcon.getChildAt(0)));
            }
        });
        // A downloaded image is also written to the file that PLUtil.getCachedFile maps its URL
        // to.
        assertTrue(PLUtil.getCachedFile(server + "/files/cans.png").exists());
        // With only one dish in the menu, the second image slot stays INVISIBLE instead of showing
        // a bitmap.
        assertEquals(View.INVISIBLE, ((android.view.ViewGroup) menu).getChildAt(1).getVisibility());
        ProfileIcon messageIcon = Fixtures.card(stream, "messages - 41").findViewById(R.id.stream_profile_icon);
        // The message has regardingInitials but no picture URL, so the icon hides its image child
        // and shows the initials in its text child.
        assertEquals(View.GONE, messageIcon.getChildAt(0).getVisibility());
        assertEquals("NL", ((TextView) messageIcon.getChildAt(1)).getText().toString());

        // The bitmap cache is a private field, so reflection is the only way to read its size.
        Field field = CommunityStream.class.getDeclaredField("cache");
        field.setAccessible(true);
        LruCache<?, ?> cache = (LruCache<?, ?>) field.get(stream);
        assertTrue(cache.size() > 0);
        // onLowMemory must empty the cache completely, taking its size from above zero down to 0.
        stream.onLowMemory();
        assertEquals(0, cache.size());
    }

    @Test
    public void aDetachedCallbackIsNotCalled() throws Exception {
        open();
        final List<String> loaded = new ArrayList<>();
        PLUtil.BitmapLoadedCallback detached = new PLUtil.BitmapLoadedCallback() {
            @Override
            public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
                loaded.add("detached");
            }
        };
        PLUtil.BitmapLoadedCallback kept = new PLUtil.BitmapLoadedCallback() {
            @Override
            public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
                loaded.add("kept " + (bitmap != null));
            }
        };
        // Both requests ask for the same URL at 10x10. The first request's callback is cancelled
        // on the handle that loadBitmap returns, before the load can finish.
        stream.loadBitmap(server + "/files/bread.png", 10, 10, detached).cancelCallback(detached);
        stream.loadBitmap(server + "/files/bread.png", 10, 10, kept);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (!loaded.isEmpty());
            }
        });
        // There must be exactly one entry: the kept callback got a non-null bitmap, and the
        // cancelled one was never called.
        assertEquals(List.of("kept true"), loaded);
    }

    @Test
    public void attachmentsShowInAGridAndOpenByType() throws Exception {
        open();
        final RecyclerView grid = Fixtures.card(stream, "messages - 41").findViewById(R.id.stream_message_attachments);
        // One grid cell for each of the four attachments.
        assertEquals(4, grid.getAdapter().getItemCount());
        float density = stream.getResources().getDisplayMetrics().density;
        // The expected height is (2 * 64 + 16) dp converted to pixels. For example, at density 1.0
        // it is 144 pixels, and at density 2.0 it is 288 pixels.
        assertEquals((int) ((2 * 64 + 16) * density), grid.getLayoutParams().height);

        // The PDF opens in PDFViewer straight away with its URL, so no wait is needed.
        grid.getChildAt(0).performClick();
        Intent pdf = shadowOf(stream).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        assertEquals(server + "/files/program.pdf", pdf.getStringExtra("url"));

        // The image has to be downloaded before it can be opened, so the test polls for the
        // started intent.
        grid.getChildAt(1).performClick();
        final Intent[] image = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((image[0] = shadowOf(stream).getNextStartedActivity()) != null);
            }
        });
        assertEquals(Intent.ACTION_VIEW, image[0].getAction());
        assertEquals("image/png", image[0].getType());
        // The image opens through the app's content provider, using the cache file's name under a
        // cache path, with the attachment's own MIME type.
        assertEquals(Uri.parse("content://com.melnofen.mosaic.salemlutherancom.provider/cache/"
                + PLUtil.getCachedFile(server + "/files/stage.png").getName()), image[0].getData());

        // The text/html attachment opens in CustomLink.
        grid.getChildAt(2).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((image[0] = shadowOf(stream).getNextStartedActivity()) != null);
            }
        });
        assertEquals(CustomLink.class.getName(), image[0].getComponent().getClassName());

        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the unknown-type attachment fails to open and the stream shows an
        // error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.getChildAt(3).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ProgressDialog is a subclass of AlertDialog, so a loading dialog must be skipped
                // until the real error dialog appears.
                return (ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not open file", shadowOf(dialog).getTitle().toString());
        // Checking is turned off again so that the fallback started by the positive button is
        // recorded rather than rejected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((image[0] = shadowOf(stream).getNextStartedActivity()) != null);
            }
        });
        // The fallback opens the attachment's own URL directly.
        assertEquals(server + "/files/salad.png", image[0].getDataString());
    }

    /** Waits until the count-th player made has started. */
    private static void waitForPlayer(final List<ShadowMediaPlayer> players, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, so a player created beyond the expected number
                // also keeps the wait from succeeding.
                return (players.size() == count && players.get(count - 1).getState() == ShadowMediaPlayer.State.STARTED);
            }
        });
    }

    @Test
    public void theAudioRowPlaysTheMessageUntilAnotherTapOrPause() throws Exception {
        ActivityController<CommunityStream> controller = open();
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow in creation order, so the test can tell how many players
        // were made and check the state of each.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // The message audio is downloaded to the cache file for this URL, and playback reads that
        // file.
        File audio = PLUtil.getCachedFile(server + "/messages/41/audio");
        // Registers a 500 ms clip with no preparation delay for that file, so the shadow player
        // can prepare it and play it through to the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PLApplication.getContext(), Uri.fromFile(audio)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        View row = Fixtures.card(stream, "messages - 41").findViewById(R.id.stream_message_audio_row);
        // audioLength 65 is formatted as minutes and zero-padded seconds: 65 → 1:05.
        assertEquals("Audio (1:05)", ((TextView) row.findViewById(R.id.message_audio_label)).getText().toString());

        // The first tap downloads the audio, which the assertion that audio.exists() confirms, and
        // then starts player 1.
        row.performClick();
        waitForPlayer(players, 1);
        assertTrue(audio.exists());
        // Once the 500 ms clip has played, the first player must reach END, meaning it was
        // released.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (players.get(0).getState() == ShadowMediaPlayer.State.END);
            }
        });

        // A tap after playback has finished makes a new, second player.
        row.performClick();
        waitForPlayer(players, 2);
        // A tap during playback ends player 2 at once, and the test then expects a third player to
        // start.
        row.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        waitForPlayer(players, 3);
        // Pausing the activity must end the player that is still playing.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void aMessageDeletedInItsScreenLeavesTheStream() throws Exception {
        open();
        // Tapping the subject opens the message screen; StreamTapsTest checks that this is a start
        // for result.
        Fixtures.card(stream, "messages - 41").findViewById(R.id.stream_message_subject).performClick();
        Intent request = shadowOf(stream).getNextStartedActivity();
        // Returns RESULT_OK with deletedIndex 0, as the message screen does after a deletion; the
        // stream must then drop that card.
        shadowOf(stream).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("deletedIndex", 0));
        // Item IDs are the hashCode of the "group - key" string, which is why the test compares
        // against "messages - 41".hashCode().
        assertFalse(Fixtures.itemIds(stream).contains((long) "messages - 41".hashCode()));
        // Five items minus the deleted message leaves four.
        assertEquals(4, Fixtures.itemIds(stream).size());
    }
}
