package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

/**
 * A source of an organization (feed, calendar, media source or menu) as stored on the device.
 */
public abstract class BasicInfo {
    /**
     * The server's id is the primary key of the row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField(index = true)
    private int organizationID;
    @DatabaseField
    private String name;

    /**
     * Boxed, but never null, because the field is a primitive.
     */
    public Integer getId() {
        return (id);
    }

    /** Takes the id and name of a source as the server sends it. */
    public BasicInfo read(JSONObject json, int organizationID) {
        this.id = json.optInt("id");
        this.name = json.optString("name");
        // The organization comes from the caller, not from the JSON.
        this.organizationID = organizationID;
        return (this);
    }
}
