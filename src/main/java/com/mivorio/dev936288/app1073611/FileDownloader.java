/*
 * An IntentService that handles download requests one at a time on its worker thread and reports
 * each stage through local broadcasts. Every broadcast copies the request's extras and then adds
 * its own fields. A cancel request comes in through onStartCommand on the main thread and skips
 * the queue. It sets volatile flags that the worker and the progress listener read, which is why
 * url and timestamp live in fields. onCreate must set broadcastManager before any broadcast is
 * sent.
 */
package com.mivorio.dev936288.app1073611;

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

public class FileDownloader extends IntentService {
    private volatile boolean cancelled;
    
    /**
     * Written by onHandleIntent for the current request; onStartCommand compares incoming cancel
     * requests against these two values.
     */
    private volatile String url;
    private volatile long timestamp;

    /**
     * Replaced for each download; a cancel or onDestroy sets its flag to stop the transfer that is
     * running.
     */
    volatile ProgressBroadcaster progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Receives the total size and progress callbacks from DownloadHelper and turns each progress
     * report into a PROGRESS broadcast. reportProgress hands its cancel flag back to the caller.
     */
    final class ProgressBroadcaster implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Worked example: a 100 MB file gives 5,242,880 bytes (5%), while a 10 MB file or an
            // unknown size of 0 gives the 2,097,152-byte floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // Use 5% of the file size if greater than 2MB
        }

        @Override
        public final boolean reportProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    } // end inner class ProgressBroadcaster

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file after a download or when it already exists. Returns null if
     * either argument is null, or if an IOException occurred, in which case an ERROR broadcast has
     * already been sent. The IllegalArgumentException for an unnamed directory target is not
     * caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // When the destination is a directory, the file name is guessed from the URL
                // alone, since no content disposition or MIME type is given; for example, a URL
                // ending in report.pdf yields report.pdf.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            
            // With overwrite false and the file already present, no download happens, yet the
            // caller still reports DOWNLOADED with the existing path.
            if (overwrite || !toFile.exists()) {
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false); // A single release frees the lock
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    String localFile = toFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, localFile);
                    broadcastManager.sendBroadcast(broadcast);

                    // The listener keeps its own copy of the request intent, which supplies the
                    // extras for every progress broadcast.
                    progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
                    DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                    file = toFile;
                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), intent);
                } finally {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                // The file already exists.
                file = toFile;
            }
        }
        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service flag makes onHandleIntent report a cancel, and the listener flag stops the
        // transfer.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true; // Stops a download in progress
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // timestamp defaults to 0 when absent, which later makes any cancel for this URL match;
        // overwrite defaults to true.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (url != null && toPath != null) {
            File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked before the result and is never reset in this class, so
            // once set, the outcome is reported as cancelled even if a file was returned.
            if (cancelled) {
                broadcastCancelled(url, intent);
            } else if (file != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, url);
                broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            } // else error occurred and the broadcast was already handled above
        } else {
            // url may be null here, and then the error broadcast carries a null source URI.
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Worked example: if the current request has timestamp 1000, a cancel stamped 900
                // is ignored as older, while one stamped 1000 or 1200 matches. A 0 on either side
                // skips the comparison.
                boolean matchOrBypass = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
                // A cancel without a URL stops whatever is running; an empty URL matches nothing;
                // otherwise the URL must equal the current one.
                if (requestUrl == null || (requestUrl.length() > 0 && requestUrl.equals(url) && matchOrBypass)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true; // Stops a download in progress
                    }

                    // Reports the URL of the current request, which can differ from requestUrl
                    // when the cancel carried none.
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
                // A cancel is not work of its own: it is not queued behind the downloads.
                return START_NOT_STICKY;
            }
        }
        // Any other intent goes to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {

        // Request extras are copied first, so FROM_URI and ERROR_MESSAGE written afterwards
        // override any values under the same keys.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Action, broadcast and extra names shared by callers and receivers; every broadcast above
     * also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev936288.app1073611.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev936288.app1073611.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev936288.app1073611.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev936288.app1073611.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev936288.app1073611.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev936288.app1073611.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev936288.app1073611.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev936288.app1073611.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev936288.app1073611.extra.PROGRESS_BYTES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev936288.app1073611.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev936288.app1073611.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev936288.app1073611.extra.UNACCEPTABLE_MIME_TYPES";

}
