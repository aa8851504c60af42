package com.melnofen.mosaic.salemlutherancom;

import android.net.Uri;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.util.NetworkUtil;

public class Marketplace {

    public static final String SSO_PATH = "/marketplace/sso";

    public static int logoImage() {
        return (R.drawable.ic_marketplace_small);
    }

    public static int defaultImage() {
        return (R.drawable.marketplace_default);
    }

    /**
     * A logged-in user goes through the server's sign-on page, which then forwards to the item;
     * anyone else opens the item directly.
     */
    public static String ssoUrl(String url) {
        // Whether anyone is logged in is read from the stored login organization id.
        if (!PLUtil.isLoggedIn()) {
            return (url);
        }
        // appendQueryParameter encodes the item url, so its own query survives as the single
        // redirect value.
        return (Uri.parse(NetworkUtil.url(SSO_PATH)).buildUpon()
                .appendQueryParameter("organizationID", SettingsManager.getString(Setting.LoginOrganizationID))
                .appendQueryParameter("redirect", url).build().toString());
    }
}
