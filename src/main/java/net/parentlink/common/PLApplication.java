/*
 * Keeps the running Application in a static field so code without a Context can reach it, and
 * builds one ORMLite database helper and one Volley request queue on first use. Every static
 * getter reads instance, so none may be called before onCreate has run.
 */
package net.parentlink.common;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.parentlink.common.model.Data;

/**
 * The application. It owns the app-wide database helper and request queue, which are made on
 * first use.
 */
public class PLApplication extends Application {

    private static PLApplication instance;

    private Data data;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return (instance);
    }

    /**
     * Synchronized on the class, so two threads asking at once share one helper.
     */
    public static synchronized Data getData() {
        if (instance.data == null) {
            instance.data = new Data(instance);
        }
        return (instance.data);
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        return (instance.requestQueue);
    }
}
