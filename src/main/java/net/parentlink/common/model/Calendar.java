/*
 * An event or cafeteria calendar source; the stored cafeteria flag tells them apart, and ORMLite
 * uses the no-argument constructor.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An event calendar, or a cafeteria calendar.
 */
@DatabaseTable
public class Calendar extends BasicInfo {
    @DatabaseField
    private boolean cafeteria;

    Calendar() {
    }

    public Calendar(boolean cafeteria) {
        this.cafeteria = cafeteria;
    }
}
