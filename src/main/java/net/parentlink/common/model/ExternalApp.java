package net.parentlink.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Another app, described by its package and a web address to use when it is not installed.
 */
public class ExternalApp {

    public static void launch(JSONObject app, Context context) {
        String packageName = app.optString("package");
        // An empty package skips the lookup. A package that is not installed also gives a null
        // intent.
        Intent intent = packageName.length() == 0 ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Falls back to viewing the "url" field.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("url")));
        }
        // Throws ActivityNotFoundException when nothing can handle the intent.
        context.startActivity(intent);
    }
}
