/*
 * Builds stream items from one entry of a server page or from an ad. It stores and deletes them
 * through ORMLite inside DatabaseUtil blocks, and turns an item's detail into typed objects when
 * asked. fromJson keeps the entry both parsed and as text, but only the text column is stored, so
 * an item read back from the database parses it again in getDetail. The organization comes from
 * the page while parsing, or is later looked up by id and cached. Ads keep their Advertisement
 * only in memory, and CreateOrUpdateTask drops them, so they never reach the table.
 */
package net.parentlink.common.model;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One card of the stream. An item is the server's entry as it came: its type, group, key (parts
 * separated by commas), time and the source columns that the cached query filters on. The id is
 * "group - key". Items sort newest first.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Comparable<StreamItem> {

    /**
     * The trailing Z reads a numeric offset such as +0000; fromJson also passes UTC as the zone.
     */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss Z";

    public enum Type {
        FEED_ENTRY, FLYER, MARKETPLACE, MEDIA_ENTRY, ACADEMIC_ALERT, CALENDAR_EVENT, ORG_STATUS,
        INBOX_MESSAGE, ADVERTISEMENT, CAFETERIA_MENU_DAY
    }

    /**
     * Primary key, so createOrUpdate with the same group and key overwrites the stored row instead
     * of adding one.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private Type type;
    @DatabaseField
    private String key;
    @DatabaseField(columnName = "group")
    private String group;
    @DatabaseField(columnName = "private")
    private boolean isPrivate;
    @DatabaseField
    private long time;
    /**
     * The whole entry as JSON text, the only copy of the entry's own fields that the table keeps.
     */
    @DatabaseField
    private String detail;
    @DatabaseField
    private Integer organizationID;
    @DatabaseField
    private Integer feedID;
    @DatabaseField
    private Integer calendarID;
    @DatabaseField
    private Integer mediaSourceID;
    @DatabaseField
    private Integer cafeteriaMenuID;

    /**
     * These three are not columns and are null on an item loaded from the table; getOrganization
     * can refill organization, but ad stays null.
     */
    private JSONObject detailJson;
    private Organization organization;
    private Advertisement ad;

    /**
     * Reads one entry of a stream page. The page's "organizations" give the item's organization.
     * Entries of the "status" group are org statuses; any other entry needs a known "type", or
     * null is returned.
     */
    public static StreamItem fromJson(JSONObject entry, JSONObject stream) {
        StreamItem item = new StreamItem();
        // A missing group reads as "", which gives an id such as " - 11".
        item.group = entry.optString("group");
        // In the "status" group, the group alone sets the type, and any "type" field is ignored.
        if ("status".equals(item.group)) {
            item.type = Type.ORG_STATUS;
        } else {
            try {
                // valueOf needs the exact, case-sensitive constant name; a missing type reads as
                // "", which also throws, so the entry is skipped.
                item.type = Type.valueOf(entry.optString("type"));
            } catch (IllegalArgumentException e) {
                return (null);
            }
        }
        item.key = entry.optString("key");
        item.id = item.group + " - " + item.key;
        DateTime time = DateUtil.parseDateTime(entry.optString("time"), TIME_PATTERN, DateTimeZone.UTC);
        // An unreadable time becomes 0, which sorts such an item after every dated item.
        item.time = time == null ? 0 : time.getMillis();
        item.isPrivate = entry.optBoolean("private");
        item.organizationID = optInteger(entry, "organizationID");
        item.feedID = optInteger(entry, "feedID");
        item.calendarID = optInteger(entry, "calendarID");
        item.mediaSourceID = optInteger(entry, "mediaSourceID");
        item.cafeteriaMenuID = optInteger(entry, "cafeteriaMenuID");
        // The parsed entry spares a reparse now, and the text is what gets stored.
        item.detailJson = entry;
        item.detail = entry.toString();
        JSONArray organizations = stream.optJSONArray("organizations");
        // The loop runs only when the entry names an organization; if several entries share the
        // id, the last one wins, and with no match the field stays null.
        for (int i = 0; organizations != null && item.organizationID != null && i < organizations.length(); i++) {
            JSONObject organization = organizations.optJSONObject(i);
            if (organization != null && organization.optInt("id") == item.organizationID) {
                item.organization = Organization.fromJson(organization);
            }
        }
        return (item);
    }

    private static Integer optInteger(JSONObject json, String name) {
        // A field that is present but not a number, or JSON null, gives 0 rather than null.
        return (json.has(name) ? json.optInt(name) : null);
    }

    public static StreamItem forAd(Advertisement ad, DateTime time) {
        StreamItem item = new StreamItem();
        item.type = Type.ADVERTISEMENT;
        item.group = "ads";
        // For ad 7 at 1000 ms the key is "7,1000" and the id "ads - 7,1000"; getKeyAsInteger(0)
        // gives 7.
        item.key = ad.getId() + "," + time.getMillis();
        item.id = item.group + " - " + item.key;
        item.time = time.getMillis();
        item.ad = ad;
        // An empty object means getDetail never tries to parse the null detail text.
        item.detailJson = new JSONObject();
        return (item);
    }

    public static void deleteAllItems() {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                // Removes every row, not only those of the current page.
                return (TableUtils.clearTable(db.getConnectionSource(), StreamItem.class));
            }
        });
    }

    public static void deleteItems(final List<String> ids) {
        // With nothing to delete, no database block is opened.
        if (ids.isEmpty()) {
            return;
        }
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                return (db.getStreamItems().deleteIds(ids));
            }
        });
    }

    /**
     * Creates or updates the items of a page, and the organizations that the page names. Ads are
     * never stored, and the list is copied first, so the caller may go on changing its own.
     */
    public static class CreateOrUpdateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in the constructor on the caller's thread, so later changes to the caller's list
         * don't reach the background work.
         */
        private final List<StreamItem> items = new ArrayList<>();
        private final JSONArray organizations;

        public CreateOrUpdateTask(List<StreamItem> items, JSONObject stream) {
            for (StreamItem item : items) {
                if (!item.isAd()) {
                    this.items.add(item);
                }
            }
            organizations = stream.optJSONArray("organizations");
        }

        @Override
        protected Void doInBackground(Void... params) {
            return (DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Void>() {
                @Override
                public Void databaseTransaction(Data db) throws SQLException {
                    Dao<Organization, Integer> organizationDao = db.getDao(Organization.class);
                    // Organizations are written before items, so getOrganization on a stored item
                    // can find its organization by id.
                    for (int i = 0; organizations != null && i < organizations.length(); i++) {
                        organizationDao.createOrUpdate(Organization.fromJson(organizations.optJSONObject(i)));
                    }
                    Dao<StreamItem, String> dao = db.getStreamItems();
                    for (StreamItem item : items) {
                        // Cancelling just ends the loop; the block still returns normally, and
                        // items already written are not undone here.
                        if (isCancelled()) {
                            break;
                        }
                        dao.createOrUpdate(item);
                    }
                    return (null);
                }
            }));
        }
    }

    @Override
    public int compareTo(StreamItem other) {
        // The arguments are swapped to sort newest first: this at 2000 and other at 1000 gives
        // compare(1000, 2000) = -1, so this comes first.
        return (Long.compare(other.time, time));
    }

    public Type getType() {
        return (type);
    }

    public JSONObject getDetail() {
        // Parsed once and cached; a null or unparsable detail becomes an empty object rather than
        // an exception.
        if (detailJson == null) {
            try {
                detailJson = new JSONObject(detail);
            } catch (JSONException | NullPointerException e) {
                detailJson = new JSONObject();
            }
        }
        return (detailJson);
    }

    public String getKey() {
        return (key);
    }

    public Integer getKeyAsInteger() {
        return (getKeyAsInteger(0));
    }

    /** The index-th part of the key as an integer, or null. */
    public Integer getKeyAsInteger(int index) {
        // Key "7, 12" splits into "7" and " 12"; index 1 trims to 12, an index past the end gives
        // null, and a part that isn't an int gives null.
        String[] parts = key == null ? new String[0] : key.split(",");
        try {
            return (index < parts.length ? Integer.valueOf(parts[index].trim()) : null);
        } catch (NumberFormatException e) {
            return (null);
        }
    }

    public String getGroup() {
        return (group);
    }

    public String getId() {
        return (id);
    }

    public DateTime getTime() {
        // Built from the stored milliseconds in the default zone, so an unreadable time shows as
        // the epoch.
        return (new DateTime(time));
    }

    public Organization getOrganization() {
        if (organization == null && organizationID != null) {
            // Cached once found; if the lookup returns null, the next call queries again.
            organization = DatabaseUtil.queryForId(Organization.class, organizationID);
        }
        return (organization);
    }

    public Advertisement getAd() {
        return (ad);
    }

    public Article getFeedEntry() {
        // Each call builds a new object from the detail, and any other type gives null.
        return (type == Type.FEED_ENTRY ? new Article(getDetail()) : null);
    }

    public CalendarEvent getCalendarEvent() {
        return (type == Type.CALENDAR_EVENT ? CalendarEvent.fromJSON(getDetail()) : null);
    }

    public CafeteriaMenuDay getCafeteriaMenuDay() {
        return (type == Type.CAFETERIA_MENU_DAY ? new CafeteriaMenuDay(getDetail()) : null);
    }

    public boolean isAd() {
        return (type == Type.ADVERTISEMENT);
    }

    public boolean isAlert() {
        return (type == Type.ACADEMIC_ALERT);
    }

    public boolean isStatus() {
        return (type == Type.ORG_STATUS);
    }

    public boolean isCalendarEvent() {
        return (type == Type.CALENDAR_EVENT);
    }

    public boolean isMenuDay() {
        return (type == Type.CAFETERIA_MENU_DAY);
    }
}
