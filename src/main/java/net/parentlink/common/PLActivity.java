package net.parentlink.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import net.parentlink.common.model.Organization;

import java.util.List;

/**
 * The app's base activity: log tag, downloads into the cache, bitmap loading and a default
 * organizations callback.
 */
public class PLActivity extends FragmentActivity implements Organization.OrganizationsLoadedCallback {

    /**
     * getClass() is the runtime subclass, so every screen logs under its own class name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Downloads the URL into PLUtil.getCachedFile(url), optionally behind a progress dialog, then
     * calls onDownloadUrlComplete on the UI thread.
     */
    public void downloadUrl(final String url, boolean showProgress) {
        // The dialog is indeterminate and cannot be cancelled by the user. progress stays null
        // when no dialog is wanted, which onPostExecute checks.
        final ProgressDialog progress = showProgress ? ProgressDialog.show(this, null, null, true) : null;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread because PLUtil.download blocks on the network.
                return (PLUtil.download(url, PLUtil.getCachedFile(url)));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (progress != null) {
                    progress.dismiss();
                }
                // Called on failure as well as on success. success tells the two apart.
                onDownloadUrlComplete(url, success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing here. Subclasses override it to use the cached file.
     */
    public void onDownloadUrlComplete(String url, boolean success) {
    }

    /**
     * The caller keeps the task and must cancel it or detach its callback itself.
     */
    public PLUtil.LoadBitmapTask loadBitmap(String url, int width, int height, PLUtil.BitmapLoadedCallback callback) {
        PLUtil.LoadBitmapTask task = new PLUtil.LoadBitmapTask(url, width, height, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return (task);
    }

    @Override
    public void organizationsLoaded(List<Organization> organizations) {
    }
}
