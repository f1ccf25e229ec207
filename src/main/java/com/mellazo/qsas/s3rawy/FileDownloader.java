package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This IntentService handles download of files.
 */
public class FileDownloader extends IntentService {
    // Broadcasts are sent with the support package's LocalBroadcastManager.
    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    volatile ProgressCallback progressCallback;

    // This constructor is required, and calls the super IntentService(String)
    // constructor with the name for a worker thread.
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here on the main thread so they take effect during a running
        // download instead of waiting in the worker queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean cancel = true;
                // A timestamp of 0 on either side disables the age check, so the cancel is only
                // refused when both are set and the request is older.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // Cancel rejected as the specified timestamp is older than the current download's
                    cancel = false;
                }

                // && binds tighter than ||, so a missing URI cancels regardless of the timestamp,
                // while an empty URI never cancels.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel) {
                    // Both flags are needed: the service flag is checked once download returns,
                    // and the callback flag is what onProgress hands back to DownloadHelper.
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }

                    // CANCELLED is broadcast once, by onHandleIntent when the download has stopped;
                    // the service keeps running, so the downloads queued behind this one still run.
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks any download still in progress as cancelled when the service is torn down.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download must not cancel this one.
        cancelled = false;
        // Kept in fields so cancel requests arriving in onStartCommand can be matched against the
        // download in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked even when a file came back, so a cancelled download reports CANCELLED instead of
        // success.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means the failure has already been reported through broadcastError.
        if (file != null) {
            broadcastSuccess(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File ret = null;

        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // When toPath is a directory the file name is taken from the URI, for example
            // ".../docs/report.pdf" gives "report.pdf".
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // An existing file is returned without any DOWNLOADING or progress broadcasts, so the
            // caller only sees success.
            if (!overwrite && file.exists()) {
                // The file already exists, skip the download
                return file;
            }

            // Acquire WifiLock so that downloads continue when phone sleeps
            // If wifiLock is null continue without it
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so a single release frees the lock
                    wifiLock.setReferenceCounted(false);

                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Thrown on some devices when acquiring the lock
                        e.printStackTrace();
                    }
                }

                String localPath = file.getAbsolutePath();
                broadcastDownloading(fromUri, localPath, intent);

                // The copied request intent lets progress broadcasts carry the same extras as the
                // request.
                progressCallback = new ProgressCallback(fromUri, new Intent(intent));
                DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressCallback);

                ret = file;
            } catch (IOException e) {
                e.printStackTrace();

                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld guards the case where acquire threw; since the lock is not reference
                // counted, one release frees it.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return ret;
    }

    private void broadcastDownloading(String fromUri, String localPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras go in first so the FROM_URI and TO_PATH put afterwards win; here TO_PATH
        // becomes the resolved file path even when the request named a directory.
        if (requestIntent != null) {
            // Include all extras of the original request intent so the receiver can associate the request to the response
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(String fromUri, String localPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SUCCESS_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Include all extras of the original request intent so the receiver can associate the request to the response
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Include all extras of the original request intent so the receiver can associate the request to the response
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Include all extras of the original request intent so the receiver can associate the request to the response
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Include all extras of the original request intent so the receiver can associate the request to the response
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    // Parameters
    public static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mellazo.qsas.s3rawy.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.mellazo.qsas.s3rawy.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mellazo.qsas.s3rawy.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mellazo.qsas.s3rawy.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mellazo.qsas.s3rawy.extra.TIMESTAMP";

    // Broadcasts
    public static final String ACTION_DOWNLOADING_BROADCAST = "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_SUCCESS_BROADCAST = "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED_BROADCAST = "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR_BROADCAST = "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS_BROADCAST = "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_TO_PATH = "com.mellazo.qsas.s3rawy.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mellazo.qsas.s3rawy.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mellazo.qsas.s3rawy.extra.TOTAL_BYTES";

    final class ProgressCallback implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // For 100 MiB this gives 5 MiB; for 10 MiB the 0.5 MiB result is raised to 2 MiB,
            // which is also the interval while totalBytes is still 0.
            return Math.max((int)(totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled no further progress is broadcast, and true is returned on every call.
            if (!this.cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
