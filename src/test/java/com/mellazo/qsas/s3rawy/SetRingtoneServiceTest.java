/*
 * Calls SetRingtoneService's handler directly with three requests in a row: an asset track as the
 * ringtone, a downloaded remote track as the notification sound, and a missing asset as the alarm.
 * Each result is read back from the RingtoneManager defaults, the content resolver and the latest
 * toast. A local broadcast receiver records the last part of each action name it gets, so the
 * order of success and error broadcasts is checked at the end.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetTrackBecomesTheDefaultRingtoneAndAnUnreadableOneEndsInError() throws Exception {
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last '.' is kept, so each action is compared by its
                // final part alone, such as "ERROR".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The service is only created, and onHandleIntent runs on the test thread, so each request
        // is done before the next line.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        service.onHandleIntent(request(new AudioItem("track1.mp3", "Track A", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE));
        // Idling the main looper runs what the service posted there, such as the toast, before the
        // toast text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone's bytes must equal the asset's bytes, read from the request's folder extra
        // plus the item's file name.
        assertArrayEquals(read(app.getAssets().open("Audio44406/playlist_3/track1.mp3")),
                read(app.getContentResolver().openInputStream(ringtone)));
        // The stored sound must sit in the Ringtones folder and be flagged as a ringtone but not
        // as an alarm.
        Cursor cursor = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(Environment.DIRECTORY_RINGTONES, cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals(0, cursor.getInt(2));
        cursor.close();
        assertEquals("The ringtone is set.", ShadowToast.getTextOfLatestToast());

        // A downloaded track comes from its file in the screens' download cache.
        File downloaded = new File(app.getFilesDir(), "song.mp3");
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        // The map links the track's URL to the file, and putting it under the player's cache name
        // lets the service find the file. It is cleared afterwards so later requests don't see it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath("http://localhost:1/song.mp3", downloaded.getAbsolutePath());
        AudioCacheService.putCache(AudioService.CACHE_FILENAME, cache);
        service.onHandleIntent(request(new AudioItem("http://localhost:1/song.mp3", "Song", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_NOTIFICATION));
        AudioCacheService.putCache(AudioService.CACHE_FILENAME, null);
        assertArrayEquals(new byte[] {1, 2, 3}, read(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));

        // No asset of this name exists in the folder, so the alarm default stays unset, the error
        // toast is shown and an ERROR broadcast follows.
        service.onHandleIntent(request(new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), events);
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * Every request names the same asset folder, which only the asset requests read their file
     * from.
     */
    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio44406/playlist_3")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }
}
