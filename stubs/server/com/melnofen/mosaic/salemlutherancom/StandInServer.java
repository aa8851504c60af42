/*
 * STAND-IN for the app's server, for the tests and the start only: a small HTTP server on
 * 127.0.0.1 (a free port) that serves the endpoints that the app requests from the JSON data it
 * is given, and any other path as a file below a folder. The ad service is not rebuilt: the ads come from the data
 * and the ad events are only recorded.
 */
package com.melnofen.mosaic.salemlutherancom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.parentlink.common.DateUtil;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Organization;
import net.parentlink.common.model.StreamItem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data: "organizations", "sources" (organization id to its sources), "status", "items" (each
 * with type, group, key and time, and the ids of its source and organization), "pageSize" (10
 * when not given), "ads" (placement to its frequency and ads; a placement that is not there is
 * not found). "{server}" in the data stands for the server's own address.
 */
public class StandInServer {

    private static final Pattern SOURCES = Pattern.compile(PLUtil.ORG_SOURCES_PATH.replace("%d", "(\\d+)"));

    private final HttpServer server;
    private final JSONObject data;
    private final File root;
    private final List<JSONObject> adEvents = Collections.synchronizedList(new ArrayList<JSONObject>());

    public StandInServer(JSONObject data, File root) throws IOException {
        this.data = data;
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return ("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The ad events received, oldest first. */
    public List<JSONObject> getAdEvents() {
        synchronized (adEvents) {
            return (new ArrayList<>(adEvents));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher sources = SOURCES.matcher(path);
        if (path.equals(Api.STREAM_PATH)) {
            sendJson(exchange, page(new JSONObject(body(exchange))));
        } else if (path.equals(Api.AD_EVENTS_PATH)) {
            adEvents.add(new JSONObject(body(exchange)));
            sendJson(exchange, new JSONObject());
        } else if (path.equals(Advertisement.ADS_PATH)) {
            String location = query == null ? "" : query.replace("location=", "");
            JSONObject ads = data.optJSONObject("ads") == null ? null : data.optJSONObject("ads").optJSONObject(location);
            if (ads == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                sendJson(exchange, ads);
            }
        } else if (path.equals(Organization.ORGANIZATIONS_PATH)) {
            sendJson(exchange, new JSONObject().put("organizations", array("organizations")));
        } else if (sources.matches()) {
            JSONObject all = data.optJSONObject("sources");
            JSONArray list = all == null ? null : all.optJSONArray(sources.group(1));
            sendJson(exchange, new JSONObject().put("sources", list == null ? new JSONArray() : list));
        } else {
            File file = root == null ? null : new File(root, path);
            if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * The page of the followed items at or before maxTime, newest first, less those at maxTime
     * itself whose key the client sent as a tiebreaker of their group. nextMaxTime is the time of the page's
     * last item; an empty items array ends paging.
     */
    private JSONObject page(JSONObject request) throws JSONException {
        DateTime maxTime = time(request.optString("maxTime"));
        JSONObject tiebreakers = request.optJSONObject("tiebreakers");
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = array("items");
        for (int i = 0; i < all.length(); i++) {
            if (isFollowed(all.getJSONObject(i), request)) {
                items.add(all.getJSONObject(i));
            }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return (time(b.optString("time")).compareTo(time(a.optString("time"))));
            }
        });
        int pageSize = data.optInt("pageSize", 10);
        JSONArray page = new JSONArray();
        Set<Integer> organizationIDs = new HashSet<>();
        String nextMaxTime = "";
        for (JSONObject item : items) {
            DateTime time = time(item.optString("time"));
            boolean tied = maxTime != null && time.isEqual(maxTime) && isTiebreaker(item, tiebreakers);
            if (page.length() < pageSize && (maxTime == null || !time.isAfter(maxTime)) && !tied) {
                page.put(item);
                organizationIDs.add(item.optInt("organizationID"));
                nextMaxTime = item.optString("time");
            }
        }
        JSONArray status = array("status");
        for (int i = 0; i < status.length(); i++) {
            organizationIDs.add(status.getJSONObject(i).optInt("organizationID"));
        }
        JSONArray organizations = new JSONArray();
        JSONArray allOrganizations = array("organizations");
        for (int i = 0; i < allOrganizations.length(); i++) {
            if (organizationIDs.contains(allOrganizations.getJSONObject(i).optInt("id"))) {
                organizations.put(allOrganizations.getJSONObject(i));
            }
        }
        return (new JSONObject().put("nextMaxTime", nextMaxTime).put("status", status).put("items", page)
                .put("organizations", organizations));
    }

    /**
     * The rule of the app's cached query: a followed feed, calendar, media source or menu; a
     * public message of a followed inbox organization; private messages and alerts when logged
     * in; flyers and marketplace items of a followed organization; statuses always.
     */
    private static boolean isFollowed(JSONObject item, JSONObject request) {
        String group = item.optString("group");
        boolean loggedIn = request.has("loginOrganizationID");
        return (names(request, "feedIDs", item, "feedID") || names(request, "calendarIDs", item, "calendarID")
                || names(request, "mediaSourceIDs", item, "mediaSourceID") || names(request, "cafeteriaMenuIDs", item, "cafeteriaMenuID")
                || group.equals("messages") && (item.optBoolean("private") ? loggedIn : names(request, "inboxOrganizationIDs", item, "organizationID"))
                || group.equals("alerts") && loggedIn
                || group.equals("flyers") && names(request, "flyerOrganizationIDs", item, "organizationID")
                || group.equals("marketplace") && names(request, "marketplaceOrganizationIDs", item, "organizationID")
                || group.equals("status"));
    }

    /** Whether the item has the id field and the request's list of that name holds its value. */
    private static boolean names(JSONObject request, String list, JSONObject item, String field) {
        JSONArray ids = request.optJSONArray(list);
        for (int i = 0; ids != null && item.has(field) && i < ids.length(); i++) {
            if (ids.optInt(i) == item.optInt(field)) {
                return (true);
            }
        }
        return (false);
    }

    /** Menu days are tied by menuID and date, other items by their key or its first part. */
    private static boolean isTiebreaker(JSONObject item, JSONObject tiebreakers) {
        JSONArray ids = tiebreakers == null ? null : tiebreakers.optJSONArray(item.optString("group"));
        String key = item.optString("key");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Object id = ids.opt(i);
            if (id instanceof JSONObject) {
                JSONObject menuDay = (JSONObject) id;
                if (menuDay.optInt("menuID") == item.optInt("menuID") && menuDay.optString("date").equals(item.optString("date"))) {
                    return (true);
                }
            } else if (String.valueOf(id).equals(key) || String.valueOf(id).equals(key.split(",")[0])) {
                return (true);
            }
        }
        return (false);
    }

    private static DateTime time(String text) {
        return (DateUtil.parseDateTime(text, StreamItem.TIME_PATTERN, DateTimeZone.UTC));
    }

    private JSONArray array(String name) {
        JSONArray array = data.optJSONArray(name);
        return (array == null ? new JSONArray() : array);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return (out.size() == 0 ? "{}" : out.toString("UTF-8"));
    }

    private void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().replace("{server}", getUrl()).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
