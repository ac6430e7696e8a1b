/*
 * Receives a download's result and progress, and reports whether to cancel.
 */
package app.offline;

public interface DownloadCallback<T> {

    void accept(T t);

    void onProgress(final long offset, final long current, final long total);

    boolean isCancelled();
}
