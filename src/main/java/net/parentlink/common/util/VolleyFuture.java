package net.parentlink.common.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

/**
 * The listener of a request whose result a worker thread waits for.
 */
public class VolleyFuture<T> implements Response.Listener<T>, Response.ErrorListener {

    /**
     * Give this object to the request as both its listener and its error listener.
     */
    private final RequestFuture<T> future = RequestFuture.newFuture();

    @Override
    public void onResponse(T response) {
        future.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        future.onErrorResponse(error);
    }

    /** Blocks until the request finishes; null on any failure. Never call it on the UI thread. */
    public T getOrNull() {
        try {
            // Waits with no time limit. An error response and an interrupt both give null.
            return (future.get());
        } catch (InterruptedException | ExecutionException e) {
            return (null);
        }
    }
}
