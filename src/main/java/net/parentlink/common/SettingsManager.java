/*
 * Reads and writes values in one private SharedPreferences file named settings, through the
 * application Context, keyed by Setting.name(). Writes use apply, which saves in the background.
 */
package net.parentlink.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences under the names of the Setting keys.
 */
public class SettingsManager {

    private static SharedPreferences preferences() {
        return (PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    public static String getString(Setting key) {
        return (preferences().getString(key.name(), null));
    }

    public static void putString(Setting key, String value) {
        preferences().edit().putString(key.name(), value).apply();
    }

    public static Set<String> getStringSet(Setting key) {
        // A copy is returned because the set SharedPreferences hands back must not be changed; a
        // missing key gives an empty set.
        return (new HashSet<>(preferences().getStringSet(key.name(), new HashSet<String>())));
    }

    public static void putStringSet(Setting key, Set<String> values) {
        preferences().edit().putStringSet(key.name(), values).apply();
    }

    public static Set<Integer> getIntegerSet(Setting key) {
        Set<Integer> values = new HashSet<>();
        for (String value : getStringSet(key)) {
            // Integer.valueOf throws NumberFormatException if a stored string is not a number.
            values.add(Integer.valueOf(value));
        }
        return (values);
    }

    /**
     * Integers are stored as decimal strings, e.g. {3, 17} becomes {"3", "17"}; duplicates
     * collapse.
     */
    public static void putIntegerSet(Setting key, Collection<Integer> values) {
        Set<String> strings = new HashSet<>();
        for (Integer value : values) {
            strings.add(String.valueOf(value));
        }
        putStringSet(key, strings);
    }
}
