/*
 * An IntentService that handles each request on its worker thread. It reads the audio item, folder
 * and sound type from the intent, copies the audio from an asset or over HTTP into the type's
 * public folder, replaces the file's MediaStore row, then sets the new Uri as the system default
 * for that type. Any false step or caught exception ends as an ERROR broadcast; success is
 * confirmed by reading the default back before RINGTONE_SET is sent.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an audio item as the default ringtone, notification or alarm sound. The item's audio (an
 * asset in the playlist's audio folder, or a remote file) is copied into the shared folder of the
 * type, added to the MediaStore and made the type's default; RINGTONE_SET or ERROR is broadcast
 * locally when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.evronor.lautaru.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evronor.lautaru.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evronor.lautaru.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.evronor.lautaru.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.evronor.lautaru.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the item becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            set = item != null && setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // SecurityException when the app may not write the system settings
            e.printStackTrace();
        }
        // The broadcast carries only its action, no extras, so receivers learn success or failure
        // and nothing more.
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item's audio into the type's folder and makes it the type's default sound. */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Live streams, items with no url or type, and items that are neither asset nor remote
        // have no single file to copy.
        if (item.url == null || item.type == null || item.type.isLiveStream()
                || !item.isAsset() && !item.isRemote()) {
            return false;
        }
        // The file takes the url's last path segment as its name, e.g. "sounds/bell.mp3" gives
        // "bell.mp3"; a url with no path segments gives null.
        String name = Uri.parse(item.url).getLastPathSegment();
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The type's folder is created when missing; if it cannot be made the request fails
        // instead of writing elsewhere.
        if (name == null || directory == null || !directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        // A file already there with the same name is overwritten, since copy opens it for writing
        // from the start.
        File file = new File(directory, name);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's audio folder when it has one
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                // For example folder "sounds" and url "bell.mp3" open "sounds/bell.mp3"; the asset
                // stream is closed even when the copy fails.
                try (InputStream in = getAssets().open(path)) {
                    copy(in, file);
                }
            } else {
                download(item.url, file);
            }
        } catch (IOException e) {
            // A partly written file is removed so no broken sound is left in the shared folder;
            // the exception goes on to onHandleIntent, which broadcasts ERROR.
            file.delete();
            throw e;
        }

        Uri uri = addToMediaStore(item, file, type);
        if (uri == null) {
            // Without a MediaStore row there is no Uri that the setting could point to.
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The setting is left unchanged when the MediaStore reports no audio type for the Uri
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 throws before a file is opened, so nothing is written for
            // an error page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                copy(in, file);
            }
        } finally {
            // Disconnected in finally so the connection is released whether the copy succeeded or
            // threw.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Creates the file or truncates it, and closes it even when a read or write fails; read
        // returns -1 only at the end of the stream.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Replaces any MediaStore entry for the file with one marked for the type; returns its Uri. */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        // The extension is taken from the file's Uri, e.g. "bell.mp3" gives "mp3" and then
        // "audio/mpeg"; an unknown extension falls back to "audio/mpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An item with no title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag that matches the type is true, and the file is not flagged as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The old row for the same path is deleted first, so setting the same file again leaves
        // one entry, not duplicates; insert returns null when it fails.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(contentUri, values);
    }
}
