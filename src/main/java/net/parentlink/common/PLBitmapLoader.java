/*
 * Configures a load with chained setters; load then shows the placeholder at once and starts a
 * PLUtil.LoadBitmapTask that calls back into bitmapLoaded. The loader keeps the running task so
 * cancel can detach itself and stop it, and bitmapLoaded clears it again. intoImageView must be
 * called before load, since load uses the view straight away.
 */
package net.parentlink.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads a URL into an ImageView, showing a placeholder until the image arrives. It is both the
 * builder and the handle that cancels the load.
 */
public class PLBitmapLoader implements PLUtil.BitmapLoadedCallback {

    private final String url;
    private final int width;
    private final int height;
    private int placeholderID;
    private ImageView imageView;
    private Activity activity;
    private boolean resizeToFitDefaultImage;
    private boolean resizeToFitImage;
    /**
     * Set only while a load is running; null means there is nothing to cancel.
     */
    private PLUtil.LoadBitmapTask task;

    private PLBitmapLoader(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public static PLBitmapLoader getLoader(String url, int width, int height) {
        return (new PLBitmapLoader(url, width, height));
    }

    public PLBitmapLoader withPlaceholderID(int placeholderID) {
        this.placeholderID = placeholderID;
        return (this);
    }

    public PLBitmapLoader intoImageView(ImageView imageView) {
        this.imageView = imageView;
        return (this);
    }

    public PLBitmapLoader withActivity(Activity activity) {
        this.activity = activity;
        return (this);
    }

    /** The view takes the placeholder's aspect ratio while it waits. */
    public PLBitmapLoader resizeToFitDefaultImage(boolean resize) {
        resizeToFitDefaultImage = resize;
        return (this);
    }

    /** The view takes the loaded image's aspect ratio. */
    public PLBitmapLoader resizeToFitImage(boolean resize) {
        resizeToFitImage = resize;
        return (this);
    }

    public PLBitmapLoader load() {
        imageView.setAdjustViewBounds(resizeToFitDefaultImage);
        imageView.setImageResource(placeholderID);
        // A null or empty URL leaves the placeholder showing and starts no task.
        if (url != null && url.length() > 0) {
            task = new PLUtil.LoadBitmapTask(url, width, height, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return (this);
    }

    public void cancel() {
        if (task != null) {
            // Removing this loader from the task's callbacks keeps the task from handing it a
            // bitmap later.
            task.cancelCallback(this);
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
        task = null;
        // A failed load (null bitmap) keeps the placeholder, and a finishing activity's view is
        // left alone; without withActivity no such check is made.
        if (bitmap == null || (activity != null && activity.isFinishing())) {
            return;
        }
        imageView.setAdjustViewBounds(resizeToFitImage);
        imageView.setImageBitmap(bitmap);
    }
}
