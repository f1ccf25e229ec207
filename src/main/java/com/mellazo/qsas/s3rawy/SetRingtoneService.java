/*
 * Reads the track, the playlist's asset folder and the sound type from the intent, then hands them
 * to store, which opens the audio through openAudio, copies it with copy and returns the
 * MediaStore uri that becomes the default sound. From Android Q on, the MediaStore creates the
 * file and gives out a stream to it; before Q, the file is written straight into the public folder
 * and registered by its path. After a success or a caught failure, the matching broadcast is sent
 * and a toast is posted to the main thread.
 */
package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track's audio is
 * copied into the public folder of that sound type and added to the MediaStore. The result is
 * broadcast and shown to the user.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type falls back to TYPE_RINGTONE, so the folder and the sound
        // name in the toast both resolve to ringtone as well.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A null item skips storing, so set stays false and the error broadcast and the failure
        // toast still go out.
        if (item != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                set = true;
            } catch (IOException | RuntimeException e) {
                // Both exception kinds end here, so the failure is reported below instead of
                // escaping the worker thread.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        // Uses the same mapping as the folder choice in store: notification, alarm, and any other
        // value counts as ringtone.
        int soundName = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        showToast(getString(set ? R.string.sound_set : R.string.unable_to_set_sound, getString(soundName)));
    }

    /**
     * Copies the track into the public folder of the sound type and adds it to the MediaStore.
     * Returns its MediaStore uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_ALARM gives DIRECTORY_ALARMS; any type other than notification or
        // alarm lands in the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, so "tracks/song.mp3" gives "song.mp3", and
        // storing the same track again targets the same name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // When the extension maps to no known MIME type, audio/mpeg is assumed.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so that the finally closes it on both paths; copy
        // closes only the output stream.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the public folder and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The MediaStore did not take " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the half-written entry before rethrowing, so a failed copy leaves no
                    // broken sound in the MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result of mkdirs is ignored; if the folder can't be made, FileOutputStream
            // throws and the failure is reported.
            file.getParentFile().mkdirs();
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // Any earlier entry for the file is replaced, so the sound is listed once.
            String path = file.getAbsolutePath();
            // Before Q, the DATA column is what ties the new row to the file just written.
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + path);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Reads in 8192-byte chunks until read returns -1 and writes only the n bytes read each time;
     * the output is closed even on failure, while the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * An asset from the playlist's folder, a downloaded track from the download cache, or else the
     * track's file from the network.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets resolve relative to the playlist's folder, so folder "sounds" and uri "a.mp3"
            // open "sounds/a.mp3"; a null or empty folder uses the uri as it stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A downloaded copy is preferred, so the network is used only for tracks that are not in
        // the cache.
        String cachedFile = AudioService.getCachedFile(item);
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // A stalled connect or read fails after 15 seconds with an IOException, which
        // onHandleIntent reports as a failure.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * The screens' receivers do nothing with the broadcasts, so the user learns the result here.
     */
    private void showToast(final String text) {
        final Context context = getApplicationContext();
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper; the
        // application context stays valid after the service stops once the intent is handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
