/*
 * An ORMLite SQLite helper for parentlink.db at schema version 1, creating one table per listed
 * model class when the database is first created.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database.
 */
public class Data extends OrmLiteSqliteOpenHelper {

    /**
     * A class added here gets a table only on fresh installs, since onCreate runs once and
     * onUpgrade does nothing.
     */
    private static final Class<?>[] TABLES = {StreamItem.class, Organization.class, Account.class,
            InboxMessage.class, Feed.class, Calendar.class, MediaSource.class, CafeteriaMenu.class};

    public Data(Context context) {
        super(context, "parentlink.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // Rethrown unchecked, so opening the database fails instead of going on without the
            // table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Stream items are keyed by a String id.
     */
    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        return (getDao(StreamItem.class));
    }
}
