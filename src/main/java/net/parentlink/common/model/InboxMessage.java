package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An inbox message kept on the device; deleted marks one that the user deleted here.
 */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage {
    /**
     * Both the table name and the "_id" column are fixed by the annotations, not taken from the
     * class and field names.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private boolean deleted;
}
