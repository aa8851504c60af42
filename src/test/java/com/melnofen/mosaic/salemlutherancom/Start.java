/*
 * A single JUnit test that opens one activity against a StandInServer built from stubs/sample,
 * points the ServerUrl setting at it, and reports what the screen shows. For CommunityStream it
 * first writes source selections for every sample school through follow(). It then waits a fixed
 * time, optionally scrolls, prints the texts and action bar titles, and draws the window into a
 * PNG. The finally block stops the server even when any of this throws.
 */
package com.melnofen.mosaic.salemlutherancom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start, not a test: opens one screen (-Dscreen=CommunityStream or SetupWizard) against the
 * stand-in server with the sample data of stubs/sample, prints the texts it shows and writes a
 * picture of it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Any value other than "SetupWizard" opens CommunityStream.
        String screen = System.getProperty("screen", "CommunityStream");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample/data.json")), StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(data, new File("stubs/sample"));
        // The URL is stored before the activity is built, so its requests go to this server.
        SettingsManager.putString(Setting.ServerUrl, server.getUrl());
        try {
            Class<? extends Activity> type = screen.equals("SetupWizard") ? SetupWizard.class : CommunityStream.class;
            if (type == CommunityStream.class) {
                // The wizard opens with no prior selections, while the stream is given everything
                // the sample data offers.
                follow(data.getJSONObject("sources"));
            }
            final Activity activity = Robolectric.buildActivity(type).setup().get();
            final long settled = System.currentTimeMillis() + 2000;
            Fixtures.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The condition turns true only after 2000 ms, so this waits at least that
                    // long for whatever the screen loads.
                    return (System.currentTimeMillis() > settled);
                }
            });
            View decor = activity.getWindow().getDecorView();
            if (type == CommunityStream.class) {
                // -Dscroll=PIXELS scrolls the stream down before its texts are printed.
                decor.findViewById(android.R.id.list).scrollBy(0, Integer.getInteger("scroll", 0));
                // Idling lets the rows bind at their new positions before the texts are read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + screen + " shows:");
            for (String text : Fixtures.texts(decor)) {
                // Newlines are flattened so that each text prints on one line.
                System.out.println("  " + text.replace('\n', ' '));
            }
            Menu menu = shadowOf(activity).getOptionsMenu();
            // The null check in the condition covers an activity that has no options menu.
            for (int i = 0; menu != null && i < menu.size(); i++) {
                System.out.println("  [action bar] " + menu.getItem(i).getTitle());
            }
            // The bitmap matches the window's laid-out size, and the native graphics mode makes
            // the draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/" + screen + ".png");
            // try-with-resources closes the file even if compress fails.
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== picture: " + out.getAbsolutePath());
        } finally {
            // The server is stopped in finally, so it does not outlive a failed run.
            server.stop();
        }
    }

    /** Follows every sample school's sources as SetupWizard stores them, and logs in to school 1. */
    private static void follow(JSONObject sources) throws Exception {
        // Each source type collects the ids of every organization's sources whose "type" equals
        // the enum name.
        for (SourceSelection.SourceType type : SourceSelection.SourceType.values()) {
            List<Integer> ids = new ArrayList<>();
            for (Iterator<String> orgIDs = sources.keys(); orgIDs.hasNext(); ) {
                String orgID = orgIDs.next();
                JSONArray orgSources = sources.getJSONArray(orgID);
                for (int i = 0; i < orgSources.length(); i++) {
                    if (orgSources.getJSONObject(i).getString("type").equals(type.name())) {
                        ids.add(orgSources.getJSONObject(i).getInt("id"));
                    }
                }
                // Singleton types store the organization id itself, so "1" adds 1, which matches
                // the marketplace selection the wizard test expects.
                if (SourceSelection.SingletonSourceTypes.contains(type)) {
                    ids.add(Integer.valueOf(orgID));
                }
            }
            // Every type is written, including those with no matching source.
            SettingsManager.putIntegerSet(type.setting, ids);
        }
        // Organization 1 becomes the login organization.
        SettingsManager.putString(Setting.LoginOrganizationID, "1");
    }
}
