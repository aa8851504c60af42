/*
 * Wraps the app's ORMLite database held by PLApplication. It runs raw queries, transactional
 * blocks, id lookups, and source queries filtered by organization. Every method catches SQL
 * failures, logs them and returns null, or an empty list for source queries, so callers check
 * results instead of handling exceptions. LoadOrgSourcesAsyncTask writes source rows through
 * executeBlock, and the getters here read them back by organization.
 */
package net.parentlink.common;

import android.database.Cursor;
import android.database.SQLException;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import net.parentlink.common.model.BasicInfo;
import net.parentlink.common.model.CafeteriaMenu;
import net.parentlink.common.model.Calendar;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.MediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Runs blocks and queries against the app's database. Failures are logged and give null or an
 * empty list.
 */
public class DatabaseUtil {

    public interface DatabaseBlock<T> {
        T databaseTransaction(Data db) throws java.sql.SQLException;
    }

    /**
     * The caller owns the returned cursor and must close it; null means the query failed and was
     * logged.
     */
    public static Cursor executeSelectQuery(String sql) {
        try {
            return (PLApplication.getData().getReadableDatabase().rawQuery(sql, null));
        } catch (SQLException e) {
            PLLog.error("DatabaseUtil", "Query failed: " + sql, e);
            return (null);
        }
    }

    /** Runs the block in one transaction. */
    public static <T> T executeBlock(final DatabaseBlock<T> block) {
        // ORMLite's TransactionManager commits when the block returns and rolls back when it
        // throws. A block that throws SQLException therefore leaves no partial writes and yields
        // null.
        final Data data = PLApplication.getData();
        try {
            return (TransactionManager.callInTransaction(data.getConnectionSource(), new Callable<T>() {
                @Override
                public T call() throws Exception {
                    return (block.databaseTransaction(data));
                }
            }));
        } catch (java.sql.SQLException e) {
            PLLog.error("DatabaseUtil", "Database block failed", e);
            return (null);
        }
    }

    public static <T> T queryForId(Class<T> cls, int id) {
        try {
            Dao<T, Integer> dao = PLApplication.getData().getDao(cls);
            // Returns null both for a missing row and, after logging, for a failed lookup.
            return (dao.queryForId(id));
        } catch (java.sql.SQLException e) {
            PLLog.error("DatabaseUtil", "Lookup failed: " + cls.getSimpleName() + " " + id, e);
            return (null);
        }
    }

    public static List<Feed> getFeedsInMash(int mashID, Set<Integer> orgIDs) {
        // Mash ids match those of PLUtil.getSelectedFeedIDs, for example 1 for news feeds.
        return (getSources(Feed.class, orgIDs, "mashID", mashID, false));
    }

    public static List<Calendar> getCalendars(boolean sortedByName, Set<Integer> orgIDs, boolean cafeteria) {
        // The cafeteria flag picks cafeteria calendars or ordinary ones, matching the flag of the
        // Calendar rows stored per source type.
        return (getSources(Calendar.class, orgIDs, "cafeteria", cafeteria, sortedByName));
    }

    public static List<MediaSource> getMediaSources(Set<Integer> orgIDs) {
        return (getSources(MediaSource.class, orgIDs, null, null, false));
    }

    public static List<CafeteriaMenu> getCafeteriaMenus(Set<Integer> orgIDs) {
        return (getSources(CafeteriaMenu.class, orgIDs, null, null, false));
    }

    /**
     * The stored sources of a table that belong to the organizations, optionally also matching
     * one column.
     */
    private static <T extends BasicInfo> List<T> getSources(Class<T> cls, Set<Integer> orgIDs, String column,
                                                            Object value, boolean sortedByName) {
        try {
            Dao<T, Integer> dao = PLApplication.getData().getDao(cls);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            if (sortedByName) {
                queryBuilder.orderBy("name", true);
            }
            // Only rows whose organizationID is in the given set are returned, and the optional
            // column test is joined with AND.
            Where<T, Integer> where = queryBuilder.where().in("organizationID", orgIDs);
            if (column != null) {
                where.and().eq(column, value);
            }
            return (where.query());
        } catch (java.sql.SQLException e) {
            PLLog.error("DatabaseUtil", "Source query failed: " + cls.getSimpleName(), e);
            // A fresh empty list lets callers iterate without a null check.
            return (new ArrayList<>());
        }
    }
}
