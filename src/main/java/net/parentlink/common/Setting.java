/*
 * Each constant's name is the preferences key SettingsManager uses, so renaming one loses the
 * value stored under the old name.
 */
package net.parentlink.common;

/**
 * The keys of the app's settings.
 */
public enum Setting {
    ServerUrl,
    LoginOrganizationID,
    DisabledSourceTypes,
    NewsFeedsSelected,
    SportsFeedsSelected,
    OtherFeedsSelected,
    CalendarsSelected,
    CafeteriaCalendarsSelected,
    MediaSourcesSelected,
    InboxOrganizationsSelected,
    FlyerOrganizationsSelected,
    MarketplaceOrganizationsSelected,
    CafeteriaMenusSelected
}
