/*
 * Robolectric tests that drive the SetupWizard activity against a local server that Fixtures
 * starts with the SCHOOLS data. Most tests open the wizard through open(), which also recreates it
 * once. They then move it between pages with clicks or segueToList and assert on the flipper page,
 * list rows, map markers, and what ends up in settings and the database. The helpers click and
 * idle the main looper so that posted work has run before any assertion. tearDown restores the
 * static SetupWizard.mapEnabled and calls Fixtures.tearDown, so no state carries from one test
 * into the next.
 */
package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static com.melnofen.mosaic.salemlutherancom.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.BasicInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * names() reads only the child views a RecyclerView has laid out, so a screen this tall lets every
 * school row in these lists be a child.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class SetupWizardTest {

    /**
     * Nine organizations of four types, some far from the others, for the map test. Only
     * organizations 1 and 2 have sources, and organization 1 has exactly one source of each of six
     * types, so each saved id shows which type it was filed under.
     */
    private static final JSONObject SCHOOLS = json("{'organizations': ["
            + "{'id': 1, 'name': 'salem Lutheran', 'type': 'ELEMENTARY', 'latitude': 44.90, 'longitude': -123.00},"
            + "{'id': 2, 'name': 'Oak Hill Middle', 'type': 'MIDDLE', 'latitude': 44.92, 'longitude': -123.00},"
            + "{'id': 3, 'name': 'Center Elementary', 'type': 'ELEMENTARY', 'latitude': 44.93, 'longitude': -123.00},"
            + "{'id': 4, 'name': 'North Elementary', 'type': 'ELEMENTARY', 'latitude': 45.50, 'longitude': -123.00},"
            + "{'id': 5, 'name': 'Zero Elementary', 'type': 'ELEMENTARY', 'latitude': 0, 'longitude': 0},"
            + "{'id': 6, 'name': 'Ridge Middle', 'type': 'MIDDLE', 'latitude': 44.95, 'longitude': -123.00},"
            + "{'id': 7, 'name': 'Far Middle', 'type': 'MIDDLE', 'latitude': 46.00, 'longitude': -123.00},"
            + "{'id': 8, 'name': 'Crusaders High', 'type': 'HIGH', 'latitude': 44.91, 'longitude': -123.00},"
            + "{'id': 9, 'name': 'Valley District', 'type': 'DISTRICT', 'latitude': 44.90, 'longitude': -123.00}],"
            + "'sources': {'1': [{'type': 'NEWS', 'id': 101}, {'type': 'SPORTS', 'id': 102}, {'type': 'CALENDAR', 'id': 111},"
            + " {'type': 'CAFETERIA', 'id': 141}, {'type': 'MEDIA', 'id': 121}, {'type': 'MENUS', 'id': 131}],"
            + " '2': [{'type': 'NEWS', 'id': 201}]}}");

    @After
    public void tearDown() throws Exception {
        // mapEnabled is static and outlives any activity, so it is set back after every test.
        SetupWizard.mapEnabled = true;
        Fixtures.tearDown();
    }

    /** Opens the wizard and waits for its pages, then again after a rotation, which makes it anew. */
    private static SetupWizard open() throws Exception {
        // A null second argument is passed here, unlike the stream tests, which hand Fixtures a
        // directory.
        Fixtures.startServer(SCHOOLS, null);
        final ActivityController<SetupWizard> controller = Fixtures.track(Robolectric.buildActivity(SetupWizard.class).setup());
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list view exists only once the wizard has inflated its pages, so this check
                // is how open() knows the wizard is ready.
                return (controller.get().findViewById(R.id.setup_list) != null);
            }
        };
        waitFor(shown);
        // The activity is recreated here, so controller.get() below returns the new instance and
        // the waiting must be done again.
        controller.recreate();
        waitFor(shown);
        return (controller.get());
    }

    private static int page(SetupWizard wizard) {
        // The page indices seen in these tests are 0 while a search is typed, 1 for a search
        // message, 2 for search results, 3 for the map and 4 for the list.
        return (((ViewFlipper) wizard.findViewById(R.id.setup_map_list_flipper)).getDisplayedChild());
    }

    private static List<String> names(SetupWizard wizard, int list) {
        List<String> names = new ArrayList<>();
        RecyclerView view = wizard.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) view.getChildAt(i);
            // A checked row gets a " *" suffix, so one string checks both the name and the
            // selection, as in "salem Lutheran *".
            names.add(row.getText() + (row.isChecked() ? " *" : ""));
        }
        return (names);
    }

    private static void click(SetupWizard wizard, int view) {
        wizard.findViewById(view).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLoadingOverlayThenTheWelcomePage() throws Exception {
        Fixtures.startServer(SCHOOLS, null);
        // Only create() runs here, so the overlay can be checked before start and resume let the
        // loading finish.
        ActivityController<SetupWizard> controller = Fixtures.track(Robolectric.buildActivity(SetupWizard.class).create());
        final SetupWizard wizard = controller.get();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.pager).getVisibility());
        controller.start().resume().visible();

        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // frag_text appears only once the welcome page has been shown, which is also when
                // the overlay goes away.
                return (wizard.findViewById(R.id.frag_text) != null);
            }
        });
        assertEquals(View.GONE, wizard.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals("1 of 3", ((TextView) wizard.findViewById(R.id.vpi)).getText().toString());
        List<String> page = Fixtures.texts(wizard.findViewById(R.id.pager));
        assertTrue(page.contains("To get started, choose the schools you want to follow."));
        assertTrue(page.contains("Choose from a list"));
        // The wizard dims whatever lies behind its window to 0.75.
        assertEquals(0.75f, wizard.getWindow().getAttributes().dimAmount, 0.001f);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.find_by_my_location).getVisibility());
        click(wizard, R.id.close);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withoutALocationProviderTheMapIsNotOffered() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled before the wizard opens, and that alone hides the location
        // button.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        assertEquals(View.GONE, open().findViewById(R.id.find_by_my_location).getVisibility());
    }

    @Test
    public void theListOffersTheOtherSchoolsByNameAndATapSelectsAndLoadsSources() throws Exception {
        // The login organization is set to 9, and 9 is the one organization left out of the eight
        // rows asserted below.
        SettingsManager.putString(Setting.LoginOrganizationID, "9");
        final SetupWizard wizard = open();
        wizard.segueToList(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, page(wizard));
        assertEquals("2 of 3", ((TextView) wizard.findViewById(R.id.vpi)).getText().toString());
        // The expected order ignores case: "salem Lutheran" sorts between "Ridge Middle" and "Zero
        // Elementary".
        assertEquals(List.of("Center Elementary", "Crusaders High", "Far Middle", "North Elementary", "Oak Hill Middle",
                "Ridge Middle", "salem Lutheran", "Zero Elementary"), names(wizard, R.id.setup_list));
        Button next = wizard.findViewById(R.id.next);
        assertEquals(View.VISIBLE, next.getVisibility());

        RecyclerView list = wizard.findViewById(R.id.setup_list);
        // Row 6 of that sorted list is organization 1 (Center 0, Crusaders 1, Far 2, North 3, Oak
        // 4, Ridge 5, salem 6).
        list.getChildAt(6).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sources load in the background after the tap, and the one calendar of
                // organization 1 appearing marks the load as done.
                return (DatabaseUtil.getCalendars(true, Set.of(1), true).size() == 1);
            }
        });
        // News id 101 lands in mash 1 and sports id 102 in mash 2.
        assertEquals(List.of(101), ids(DatabaseUtil.getFeedsInMash(1, Set.of(1))));
        assertEquals(List.of(102), ids(DatabaseUtil.getFeedsInMash(2, Set.of(1))));
        assertEquals(List.of(111), ids(DatabaseUtil.getCalendars(true, Set.of(1), false)));
        assertTrue(names(wizard, R.id.setup_list).contains("salem Lutheran *"));
        assertTrue(next.isEnabled());
        // A second tap on the same row unchecks it, and with no school chosen the next button is
        // disabled again.
        list.getChildAt(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names(wizard, R.id.setup_list).contains("salem Lutheran"));
        assertFalse(next.isEnabled());
    }

    private static List<Integer> ids(List<? extends BasicInfo> sources) {
        // The ids keep the order the database call returned them in.
        List<Integer> ids = new ArrayList<>();
        for (BasicInfo source : sources) {
            ids.add(source.getId());
        }
        return (ids);
    }

    @Test
    public void searchWaitsForTypingThenMatchesNamesAndClosesBackToTheList() throws Exception {
        final SetupWizard wizard = open();
        wizard.segueToList(null);
        click(wizard, R.id.search_button);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.dialog_search_bar).getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ab_previous).getVisibility());
        final EditText field = wizard.findViewById(R.id.pl__searchbar_textview);
        final TextView empty = wizard.findViewById(android.R.id.empty);
        // Each row holds the typed text and the message expected for it, or null when result rows
        // are expected instead. One character gives the length message, "OAK" matches in spite of
        // its case, and "zz" matches nothing.
        String[][] searches = {{"o", "Please enter at least 2 characters"}, {"OAK", null}, {"zz", "No results"}};
        for (final String[] search : searches) {
            field.setText(search[0]);
            // Right after typing, page 0 shows, because the search runs only after a pause.
            assertEquals(0, page(wizard));
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends on page 2 for results, or on page 1 when a message is
                    // expected.
                    return (page(wizard) == (search[1] == null ? 2 : 1));
                }
            });
            if (search[1] != null) {
                assertEquals(search[1], empty.getText().toString());
            }
        }
        // Spaces around the text and lower case still match exactly one school.
        field.setText("  hill ");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (page(wizard) == 2);
            }
        });
        assertEquals(List.of("Oak Hill Middle"), names(wizard, R.id.results_list));

        // Clearing the search returns to the list page (4) and hides the search bar.
        click(wizard, R.id.pl__searchbar_clear_btn);
        assertEquals(4, page(wizard));
        assertEquals(View.GONE, wizard.findViewById(R.id.dialog_search_bar).getVisibility());
        click(wizard, R.id.search_button);
        // The logo button closes a search that was opened again, and the title comes back in place
        // of the bar.
        click(wizard, R.id.dialog_logo_button);
        assertEquals(View.GONE, wizard.findViewById(R.id.dialog_search_bar).getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.dialog_action_bar_title).getVisibility());
    }

    @Test
    public void theMapShowsTheTwoNearestSchoolsOfEachTypeAroundTheFix() throws Exception {
        final SetupWizard wizard = open();
        // The location button flips straight to the map page (3).
        click(wizard, R.id.find_by_my_location);
        assertEquals(3, page(wizard));
        assertEquals("Location", ((TextView) wizard.findViewById(R.id.dialog_action_bar_title)).getText().toString());
        LocationManager locations = (LocationManager) wizard.getSystemService(Context.LOCATION_SERVICE);
        // The fix uses the wizard's own provider name so that the simulated location reaches it.
        Location fix = new Location(SetupWizard.locationProvider);
        fix.setLatitude(44.90);
        fix.setLongitude(-123.00);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // From 44.90 at most two schools of each type are kept. Elementary gives salem (0.00) and
        // Center (0.03), leaving out North (0.60) and Zero. Middle gives Oak Hill (0.02) and Ridge
        // (0.05), leaving out Far (1.10). High gives only Crusaders. The district does not appear.
        assertEquals(List.of("Center Elementary", "Crusaders High", "Oak Hill Middle", "Ridge Middle", "salem Lutheran"),
                names(wizard, R.id.closest_schools_list));
        // The second fragment holds the map fragment as a child.
        Fragment select = wizard.getSupportFragmentManager().getFragments().get(1);
        GoogleMap map = ((SupportMapFragment) select.getChildFragmentManager().findFragmentById(R.id.setup_map)).getMap();
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.markers) {
            // Each marker becomes its title followed by whether it uses the elementary icon, so
            // only the two elementary schools read true.
            markers.add(marker.options.title + " " + (marker.options.icon.resourceId == R.drawable.ic_locmark_elementary));
        }
        assertEquals(List.of("Center Elementary true", "Crusaders High false", "Oak Hill Middle false", "Ridge Middle false",
                "salem Lutheran true"), markers);
        LatLngBounds bounds = map.cameraUpdate.bounds;
        // All markers lie between latitudes 44.90 and 44.95 on one longitude. The strict
        // comparisons show that the bounds reach past the extreme points and have a nonzero width.
        assertTrue(bounds.southwest.latitude < 44.90 && bounds.northeast.latitude > 44.95);
        assertTrue(bounds.southwest.longitude < -123.00 && bounds.northeast.longitude > -123.00);

        // The switch flips back to the list (4), and its label then offers the map.
        click(wizard, R.id.map_list_switch);
        assertEquals(4, page(wizard));
        assertEquals("Map", ((Button) wizard.findViewById(R.id.map_list_switch)).getText().toString());
    }

    @Test
    public void nextWaitsForTheSourcesThenSavesThemPerTypeAndFinishes() throws Exception {
        // A news id chosen beforehand shows that saving adds to the existing selection instead of
        // replacing it: 999 stays beside 101.
        SettingsManager.putIntegerSet(Setting.NewsFeedsSelected, Set.of(999));
        final List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // The receivers are registered before the wizard opens, so they catch the broadcasts the
        // save sends.
        PLUtil.registerReceiver(receiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(receiver, "BROADCAST_INBOX_CHANGED");
        final SetupWizard wizard = open();
        wizard.segueToList(null);
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) wizard.findViewById(R.id.setup_list)).getChildAt(6).performClick();
        wizard.findViewById(R.id.next).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The next button is hidden once the last page, "3 of 3", is reached.
                return (wizard.findViewById(R.id.next).getVisibility() == View.GONE);
            }
        });
        assertEquals("3 of 3", ((TextView) wizard.findViewById(R.id.vpi)).getText().toString());
        assertEquals("Finish", ((Button) wizard.findViewById(R.id.close)).getText().toString());
        assertEquals(Set.of(999, 101), SourceSelection.SourceType.NEWS.getSelectedIDs());
        assertEquals(Set.of(102), SourceSelection.SourceType.SPORTS.getSelectedIDs());
        assertEquals(Set.of(141), SourceSelection.SourceType.CAFETERIA.getSelectedIDs());
        // Menus id 131 is stored under the cafeteria menus setting, and cafeteria id 141 under the
        // cafeteria source type.
        assertEquals(Set.of(131), SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
        assertEquals(Set.of(1), PLUtil.getInboxOrganizationIDs());
        // Marketplace has no source in the data, and the selection holds the organization id 1
        // itself.
        assertEquals(Set.of(1), SourceSelection.SourceType.MARKETPLACE.getSelectedIDs());
        // containsAll is used because other broadcasts may arrive as well.
        assertTrue(broadcasts.containsAll(List.of("BROADCAST_NEWS_CHANGED", "BROADCAST_INBOX_CHANGED")));
        click(wizard, R.id.close);
        assertTrue(wizard.isFinishing());
    }
}
