package com.melnofen.mosaic.salemlutherancom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared by the tests and the start: the stand-in server, waiting, and reading a screen. */
final class Fixtures {

    /** JSON written with single quotes, for short literals. */
    static JSONObject json(String text) {
        try {
            return (new JSONObject(text.replace('\'', '"')));
        } catch (JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Starts the stand-in with the data and points the server setting at it. */
    static StandInServer startServer(JSONObject data, File files) throws Exception {
        StandInServer server = new StandInServer(data, files);
        SettingsManager.putString(Setting.ServerUrl, server.getUrl());
        return (server);
    }

    /** Runs the main looper until the condition holds; the app's work runs on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The texts of the visible text views below a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return (texts);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return (texts);
    }
}
