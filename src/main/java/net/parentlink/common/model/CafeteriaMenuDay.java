/*
 * Holds a day's menu link and turns the day's items object, which maps meal names to arrays of
 * dishes, into a list of image addresses or a text summary. Both static helpers accept null items
 * and skip missing arrays and entries that are not objects.
 */
package net.parentlink.common.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A day of a cafeteria menu. Its items map each meal to a list of dishes, each with a name and
 * an optional image.
 */
public class CafeteriaMenuDay {
    /**
     * Empty when the detail has no menuUrl, since optString returns an empty string.
     */
    private final String menuUrl;

    public CafeteriaMenuDay(JSONObject detail) {
        menuUrl = detail.optString("menuUrl");
    }

    public String fullMenuUrl() {
        return (menuUrl);
    }

    /** The image addresses of the day's dishes, in menu order. */
    public static List<String> getImages(JSONObject items) {
        List<String> images = new ArrayList<>();
        for (JSONObject dish : dishes(items)) {
            String image = dish.optString("image");
            // Dishes without an image give an empty string and are left out.
            if (image.length() > 0) {
                images.add(image);
            }
        }
        return (images);
    }

    /** One line a meal: "Lunch: Pizza, Salad". */
    public static String getItemsText(JSONObject items) {
        StringBuilder text = new StringBuilder();
        // A null items object leaves the iterator null, so the loop doesn't run and the text is
        // empty.
        for (Iterator<String> meals = items == null ? null : items.keys(); meals != null && meals.hasNext(); ) {
            String meal = meals.next();
            JSONArray list = items.optJSONArray(meal);
            StringBuilder names = new StringBuilder();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject dish = list.optJSONObject(i);
                if (dish != null) {
                    // Names are joined with ", ", e.g. Pizza and Salad under Lunch give "Lunch:
                    // Pizza, Salad"; a meal with no dishes still gets a line, "Breakfast: ".
                    names.append(names.length() > 0 ? ", " : "").append(dish.optString("name"));
                }
            }
            // Lines are separated by newlines, with none after the last.
            text.append(text.length() > 0 ? "\n" : "").append(meal).append(": ").append(names);
        }
        return (text.toString());
    }

    /**
     * Flattens every meal's dishes into one list, meal after meal.
     */
    private static List<JSONObject> dishes(JSONObject items) {
        List<JSONObject> dishes = new ArrayList<>();
        for (Iterator<String> meals = items == null ? null : items.keys(); meals != null && meals.hasNext(); ) {
            JSONArray list = items.optJSONArray(meals.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.optJSONObject(i) != null) {
                    dishes.add(list.optJSONObject(i));
                }
            }
        }
        return (dishes);
    }
}
