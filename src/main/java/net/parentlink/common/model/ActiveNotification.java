package net.parentlink.common.model;

import android.app.NotificationManager;
import android.content.Context;

import net.parentlink.common.PLApplication;

public class ActiveNotification {

    /** Removes the app's notifications from the status bar once the stream has been shown. */
    public static void deleteAll() {
        NotificationManager manager = (NotificationManager) PLApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only the notifications this app posted.
        manager.cancelAll();
    }
}
