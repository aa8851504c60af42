package net.parentlink.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the apps: the download cache and bitmap loading.
 */
public class PLUtil {

    public interface Callback<T> {
        void onError(Exception error);

        void onSuccess(T result);
    }

    public interface BitmapLoadedCallback {
        void bitmapLoaded(String imageUrl, Bitmap bitmap);
    }

    /**
     * Downloads an image into its cache file, decodes it to about the asked size and hands it to
     * every callback still attached, on the UI thread. A failed load hands on null.
     */
    public static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        private final String url;
        private final int width;
        private final int height;
        /**
         * Callbacks are added only in the constructor. cancelCallback removes one so that it is
         * never called.
         */
        private final List<BitmapLoadedCallback> callbacks = new ArrayList<>();

        public LoadBitmapTask(String url, int width, int height, BitmapLoadedCallback callback) {
            this.url = url;
            this.width = width;
            this.height = height;
            callbacks.add(callback);
        }

        public void cancelCallback(BitmapLoadedCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File file = getCachedFile(url);
            // A file already in the cache is decoded without downloading it again. A failed
            // download gives null.
            if (!file.exists() && !download(url, file)) {
                return (null);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = 1;
            // The sample size doubles while the halved image still covers both the asked width and
            // the asked height. For example, a 1600x1200 image asked at 300x300 stops at 4 and
            // decodes to 400x300.
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return (BitmapFactory.decodeFile(file.getPath(), options));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A copy is iterated, so a callback that calls cancelCallback during the loop cannot
            // break the iteration.
            for (BitmapLoadedCallback callback : new ArrayList<>(callbacks)) {
                callback.bitmapLoaded(url, bitmap);
            }
        }
    }

    /**
     * The file in the app's cache folder that holds a URL's content, named by the URL's SHA-1.
     */
    public static File getCachedFile(String url) {
        StringBuilder name = new StringBuilder("url-");
        try {
            // The hex SHA-1 gives a 40-character name of fixed length, whatever characters the URL
            // holds.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // Used only if SHA-1 or UTF-8 is unavailable. UnsupportedEncodingException is an
            // IOException. Names made from hashCode can be the same for two URLs.
            name.append(Integer.toHexString(url.hashCode()));
        }
        return (new File(PLApplication.getContext().getCacheDir(), name.toString()));
    }

    /**
     * Downloads a URL into a file, through a temporary file of the calling thread's own, so that
     * a failed download leaves nothing behind and two downloads of one URL don't mix. Runs on the
     * calling thread.
     */
    public static boolean download(String url, File file) {
        // The thread id gives concurrent downloads of one URL different part files.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is a failure and writes no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return (false);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The complete file gets its cache name only by this rename, so readers never see a
            // half-written file.
            return (part.renameTo(file));
        } catch (IOException e) {
            PLLog.error("PLUtil", "Download failed: " + url, e);
            // Removes the partial file so the next attempt starts fresh.
            part.delete();
            return (false);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return on a status other than 200.
                connection.disconnect();
            }
        }
    }
}
