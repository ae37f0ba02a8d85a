/*
 * Downloads files one at a time on an IntentService worker and reports each step as a local
 * broadcast. onStartCommand runs on the main thread for every intent and records CANCEL times in a
 * shared map at once, while onHandleIntent works through the queue in order. receive checks that
 * map before writing each block, so a cancel can stop a transfer already under way and its partial
 * file is deleted.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one download at a time, sending ACCEPT_HEADER as
 * Accept. A reply whose Content-Type is in UNACCEPTABLE_MIME_TYPES is refused with ERROR and
 * ERROR_MESSAGE; an existing file is kept, and reported as downloaded, unless OVERWRITE is set. It
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, and AUTOPLAY and AUTOPLAY_INTENT
 * passed on.
 * <p>
 * The action "com.evronor.lautaru.FileDownloader.action.CANCEL" (FROM_URI, TIMESTAMP) stops the
 * queued or running downloads of that URI that were asked for before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * The action a cancel intent must carry; onStartCommand records it and onHandleIntent then
     * skips it.
     */
    private static final String CANCEL = "com.evronor.lautaru.FileDownloader.action.CANCEL";

    /**
     * The time of the latest CANCEL of each URI. Written on the main thread by onStartCommand, so
     * that a CANCEL is seen at once rather than after the downloads queued before it, and read by
     * the worker between the blocks it receives.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<> ();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader () {
        super ("FileDownloader");
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (null != intent && CANCEL.equals (intent.getAction ())) {
            final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
            // Without TIMESTAMP the cancel takes its arrival time, so it stops every download of
            // the URI asked for before now.
            final long timestamp = intent.getLongExtra ("com.evronor.lautaru.extra.TIMESTAMP", System.currentTimeMillis ());
            if (null != fromUri) {
                final Long previous = cancels.get (fromUri);
                // Only a later time replaces the stored one, so a stale CANCEL delivered after a
                // newer one cannot narrow what is stopped; entries stay while the service lives.
                if (null == previous || previous < timestamp)
                    cancels.put (fromUri, timestamp);
            }
        }
        // The CANCEL goes on to onHandleIntent too, where it does nothing, so the service stops
        // only after its last intent.
        return super.onStartCommand (intent, flags, startId);
    }

    /** Whether a CANCEL of the URI came later than the download was asked for */
    private boolean isCancelled (String fromUri, long timestamp) {
        final Long cancelled = cancels.get (fromUri);
        // Strict comparison: a cancel at 1000 stops a request timed 999 but not one timed 1000 or
        // later.
        return null != cancelled && timestamp < cancelled;
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (null == intent || CANCEL.equals (intent.getAction ()))
            return;
        final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
        final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded CANCEL of its URI with a positive
        // time stops it.
        final long timestamp = intent.getLongExtra ("com.evronor.lautaru.extra.TIMESTAMP", 0);
        final File file = new File (toPath);

        // Checked before the existing-file test, so a cancelled request reports CANCELLED even
        // when its file is already there.
        if (isCancelled (fromUri, timestamp)) {
            broadcast (intent, "CANCELLED");
            return;
        }
        // An existing file is reported as downloaded without contacting the server, and no
        // PROGRESS is sent.
        if (file.exists () && !intent.getBooleanExtra ("com.evronor.lautaru.extra.OVERWRITE", false)) {
            broadcast (intent, "DOWNLOADED");
            return;
        }
        broadcast (intent, "DOWNLOADING");

        // ERROR stays the result unless receive returns, so a failed status, a refused type and
        // any IOException all end as ERROR.
        String result = "ERROR";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            // The 30 second timeouts bound connecting and each blocking read, so a stalled server
            // ends as an IOException.
            connection = (HttpURLConnection) new URL (fromUri).openConnection ();
            connection.setConnectTimeout (30000);
            connection.setReadTimeout (30000);
            final String accept = intent.getStringExtra ("com.evronor.lautaru.extra.ACCEPT_HEADER");
            if (null != accept)
                connection.setRequestProperty ("Accept", accept);
            final int status = connection.getResponseCode ();
            final String type = mimeType (connection.getContentType ());
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, and both become errors.
            if (status / 100 != 2) {
                errorMessage = getString (R.string.download_failed_status, status);
            } else if (isUnacceptable (type, intent.getStringArrayListExtra ("com.evronor.lautaru.extra.UNACCEPTABLE_MIME_TYPES"))) {
                errorMessage = getString (R.string.download_refused_type, type);
            } else {
                result = receive (intent, connection, file, fromUri, timestamp);
            }
        } catch (IOException e) {
            errorMessage = e.toString ();
        } finally {
            // Runs on every path, including a CANCELLED return from receive, and before the final
            // broadcast is sent.
            if (null != connection)
                connection.disconnect ();
        }
        final Intent broadcast = createBroadcast (intent, result);
        if (null != errorMessage)
            broadcast.putExtra ("com.evronor.lautaru.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast (broadcast);
    }

    /** Writes the reply's body to the file, and tells whether it was DOWNLOADED or CANCELLED */
    private String receive (Intent intent, HttpURLConnection connection, File file, String fromUri, long timestamp) throws IOException {
        // getContentLength gives -1 when the length is unknown or exceeds an int, and that -1 is
        // passed on as TOTAL_BYTES.
        final long totalBytes = connection.getContentLength ();
        long progressBytes = 0;
        long progressTime = System.currentTimeMillis ();
        // Makes any missing folders of the path; a folder that cannot be made shows up as an
        // IOException when the file is opened.
        file.getParentFile ().mkdirs ();
        // A download that does not end is not left behind
        boolean complete = false;
        try {
            try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (file)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read (buffer)) >= 0; ) {
                    // Checked after each read and before writing, so a cancel stops within one
                    // block; the return still closes both streams and deletes the file.
                    if (isCancelled (fromUri, timestamp))
                        return "CANCELLED";
                    out.write (buffer, 0, n);
                    progressBytes += n;
                    // Progress is told at most twice a second, and once at the end
                    if (System.currentTimeMillis () - progressTime >= 500) {
                        progressTime = System.currentTimeMillis ();
                        broadcastProgress (intent, progressBytes, totalBytes);
                    }
                }
            }
            // Reached only when the streams closed without error; a cancel, a read or write
            // failure or a failed close leaves it false, so the partial file is deleted.
            complete = true;
        } finally {
            if (!complete)
                file.delete ();
        }
        // After a complete transfer one last PROGRESS carries the full count, even when the final
        // 500 ms interval had not passed.
        broadcastProgress (intent, progressBytes, totalBytes);
        return "DOWNLOADED";
    }

    /** The type and subtype of a Content-Type, in lower case, or an empty string */
    private static String mimeType (String contentType) {
        // Example: Audio/MPEG; charset=x gives audio/mpeg. split always yields at least one
        // element, so taking the first never fails.
        return null == contentType ? "" : contentType.split (";")[0].trim ().toLowerCase (Locale.US);
    }

    private static boolean isUnacceptable (String type, List<String> unacceptableTypes) {
        if (null != unacceptableTypes) {
            for (String unacceptable : unacceptableTypes) {
                if (type.equalsIgnoreCase (unacceptable))
                    return true;
            }
        }
        return false;
    }

    private void broadcastProgress (Intent intent, long progressBytes, long totalBytes) {
        final Intent broadcast = createBroadcast (intent, "PROGRESS");
        broadcast.putExtra ("com.evronor.lautaru.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra ("com.evronor.lautaru.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast (broadcast);
    }

    private void broadcast (Intent intent, String event) {
        broadcastManager.sendBroadcast (createBroadcast (intent, event));
    }

    /** A broadcast of an event of the download asked for by the intent, with its extras passed on */
    private static Intent createBroadcast (Intent intent, String event) {
        final Intent broadcast = new Intent ("com.evronor.lautaru.FileDownloader.broadcast." + event);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.evronor.lautaru.extra.FROM_URI", intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI"));
        broadcast.putExtra ("com.evronor.lautaru.extra.TO_PATH", intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH"));
        broadcast.putExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME"));
        // A missing AUTOPLAY is passed on as false and a missing AUTOPLAY_INTENT as null, so every
        // broadcast carries all five extras.
        broadcast.putExtra ("com.evronor.lautaru.extra.AUTOPLAY", intent.getBooleanExtra ("com.evronor.lautaru.extra.AUTOPLAY", false));
        broadcast.putExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT"));
        return broadcast;
    }
}
