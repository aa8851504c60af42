package com.melnofen.mosaic.salemlutherancom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** Shared by the tests and the start: the stand-in server, waiting, and reading a screen. */
final class Fixtures {

    /**
     * These fill during a test, and tearDown empties them.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<StandInServer> servers = new ArrayList<>();
    private static final List<SilentServer> silentServers = new ArrayList<>();

    /** Keeps an activity to destroy after the test; destroying cancels its blocked loads. */
    static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return (controller);
    }

    /**
     * Destroys the test's activities and stops its servers. The async tasks' executors outlive a
     * test, so no task may be left waiting for a main looper that is gone.
     */
    static void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            // A test may already have destroyed its activity itself.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (StandInServer server : servers) {
            server.stop();
        }
        for (SilentServer server : silentServers) {
            server.close();
        }
        // FileProvider keeps its roots for the process, and every test has another cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        opened.clear();
        servers.clear();
        silentServers.clear();
    }

    /** JSON written with single quotes, for short literals. */
    static JSONObject json(String text) {
        try {
            // Every single quote becomes a double quote, so a literal cannot hold an apostrophe
            // inside a string.
            return (new JSONObject(text.replace('\'', '"')));
        } catch (JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Starts the stand-in with the data and points the server setting at it. The user follows the
     * sources that the data's items name (feeds as mash 3), and is logged in to the organization
     * of an alert or a private message.
     */
    static StandInServer startServer(JSONObject data, File files) throws Exception {
        StandInServer server = new StandInServer(data, files);
        servers.add(server);
        // The last server started is the one the app talks to.
        SettingsManager.putString(Setting.ServerUrl, server.getUrl());
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String group = item.optString("group");
            // Each source id an item carries is added to its followed set. Organizations are
            // followed only for the groups in ORGANIZATION_FOLLOWS.
            follow(item, "feedID", Setting.OtherFeedsSelected);
            follow(item, "calendarID", Setting.CalendarsSelected);
            follow(item, "mediaSourceID", Setting.MediaSourcesSelected);
            follow(item, "cafeteriaMenuID", Setting.CafeteriaMenusSelected);
            if (ORGANIZATION_FOLLOWS.containsKey(group)) {
                follow(item, "organizationID", ORGANIZATION_FOLLOWS.get(group));
            }
            // When several items match, the last one's organization becomes the login.
            if (group.equals("alerts") || item.optBoolean("private")) {
                SettingsManager.putString(Setting.LoginOrganizationID, item.optString("organizationID"));
            }
        }
        return (server);
    }

    /**
     * Map.of rejects duplicate keys, and the map cannot be changed.
     */
    private static final Map<String, Setting> ORGANIZATION_FOLLOWS = Map.of("messages", Setting.InboxOrganizationsSelected,
            "flyers", Setting.FlyerOrganizationsSelected, "marketplace", Setting.MarketplaceOrganizationsSelected);

    private static void follow(JSONObject item, String field, Setting setting) {
        if (item.has(field)) {
            // The set is read, extended and written back. An id already present changes nothing.
            Set<Integer> ids = SettingsManager.getIntegerSet(setting);
            ids.add(item.optInt(field));
            SettingsManager.putIntegerSet(setting, ids);
        }
    }

    /** The stand-in servers that this test started, oldest first. */
    static List<StandInServer> servers() {
        return (servers);
    }

    /** Runs the main looper until the condition holds; the app's work runs on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 15 seconds in all. Each pass advances the main looper's clock by 10 ms, then
        // sleeps 10 ms so background threads can deliver results.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after idling, so even a condition that already holds runs the looper once.
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Opens the stream and waits until its first load has been shown. */
    static ActivityController<CommunityStream> openStream() throws Exception {
        ActivityController<CommunityStream> controller = track(Robolectric.buildActivity(CommunityStream.class).setup());
        final CommunityStream stream = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (!isLoading(stream));
            }
        });
        return (controller);
    }

    /** Whether the overlay or the bottom bar shows. */
    static boolean isLoading(CommunityStream stream) {
        ViewFlipper flipper = stream.findViewById(R.id.stream);
        // Child 0 of the flipper is the loading overlay. Past it, a shown bottom bar still counts
        // as loading.
        return (flipper.getDisplayedChild() == 0 || stream.findViewById(R.id.loading_bar).isShown());
    }

    /** The stream's items in list order, as the ids that the adapter derives from their string ids. */
    static List<Long> itemIds(CommunityStream stream) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) stream.findViewById(android.R.id.list)).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Adapter ids are the item id's String.hashCode widened to long, the same way ids()
            // computes them.
            ids.add(adapter.getItemId(i));
        }
        return (ids);
    }

    /** The bound card of the stream item with this id, such as "news - 11". */
    static View card(CommunityStream stream, String streamItemID) {
        RecyclerView list = stream.findViewById(android.R.id.list);
        // The item must be in the list and bound. Otherwise indexOf gives -1 and no holder is
        // found.
        return (list.findViewHolderForAdapterPosition(itemIds(stream).indexOf((long) streamItemID.hashCode())).itemView);
    }

    /** The adapter ids of stream item ids such as "news - 11". */
    static List<Long> ids(String... streamItemIDs) {
        List<Long> ids = new ArrayList<>();
        for (String id : streamItemIDs) {
            ids.add((long) id.hashCode());
        }
        return (ids);
    }

    /**
     * A server that holds the stream page requests and answers none: they hang until close()
     * closes them, which fails them at once. Other requests are closed as they come.
     */
    static final class SilentServer {
        private final ServerSocket socket;
        private final List<Socket> accepted = new ArrayList<>();

        SilentServer() throws IOException {
            // Port 0 takes any free port, and the socket is bound to loopback only.
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread() {
                @Override
                public void run() {
                    try {
                        // The loop ends only when accept throws, after close() shuts the socket.
                        while (true) {
                            Socket connection = socket.accept();
                            // Only the first read, up to 64 bytes, is checked, so the request line
                            // must name the path within it.
                            byte[] start = new byte[64];
                            int length = connection.getInputStream().read(start);
                            // The space after the path matches only the exact path with no query.
                            // A read of -1 counts as empty.
                            if (!new String(start, 0, Math.max(length, 0), StandardCharsets.US_ASCII).contains(Api.STREAM_PATH + " ")) {
                                connection.close();
                                continue;
                            }
                            // Held open and unanswered, so the client waits until close().
                            synchronized (accepted) {
                                accepted.add(connection);
                            }
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            };
            // Registered before the thread starts, so tearDown closes it even when the test fails.
            silentServers.add(this);
            // A daemon thread does not keep the JVM alive after the tests.
            acceptor.setDaemon(true);
            acceptor.start();
            // Points the app at this server, replacing any earlier one.
            SettingsManager.putString(Setting.ServerUrl, "http://127.0.0.1:" + socket.getLocalPort());
        }

        int waiting() {
            synchronized (accepted) {
                return (accepted.size());
            }
        }

        void close() throws IOException {
            synchronized (accepted) {
                for (Socket connection : accepted) {
                    connection.close();
                }
                accepted.clear();
            }
            socket.close();
        }
    }

    /** The texts of the visible text views below a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return (texts);
        }
        // Empty texts are left out, and a parent's text comes before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return (texts);
    }
}
