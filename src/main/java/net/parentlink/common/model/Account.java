package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student account, stored by the login. cafeteria maps an organization id to the app (a JSON
 * object) or the web address (a string) where the student's cafeteria balance is paid.
 */
@DatabaseTable
public class Account {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String cafeteria;

    public boolean hasCafeteriaAppOrUrl(int organizationID) {
        return (getCafeteriaAppOrUrl(organizationID) != null);
    }

    public Object getCafeteriaAppOrUrl(int organizationID) {
        if (cafeteria == null) {
            return (null);
        }
        try {
            // opt gives null for an organization id with no entry.
            Object appOrUrl = new JSONObject(cafeteria).opt(String.valueOf(organizationID));
            // An empty string counts as no web address.
            boolean isUrl = appOrUrl instanceof String && ((String) appOrUrl).length() > 0;
            // Any other JSON type, such as a number, boolean or array, counts as neither an app
            // nor a web address.
            return ((appOrUrl instanceof JSONObject || isUrl) ? appOrUrl : null);
        } catch (JSONException e) {
            // Malformed stored JSON means that no cafeteria link is shown.
            return (null);
        }
    }
}
