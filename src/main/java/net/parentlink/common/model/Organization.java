/*
 * Loads organizations with Volley, writes them to the local database and hands every stored
 * organization to the callback registered under a tag. Both the response and error paths go
 * through store, so a failed request still delivers what earlier loads saved, and both go through
 * completed, which removes the tag's callback so it is called at most once. Instances are also
 * ORMLite rows and Serializable, ordered by name and equal by id.
 */
package net.parentlink.common.model;

import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A school or other organization. Organizations sort by name and are equal by id.
 */
@DatabaseTable
public class Organization implements Comparable<Organization>, Serializable {

    public static final String ORGANIZATIONS_PATH = "/organizations";

    public interface OrganizationsLoadedCallback {
        void organizationsLoaded(List<Organization> organizations);
    }

    /**
     * One pending callback per tag; registering again under a tag replaces the earlier one, and
     * the first response for that tag then goes to the newer callback.
     */
    private static final Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String type;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private String addressLine1;
    @DatabaseField
    private String timezone;
    @DatabaseField
    private Double latitude;
    @DatabaseField
    private Double longitude;

    /**
     * ORMLite builds rows through this constructor; other code uses fromJson.
     */
    Organization() {
    }

    public static Organization fromJson(JSONObject json) {
        Organization o = new Organization();
        o.id = json.optInt("id");
        o.name = json.optString("name");
        o.type = json.optString("type");
        o.thumbnail = json.optString("thumbnail");
        o.addressLine1 = json.optString("addressLine1");
        // Missing string fields become empty strings.
        o.timezone = json.optString("timezone");
        // has is checked first so a missing coordinate stays null rather than the NaN optDouble
        // would give; getLocation then returns null.
        o.latitude = json.has("latitude") ? json.optDouble("latitude") : null;
        o.longitude = json.has("longitude") ? json.optDouble("longitude") : null;
        return (o);
    }

    /**
     * Fetches the organizations from the server and stores them, then hands them to the callback
     * registered under the tag, on the UI thread. When the server cannot be reached, the stored
     * organizations are handed on instead.
     */
    public static void loadOrganizationsWithCompletion(final String tag, OrganizationsLoadedCallback callback) {
        callbacks.put(tag, callback);
        PLApplication.getRequestQueue().add(new JsonObjectRequest(NetworkUtil.url(ORGANIZATIONS_PATH), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response without an organizations array stores nothing new but still
                        // hands on the stored organizations.
                        completed(tag, store(response.optJSONArray("organizations")));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PLLog.error("Organization", "Could not load organizations", error);
                        // Nothing is written; the organizations saved by earlier loads are handed
                        // on, which may be an empty list.
                        completed(tag, store(null));
                    }
                }));
    }

    /**
     * Only drops the callback; the request still runs and still stores what the server sends.
     */
    public static void cancelOrgLoadedCallback(String tag) {
        callbacks.remove(tag);
    }

    private static void completed(String tag, List<Organization> organizations) {
        OrganizationsLoadedCallback callback = callbacks.remove(tag);
        if (callback != null) {
            callback.organizationsLoaded(organizations);
        }
    }

    /** Stores the given organizations and returns every stored one. */
    private static List<Organization> store(final JSONArray organizations) {
        List<Organization> stored = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>() {
            @Override
            public List<Organization> databaseTransaction(Data db) throws SQLException {
                Dao<Organization, Integer> dao = db.getDao(Organization.class);
                for (int i = 0; organizations != null && i < organizations.length(); i++) {
                    // createOrUpdate inserts new ids and overwrites existing ones; organizations
                    // the server no longer sends stay stored.
                    dao.createOrUpdate(fromJson(organizations.optJSONObject(i)));
                }
                // All stored rows, not only those just received.
                return (dao.queryForAll());
            }
        });
        // A null result from executeBlock becomes an empty list, so callbacks never get null.
        return (stored == null ? new ArrayList<Organization>() : stored);
    }

    /** The colour of a status: red for closures and emergencies, amber for delays, green for open. */
    public static int colorForStatus(String statusName) {
        // Matching is on lower-case substrings in check order, so "Delayed Opening" is amber
        // because delay is checked before open, and "Closed, Open Tomorrow" is red.
        String name = statusName == null ? "" : statusName.toLowerCase(Locale.US);
        if (name.contains("closed") || name.contains("cancel") || name.contains("emergency")) {
            return (0xFFD32F2F);
        } else if (name.contains("delay") || name.contains("early")) {
            return (0xFFF9A825);
        } else if (name.contains("open")) {
            return (0xFF388E3C);
        }
        // Grey for a null name or one matching none of the words.
        return (0xFF757575);
    }

    public int getId() {
        return (id);
    }

    public String getName() {
        return (name);
    }

    public String getType() {
        return (type);
    }

    public String getThumbnail() {
        return (thumbnail);
    }

    public String getAddressLine1() {
        return (addressLine1);
    }

    public String getTimezone() {
        return (timezone);
    }

    public Location getLocation() {
        // Null unless both coordinates were present.
        if (latitude == null || longitude == null) {
            return (null);
        }
        Location location = new Location("organization");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return (location);
    }

    @Override
    public int compareTo(Organization other) {
        // Case-insensitive name order, so "alpha" sorts before "Beta".
        return (String.CASE_INSENSITIVE_ORDER.compare(name, other.name));
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashCode use only the id, while compareTo uses the name: a sorted set would
        // treat two organizations with the same name as duplicates, and two copies of one id with
        // different names are equal.
        return (other instanceof Organization && ((Organization) other).id == id);
    }

    @Override
    public int hashCode() {
        return (id);
    }
}
