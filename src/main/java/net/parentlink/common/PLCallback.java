package net.parentlink.common;

/**
 * Called once, on the UI thread, with the result of an operation.
 */
public interface PLCallback<Result, Progress> {
    /**
     * The Progress type is never used by this method.
     */
    void onPostExecute(Result result);
}
