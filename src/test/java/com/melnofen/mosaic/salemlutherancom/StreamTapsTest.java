/*
 * Robolectric tests for what a tap on each kind of stream card starts: detail screens and their
 * extras, share, email and add-to-calendar buttons, flyer links, image and video taps,
 * organization status cards, and the settings menu item. open() starts a fixture server with ITEMS
 * and the stubs/sample files, and tap() clicks one view of a card and returns the intent that was
 * started, or null if the tap started nothing. Fixtures.tearDown runs after each test.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.parentlink.common.AccountAssignment;
import net.parentlink.common.AccountClass;
import net.parentlink.common.CalendarEventDetail;
import net.parentlink.common.CustomLink;
import net.parentlink.common.OrganizationInfo;
import net.parentlink.common.PDFViewer;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLUtil;
import net.parentlink.common.model.Organization;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h9000dp")
public class StreamTapsTest {

    /**
     * The response has two organizations and three status entries: one for a single organization,
     * one for both, and one with no organizations. The items cover each card type with the fields
     * that the taps read. The two cafeteria alerts differ only in organization, which selects
     * between a URL entry and an app entry in the account's cafeteria data.
     */
    private static final String ITEMS = "{'organizations': [{'id': 1, 'name': 'Salem Lutheran School'}, {'id': 2, 'name': 'Oak Hill'}],"
            + "'status': [{'key': 'one', 'time': '2026-12-30 00:00:00 +0000', 'name': 'Closed', 'orgIDs': [1], 'directoryID': 9},"
            + " {'key': 'all', 'time': '2026-12-29 00:00:00 +0000', 'name': 'Delayed', 'orgIDs': [1, 2], 'directoryID': 8},"
            + " {'key': 'no', 'time': '2026-12-29 00:00:00 +0000', 'name': 'Open'}],"
            + "'items': ["
            + "{'type': 'FEED_ENTRY', 'group': 'news', 'key': '1', 'time': '2026-12-28 00:00:00 +0000', 'feedID': 1, 'mashID': 2, 'feedEntryID': 77,"
            + " 'title': 'Game night', 'plaintext': 'We won.', 'link': 'https://news.example/77', 'feedType': 'YOUTUBE', 'eID': 'abc'},"
            + "{'type': 'FLYER', 'group': 'flyers', 'key': '2', 'time': '2026-12-27 00:00:00 +0000', 'organizationID': 1, 'pdfUrl': 'https://f.example/a.pdf',"
            + " 'link': 'https://f.example/site.pdf', 'registration': 'https://f.example/register'},"
            + "{'type': 'FLYER', 'group': 'flyers', 'key': '3', 'time': '2026-12-26 00:00:00 +0000', 'organizationID': 1, 'pdfUrl': 'https://f.example/b.pdf',"
            + " 'registration': 'https://f.example/register'},"
            + "{'type': 'MARKETPLACE', 'group': 'marketplace', 'key': '4', 'time': '2026-12-25 00:00:00 +0000', 'organizationID': 1, 'title': 'Yearbook',"
            + " 'description': 'Order now', 'url': 'https://pay.example/yearbook'},"
            + "{'type': 'MEDIA_ENTRY', 'group': 'media', 'key': '5', 'time': '2026-12-24 00:00:00 +0000', 'mediaSourceID': 1, 'url': '{server}/files/tulips.png',"
            + " 'combinedDescription': 'Tulips', 'link': 'https://photos.example/5'},"
            + "{'type': 'MEDIA_ENTRY', 'group': 'media', 'key': '6', 'time': '2026-12-23 00:00:00 +0000', 'mediaSourceID': 1, 'url': 'https://photos.example/gone.png',"
            + " 'combinedDescription': 'Gone'},"
            + "{'type': 'CALENDAR_EVENT', 'group': 'calendar', 'key': 'evt-7', 'time': '2026-12-22 00:00:00 +0000', 'calendarID': 1, 'summary': 'Concert',"
            + " 'start': '2026-12-17T18:00:00-08:00', 'end': '2026-12-17T19:00:00-08:00', 'eventInstanceID': 'evt-7'},"
            + "{'type': 'INBOX_MESSAGE', 'group': 'messages', 'key': '8', 'time': '2026-12-21 00:00:00 +0000', 'organizationID': 1, 'messageID': 8, 'subject': 'Hello'},"
            + "{'type': 'CAFETERIA_MENU_DAY', 'group': 'menus', 'key': '9', 'time': '2026-12-20 00:00:00 +0000', 'organizationID': 1, 'cafeteriaMenuID': 9,"
            + " 'menuID': 9, 'date': '2026-12-14', 'name': 'Lunch', 'menuUrl': 'https://menus.example/9'},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '10', 'time': '2026-12-19 00:00:00 +0000', 'organizationID': 1,"
            + " 'alertType': 'AssignmentGraded', 'isAssignment': true, 'studentPersonID': 12, 'studentAccountID': 34, 'sectionID': 'BIO',"
            + " 'teacherContactEmail': 'teacher@school.example'},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '11', 'time': '2026-12-18 00:00:00 +0000', 'organizationID': 1,"
            + " 'alertType': 'MissingAssignment', 'isAssignment': true, 'teacherContactEmail': 'not an address'},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '12', 'time': '2026-12-17 00:00:00 +0000', 'organizationID': 1,"
            + " 'alertType': 'ClassGradeDropped', 'studentAccountID': 34},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '13', 'time': '2026-12-16 00:00:00 +0000', 'organizationID': 1,"
            + " 'alertType': 'CafeteriaBalance', 'studentPersonID': 12, 'title': 'Lunch money'},"
            + "{'type': 'ACADEMIC_ALERT', 'group': 'alerts', 'key': '14', 'time': '2026-12-15 00:00:00 +0000', 'organizationID': 2,"
            + " 'alertType': 'CafeteriaBalance', 'studentPersonID': 12, 'title': 'Lunch money'}]}";

    private CommunityStream stream;

    @After
    public void tearDown() throws Exception {
        Fixtures.tearDown();
    }

    private CommunityStream open() throws Exception {
        Fixtures.startServer(json(ITEMS), new File("stubs/sample"));
        stream = Fixtures.openStream().get();
        return (stream);
    }

    /** Taps a view of a card and returns the intent that it started. */
    private Intent tap(String item, int view) {
        View card = Fixtures.card(stream, item);
        (view == 0 ? card.findViewById(R.id.card_header) : card.findViewById(view)).performClick();
        // Returns null when the tap started no activity.
        return (shadowOf(stream).getNextStartedActivity());
    }

    private static String target(Intent intent) {
        return (intent.getComponent().getClassName());
    }

    @Test
    public void cardTapsOpenTheDetailOfEachType() throws Exception {
        open();
        Intent article = tap("news - 1", R.id.stream_post_title);
        assertEquals(ArticleViewPager.class.getName(), target(article));
        assertEquals(2, article.getIntExtra("mashID", 0));
        assertEquals(77, article.getIntExtra("entryID", 0));
        // topStories holds only the entry that was tapped.
        assertEquals(List.of(77), article.getIntegerArrayListExtra("topStories"));
        assertEquals("Salem Lutheran", article.getStringExtra("title"));

        Intent flyer = tap("flyers - 2", R.id.stream_post_image);
        assertEquals(FlyerDetail.class.getName(), target(flyer));
        assertEquals("https://f.example/a.pdf", flyer.getStringExtra("pdfUrl"));
        assertEquals("https://f.example/register", flyer.getStringExtra("registrationUrl"));
        assertEquals("https://f.example/site.pdf", flyer.getStringExtra("websiteUrl"));

        Intent market = tap("marketplace - 4", R.id.description);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The marketplace URL travels as the redirect query parameter of the viewed URI, not as
        // the URI itself.
        assertEquals("https://pay.example/yearbook", market.getData().getQueryParameter("redirect"));

        Intent event = tap("calendar - evt-7", R.id.stream_calendar_detail_view);
        assertEquals(CalendarEventDetail.class.getName(), target(event));
        assertEquals("evt-7", event.getStringExtra("eventID"));
        // The calendar card shows the day number, the date, and a time range that uses thin spaces
        // around an en dash and a narrow no-break space before PM.
        assertTrue(Fixtures.texts(Fixtures.card(stream, "calendar - evt-7"))
                .containsAll(List.of("17", "Dec 17, 2026", "6:00\u2009\u2013\u20097:00\u202fPM")));

        Fixtures.card(stream, "messages - 8").findViewById(R.id.stream_message_subject).performClick();
        // The message screen is started for result with RESULT_INBOX_MESSAGE, so a deletion can be
        // reported back, as StreamMediaTest checks.
        ShadowActivity.IntentForResult message = shadowOf(stream).getNextStartedActivityForResult();
        assertEquals(MessageViewPager.class.getName(), target(message.intent));
        assertEquals(8, message.intent.getIntExtra("id", 0));
        assertEquals(CommunityStream.RESULT_INBOX_MESSAGE, message.requestCode);

        // The menu button opens menuUrl in CustomLink, titled with the menu's name.
        Intent menu = tap("menus - 9", R.id.stream_menu_button);
        assertEquals(CustomLink.class.getName(), target(menu));
        assertEquals("https://menus.example/9", menu.getStringExtra("url"));
        assertEquals("Lunch", menu.getStringExtra("title"));
    }

    @Test
    public void alertTapsGoToTheAlertsTheAssignmentTheClassOrTheCafeteria() throws Exception {
        open();
        // Account 12's cafeteria data is keyed by organization ID: organization 1 maps to a plain
        // URL, and organization 2 maps to an object with a package and a url. The quotes are
        // swapped to double quotes so that the stored text is valid JSON.
        PLApplication.getData().getWritableDatabase().execSQL("INSERT INTO account (id, cafeteria) VALUES (?, ?)",
                new Object[]{12, "{'1': 'https://lunch.example/pay', '2': {'package': 'com.example.lunch', 'url': 'https://lunch.example/app'}}"
                        .replace('\'', '"')});

        // A graded assignment alert opens AlertList, carrying its section and organization.
        Intent graded = tap("alerts - 10", R.id.stream_alert_body);
        assertEquals(AlertList.class.getName(), target(graded));
        assertEquals(34, graded.getIntExtra("studentPersonID", 0));
        assertEquals("BIO", graded.getStringExtra("sectionID"));
        assertEquals(1, graded.getIntExtra("organizationID", 0));

        // A missing assignment opens AccountAssignment, with the whole alert passed as a JSON
        // string.
        Intent assignment = tap("alerts - 11", R.id.stream_alert_title);
        assertEquals(AccountAssignment.class.getName(), target(assignment));
        assertEquals("MissingAssignment", new JSONObject(assignment.getStringExtra("assignment")).getString("alertType"));

        // A dropped class grade opens AccountClass, marked as coming from an alert and carrying
        // the account ID.
        Intent grade = tap("alerts - 12", R.id.stream_alert_chevron);
        assertEquals(AccountClass.class.getName(), target(grade));
        assertTrue(grade.getBooleanExtra("fromAlert", false));
        assertEquals(34, grade.getIntExtra("accountID", 0));

        // The organization 1 cafeteria alert finds a plain URL and opens it in CustomLink, titled
        // with the alert title.
        Intent url = tap("alerts - 13", R.id.stream_alert_subtitle);
        assertEquals(CustomLink.class.getName(), target(url));
        assertEquals("https://lunch.example/pay", url.getStringExtra("url"));
        assertEquals("Lunch money", url.getStringExtra("title"));

        // The organization 2 cafeteria alert finds an app entry and views its url.
        Intent app = tap("alerts - 14", R.id.stream_alert_body);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://lunch.example/app", app.getDataString());
    }

    @Test
    public void orgStatusOpensTheDirectoryOrTheOneStoredOrganization() throws Exception {
        open();
        // The organizations from the response have to be stored before a status tap can look one
        // of them up.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (PLApplication.getData().getDao(Organization.class).countOf() == 2);
            }
        });
        // A status that covers two organizations opens Directory, with its directoryID as extraID.
        Intent several = tap("status - all", R.id.stream_org_status_more);
        assertEquals(Directory.class.getName(), target(several));
        assertEquals(8, several.getIntExtra("extraID", 0));

        // A status that covers one organization opens that stored Organization's info screen,
        // along with its directory ID.
        Intent one = tap("status - one", R.id.stream_org_status_rect);
        assertEquals(OrganizationInfo.class.getName(), target(one));
        assertEquals("Salem Lutheran School", ((Organization) one.getSerializableExtra("org")).getName());
        assertEquals(9, one.getIntExtra("directoryID", 0));
        // A status with no organizations starts nothing when tapped.
        assertNull(tap("status - no", R.id.stream_org_status_rect));
    }

    @Test
    public void actionButtonsShareEmailTheTeacherAndAddToTheCalendar() throws Exception {
        open();
        // Each pair gives an item and its expected share text. News shares its title and link on
        // two lines, a flyer shares its PDF, marketplace shares its URL, and media shares its
        // link.
        String[][] shares = {{"news - 1", "Game night\nhttps://news.example/77"}, {"flyers - 2", "https://f.example/a.pdf"},
                {"marketplace - 4", "https://pay.example/yearbook"}, {"media - 5", "https://photos.example/5"}};
        for (String[] share : shares) {
            Intent chooser = tap(share[0], R.id.social_share_button);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(share[1], send.getStringExtra(Intent.EXTRA_TEXT));
        }

        // The email button sends to the alert's teacher contact through a mailto URI.
        Intent email = tap("alerts - 10", R.id.stream_alert_action_button);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("teacher@school.example", email.getData().getSchemeSpecificPart());
        // Alert 11's teacher contact is not a valid email address, so its toolbar is hidden and
        // tapping the button starts nothing.
        assertEquals(View.GONE, Fixtures.card(stream, "alerts - 11").findViewById(R.id.stream_toolbar).getVisibility());
        assertNull(tap("alerts - 11", R.id.stream_alert_action_button));

        // Adding to the calendar opens a chooser that wraps an ACTION_INSERT titled with the event
        // summary.
        Intent add = tap("calendar - evt-7", R.id.stream_calendar_add_button);
        Intent insert = add.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Concert", insert.getStringExtra("title"));
    }

    @Test
    public void theFlyerLinkOpensPdfsInTheViewerAndOtherLinksInTheBrowser() throws Exception {
        open();
        // Flyer 2's link ends in .pdf, so it opens in PDFViewer.
        Intent website = tap("flyers - 2", R.id.stream_flyer_link);
        assertEquals(PDFViewer.class.getName(), target(website));
        assertEquals("https://f.example/site.pdf", website.getStringExtra("url"));

        // Flyer 3 has no link, so the registration URL opens in the browser instead.
        Intent registration = tap("flyers - 3", R.id.stream_flyer_link);
        assertEquals(Intent.ACTION_VIEW, registration.getAction());
        assertEquals("https://f.example/register", registration.getDataString());
    }

    @Test
    public void imageTapsOpenTheVideoOrTheCachedImageElseItsAddress() throws Exception {
        open();
        // The video URI is built from the entry's eID.
        assertEquals("vnd.youtube:abc", tap("news - 1", R.id.stream_play_video).getDataString());

        // The image is opened through the provider only once it is cached, so the test waits until
        // the cache file exists.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = Fixtures.servers().get(0).getUrl() + "/files/tulips.png";
                return (PLUtil.getCachedFile(url).exists());
            }
        });
        Intent cached = tap("media - 5", R.id.stream_post_image);
        assertEquals("content", cached.getData().getScheme());
        assertEquals("com.melnofen.mosaic.salemlutherancom.provider", cached.getData().getAuthority());
        assertEquals("image/*", cached.getType());

        // Media 6 points off the fixture server and is never cached, so the tap falls back to
        // viewing its URL.
        Intent remote = tap("media - 6", R.id.stream_post_image);
        assertEquals("https://photos.example/gone.png", remote.getDataString());
    }

    @Test
    public void settingsOpensTheSourceSelectionForTheStream() throws Exception {
        open();
        // The settings item is selected directly on the activity.
        stream.onOptionsItemSelected(shadowOf(stream).getOptionsMenu().findItem(R.id.ab_settings));
        Intent settings = shadowOf(stream).getNextStartedActivity();
        assertEquals(SourceSelection.class.getName(), target(settings));
        // The source selection screen is given these eight source types in this order, the title,
        // and the forStream flag.
        assertEquals(List.of("NEWS", "SPORTS", "CALENDAR", "MEDIA", "NOTIFICATIONS", "FLYERS", "MARKETPLACE", "MENUS"),
                settings.getStringArrayListExtra("types"));
        assertEquals("Follow Schools", settings.getStringExtra("title"));
        assertTrue(settings.getBooleanExtra("forStream", false));
    }
}
