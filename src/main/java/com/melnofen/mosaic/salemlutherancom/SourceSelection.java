package com.melnofen.mosaic.salemlutherancom;

import android.app.Activity;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * The follow screen of the source types in its "types" extra. The screen itself is another part
 * of the app; the types and their selections are kept here.
 */
public class SourceSelection extends Activity {

    /**
     * Each type keeps the ids that the user follows in its own setting, and its changes are
     * announced with its broadcast.
     */
    public enum SourceType {
        /**
         * The constant names are stored in DisabledSourceTypes and matched against the server's
         * source types, so renaming one breaks both.
         */
        NEWS(Setting.NewsFeedsSelected, "BROADCAST_NEWS_CHANGED"),
        SPORTS(Setting.SportsFeedsSelected, "BROADCAST_SPORTS_CHANGED"),
        CALENDAR(Setting.CalendarsSelected, "BROADCAST_CALENDAR_CHANGED"),
        MEDIA(Setting.MediaSourcesSelected, "BROADCAST_MEDIA_CHANGED"),
        NOTIFICATIONS(Setting.InboxOrganizationsSelected, "BROADCAST_INBOX_CHANGED"),
        FLYERS(Setting.FlyerOrganizationsSelected, "BROADCAST_FLYER_CHANGED"),
        MARKETPLACE(Setting.MarketplaceOrganizationsSelected, "BROADCAST_MARKETPLACE_CHANGED"),
        MENUS(Setting.CafeteriaMenusSelected, "BROADCAST_MENUS_CHANGED"),
        /**
         * Shares CALENDAR's broadcast, so calendar listeners hear changes to either kind.
         */
        CAFETERIA(Setting.CafeteriaCalendarsSelected, "BROADCAST_CALENDAR_CHANGED");

        final Setting setting;
        final String broadcast;

        SourceType(Setting setting, String broadcast) {
            this.setting = setting;
            this.broadcast = broadcast;
        }

        /** A copy of the followed ids, free to change. */
        public Set<Integer> getSelectedIDs() {
            return (SettingsManager.getIntegerSet(setting));
        }
    }

    /** The types whose sources are the organizations themselves, selected by organization id. */
    public static final Set<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.NOTIFICATIONS,
            SourceType.FLYERS, SourceType.MARKETPLACE);
}
