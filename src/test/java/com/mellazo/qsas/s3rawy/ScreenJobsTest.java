/*
 * Runs one set of user jobs against each playlist screen named by the parameters, with one test
 * instance per screen name. Each test reaches its screen the way a user does: it clicks the
 * screen's entry on the home launcher and starts the activity that click asked for. It then drives
 * the screen through clicks, the options menu and row context menus, and waits on AppHost, which
 * answers the screen's web requests with the bodies registered through serve. The rows, types,
 * titles and files the screen must show are read from resource arrays named after the screen, so
 * each screen's own resources set what it is checked against. The host, controller, activity and
 * last answered permission request are shared by the helpers within one test, and tearDown shuts
 * the activity and the host.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every playlist screen, each run from the launcher with the real screen, its
 * manager and the real services. The remote entries (http://localhost:8089/...) are served by
 * the test; the player and the tag reader get their media data from the test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Each name is the simple name of a screen class in this package, because open() looks it up
     * on the launcher under the package name plus this name; "{0}" makes the screen name the label
     * of each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : new String[]{
                "Audio44406", "Audio44408", "Audio44787",
                "Audio44786", "Audio44788", "Audio44791",
                "Audio44785", "Audio44793", "Audio44796",
                "Audio44790", "Audio44792", "Audio44794",
                "Audio44405", "Audio44407",
                "Audio44784", "Audio44797",
                "Audio44404", "Audio44789",
        }) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    /**
     * REMOTE is the URI of the remote-file row, which the cache and the player use as its key, and
     * STREAM is the URI of the stream row; all served paths hang off BASE.
     */
    private static final String BASE = "http://localhost:8089/";
    private static final String REMOTE = BASE + "audio/track1.mp3";
    private static final String STREAM = BASE + "stream";

    private final String screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** The screen's last permission request that the test has answered. */
    private ShadowActivity.PermissionsRequest answered;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    /**
     * The player shadow reports every source as 10000 ms long with no preparation delay, which the
     * screen shows as the total time "0:10".
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.serve("/podcast.xml", 200, "application/rss+xml", feed("Episode 1", "Episode 2"));
        for (String path : new String[]{"/audio/track1.mp3", "/audio/episode1.mp3", "/audio/episode2.mp3", "/stream"}) {
            host.serve(path, 200, "audio/mpeg", ("audio " + path).getBytes(StandardCharsets.UTF_8));
        }
        // The stream-info job expects this body to produce the listener text formatted with 3 and
        // 5 and the song title "Stub Radio - A Song".
        host.serve("/7.html", 200, "text/html", "<html><body>3,1,10,100,5,128,Stub Radio - A Song</body></html>".getBytes(StandardCharsets.UTF_8));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The controller is still null when a test fails before open() builds a screen; the host
        // is closed in either case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    /**
     * The title string is looked up as the screen name plus "_activity_title", and the expected
     * rows are the template titles with any podcast entry replaced by its episodes.
     */
    @Test
    public void opensFromTheLauncherWithItsTitleAndRows() throws Exception {
        open();
        assertEquals(string(screen + "_activity_title"), String.valueOf(activity.getTitle()));
        List<String> expected = expectedRows("Episode 1", "Episode 2");
        assertEquals(expected, rowTitles());

        if (expandable()) {
            // The refresh action expands the podcast again.
            host.serve("/podcast.xml", 200, "application/rss+xml", feed("Episode 1", "Episode 2", "Episode 3"));
            // A third episode is served before the refresh, so the longer list proves the feed was
            // fetched again rather than the old rows kept.
            selectOption(id("refresh"));
            host.waitUntil("the refreshed playlist", () -> rowTitles().equals(expectedRows("Episode 1", "Episode 2", "Episode 3")));
        }
    }

    @Test
    public void playsPausesSkipsStopsAndSeeks() throws Exception {
        open();
        // Player state is read from the running AudioService itself, so each wait checks what the
        // service does and not only what the screen shows.
        AudioService audio = host.service(AudioService.class);
        row(0).performClick();
        host.waitUntil("playing the first track", audio::isPlaying);
        assertEquals(rowTitles().get(0), text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        // After a pause the play button must be shown again, and the current time must both show
        // and hide within two seconds.
        click(R.id.pause);
        host.waitUntil("paused", audio::isPaused);
        assertTrue(visible(R.id.play));
        assertTrue("the current time blinks while paused", blinks(R.id.time_current));

        click(R.id.play);
        host.waitUntil("playing again", audio::isPlaying);
        assertTrue(visible(R.id.time_current));

        // Next must move the player to the title of the second row and the screen's track title
        // must follow; prev must return to the first row.
        click(R.id.next);
        host.waitUntil("the second track", () -> audio.isPlaying() && rowTitles().get(1).equals(audio.getCurrentItem().title));
        assertEquals(rowTitles().get(1), text(R.id.track_title));
        click(R.id.prev);
        host.waitUntil("the first track again", () -> audio.isPlaying() && rowTitles().get(0).equals(audio.getCurrentItem().title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called by hand in the order a user drag produces: start tracking, a
        // change marked as coming from the user, then stop tracking. The position must then be at
        // least 5000 ms of the 10000 ms track.
        SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekListener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(5000);
        seekListener.onProgressChanged(seekBar, 5000, true);
        seekListener.onStopTrackingTouch(seekBar);
        host.pump();
        assertTrue(audio.getPosition() >= 5000);

        selectOption(id("stop"));
        host.waitUntil("stopped", audio::isStopped);
        assertTrue(visible(R.id.play));
    }

    /** Whether the view is seen both shown and hidden within two seconds. */
    private boolean blinks(int viewId) {
        boolean shown = false;
        boolean hidden = false;
        // Eight steps of 250 ms cover the two seconds, and visibility is sampled after each step,
        // so a single change of state in that span is enough to count as a blink.
        for (int step = 0; step < 8; step++) {
            host.advance(250);
            shown |= visible(viewId);
            hidden |= !visible(viewId);
        }
        return shown && hidden;
    }

    /**
     * One click on the shuffle indicator turns shuffle on, and two clicks on the repeat indicator
     * move it through repeat-one to repeat-all; each change is announced by a toast.
     */
    @Test
    public void keepsShuffleAndRepeatAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string("repeating_all_songs"), ShadowToast.getTextOfLatestToast());
        assertTrue(options().findItem(id("repeat_mode_all")).isChecked());
        assertTrue(options().findItem(id("shuffle_mode_on")).isChecked());

        selectOption(id("repeat_mode_single"));
        selectOption(id("shuffle_mode_off"));
        // restart() builds a new screen from the launcher, so the checked menu items after it can
        // only come from state the screen saved.
        restart();
        assertTrue(options().findItem(id("repeat_mode_single")).isChecked());
        assertTrue(options().findItem(id("shuffle_mode_off")).isChecked());
        // The second restart follows a change to shuffle alone, showing that repeat-one survives a
        // restart in which only shuffle was changed.
        selectOption(id("shuffle_mode_on"));
        restart();
        assertTrue(options().findItem(id("shuffle_mode_on")).isChecked());
        assertTrue(options().findItem(id("repeat_mode_single")).isChecked());
    }

    @Test
    public void showsTrackInfoOfAssetsRemoteFilesAndStreams() throws Exception {
        // An asset's descriptor is a part of the app's package file: the tags are given for that
        // file and offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The descriptor's int field is read by reflection and resolved through the process's
            // /proc fd link to a file path. The data source key then becomes "path@offset", the
            // same key for the descriptor registered here and for the one the app opens on the
            // same asset.
            try {
                Field descriptor = FileDescriptor.class.getDeclaredField("fd");
                descriptor.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getInt(fd))) + "@" + offset;
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
        open();
        // The asset's file name sits at the same index in the "_track_files" array as "asset" in
        // the "_track_types" array.
        int asset = indexOfType("asset");
        String file = array("_track_files")[asset];
        // The first entry in the screen's asset folder is either the track file itself or a
        // subfolder that holds it; for entry "playlist_3" and file "track1.mp3" the path opened is
        // the screen name, "/playlist_3/track1.mp3".
        String entry = host.app.getAssets().list(screen)[0];
        AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/" + (entry.endsWith(file) ? entry : entry + "/" + file));
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Asset Artist", "Asset Album", "2001");
        afd.close();
        tag(DataSource.toDataSource(REMOTE), "Remote Artist", "Remote Album", "2002");

        // Selecting group 6 on a row is followed by a wait for that row's info dialog, filled from
        // the tags registered above for the asset and for REMOTE.
        selectContext(asset, 6);
        host.waitUntil("the asset's track info", () -> dialogShows(R.id.artist_text, "Asset Artist"));
        assertEquals("Asset Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        closeDialog();

        selectContext(indexOfType("file"), 6);
        host.waitUntil("the remote file's track info", () -> dialogShows(R.id.artist_text, "Remote Artist"));
        assertEquals("2002", dialogText(R.id.year_text));
        closeDialog();

        int stream = indexOfType("stream");
        selectContext(stream, 6);
        // The stream dialog passes once its status view is present and some visible text equals
        // the song title and the listener text formatted with 3 and 5.
        String listeners = host.app.getString(R.string.metadata_current_listeners, 3, 5);
        host.waitUntil("the stream's status", () -> dialogShows(R.id.shoutcast_text, null)
                && dialogTexts().contains("Stub Radio - A Song") && dialogTexts().contains(listeners));
        closeDialog();

        // A stream whose status page fails is not asked again.
        host.serve("/7.html", 404, "text/html", "gone".getBytes(StandardCharsets.UTF_8));
        // The count is taken before the failing request, so the first selection must add exactly
        // one request and the second must add none.
        int asked = host.requests("/7.html");
        selectContext(stream, 6);
        host.waitUntil("the failed stream's info", () -> dialogShows(R.id.title_text, null) && host.requests("/7.html") == asked + 1);
        closeDialog();
        selectContext(stream, 6);
        host.waitUntil("the stream's info without asking", () -> dialogShows(R.id.title_text, null));
        assertEquals(asked + 1, host.requests("/7.html"));

        if (expandable()) {
            // Turned while an asset's info is read: the screen is back before its playlist.
            closeDialog();
            // A no-op executor keeps the info task from running, so the screen is recreated while
            // the asset read is still pending. The override is cleared before the recreate so that
            // the new screen's tasks run normally.
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            selectContext(asset, 6);
            ShadowPausedAsyncTask.overrideExecutor(null);
            // recreate() returns a new activity instance, and the field is replaced so every later
            // helper reads the new screen.
            activity = controller.recreate().get();
            // Android shows the saved managed dialog again; Robolectric's activity keeps none.
            activity.showDialog(3);
            host.waitUntil("the asset's info after turning", () -> dialogShows(R.id.title_text, null));
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarm() throws Exception {
        open();
        // Phone type is set to GSM, and the write-settings app op starts out refused. The defaults
        // can then only be set after answerRequests allows write settings on the settings-screen
        // result and grants what the screen asks.
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(false);
        int asset = indexOfType("asset");
        // Groups 1, 2 and 3 are paired by index with ringtone, notification and alarm, and each
        // pass waits for that type's default sound to be set.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < groups.length; i++) {
            selectContext(asset, groups[i]);
            answerRequests();
            final int type = types[i];
            host.waitUntil("the default sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
        }
        // By the end the storage write permission must have been asked for and granted through
        // answerRequests.
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE"));

        selectContext(indexOfType("stream"), 1);
        // The service's toast for the alarm may still come after this one.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.unable_to_set_live_stream, string("ringtone"))));
    }

    @Test
    public void sharesATrackAndTheNowPlayingTrack() throws Exception {
        open();
        // Group 4 on the remote-file row must start a send intent whose text holds both that row's
        // title and REMOTE.
        int remote = indexOfType("file");
        selectContext(remote, 4);
        String shared = sharedText();
        assertTrue(shared, shared.contains(rowTitles().get(remote)) && shared.contains(REMOTE));

        row(0).performClick();
        host.waitUntil("playing", host.service(AudioService.class)::isPlaying);
        // The share option shares the track now playing, so playback of row 0 has to start before
        // it is chosen.
        selectOption(id("share"));
        assertTrue(sharedText().contains(rowTitles().get(0)));
    }

    @Test
    public void runsTheRowTrackMenuThroughTheCache() throws Exception {
        open();
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        int remote = indexOfType("file");

        // Group 12 downloads the remote file and pins it in the cache; once pinned, the row's menu
        // no longer offers group 12.
        selectContext(remote, 12);
        host.waitUntil("the download", () -> cache.isInCache(REMOTE) && new File(cache.getCachedPath(REMOTE)).exists());
        assertTrue(cache.getItem(REMOTE).pinned);
        assertNull(find(contextMenu(remote), 12));

        // Offline, the cache check of a new start keeps the download, whose file is there.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the restart's cache check runs offline, and the pinned entry must
        // survive because its file is still on disk.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restart();
        CountDownLatch checked = new CountDownLatch(1);
        // A task queued on the AsyncTask serial executor runs only after every task already queued
        // there, so waiting on this latch waits out the work the restart queued on that executor.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(20, TimeUnit.SECONDS));
        host.pump();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(cache.getItem(REMOTE).pinned);
        assertNull(find(contextMenu(remote), 12));

        File downloaded = new File(cache.getCachedPath(REMOTE));
        // Group 19 deletes the download: the file must be gone and the entry unpinned, and the
        // file path is taken before the deletion.
        selectContext(remote, 19);
        host.waitUntil("the deletion", () -> !downloaded.exists() && !cache.getItem(REMOTE).pinned);

        // Group 11 must download REMOTE again and play it; groups 16, 18 and 17 then pause it,
        // return it to the start and stop it.
        selectContext(remote, 11);
        host.waitUntil("downloaded and playing", () -> cache.isInCache(REMOTE) && audio.isPlaying()
                && REMOTE.equals(audio.getCurrentItem().uri));
        selectContext(remote, 16);
        host.waitUntil("paused", audio::isPaused);
        selectContext(remote, 18);
        host.pump();
        // Math.max treats a negative reported position as 0, so the check only asks that the
        // position is not past the start.
        assertEquals(0, Math.max(0, audio.getPosition()));
        selectContext(remote, 17);
        host.waitUntil("stopped", audio::isStopped);
        // Group 14 plays the cached copy, and group 15 on the stream row plays STREAM directly.
        selectContext(remote, 14);
        host.waitUntil("playing the cached file", audio::isPlaying);
        selectContext(remote, 17);
        host.waitUntil("stopped", audio::isStopped);

        int stream = indexOfType("stream");
        selectContext(stream, 15);
        host.waitUntil("streaming", () -> audio.isPlaying() && STREAM.equals(audio.getCurrentItem().uri));
        selectContext(stream, 17);
        host.waitUntil("stopped", audio::isStopped);

        // A download in progress can be cancelled.
        File again = new File(cache.getCachedPath(REMOTE));
        selectContext(remote, 19);
        host.waitUntil("the deletion", () -> !again.exists() && !cache.getItem(REMOTE).pinned);
        // Holding the track's requests keeps the new download in DOWNLOADING long enough for group
        // 13 to cancel it. After the release it must end as CANCELLED with no file at the cache
        // path.
        host.holdRequests("/audio/track1.mp3");
        selectContext(remote, 12);
        host.waitUntil("the download to start", () -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING);
        selectContext(remote, 13);
        host.releaseRequests();
        host.waitUntil("the cancelled download", () -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachedPath(REMOTE)).exists());
    }

    // ---- driving the app

    private void open() throws Exception {
        // The screen's index in the home_screen_classes array is its full class name's position.
        // The launcher list child at that same index is clicked, and the class of the activity
        // that click starts is built with setup().
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(getClass().getPackage().getName() + "." + screen);
        assertTrue(screen + " is on the launcher", entry >= 0);
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Intent started = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        activity = controller.get();
        // The screen is counted as open only once its adapter exists and has at least one row,
        // because rows may be loaded after the activity resumes.
        host.waitUntil("the playlist's rows", () -> adapter() != null && adapter().getItemCount() > 0);
    }

    private void restart() throws Exception {
        // The old screen is destroyed and the host is pumped before a new one is opened from the
        // launcher, which replaces both controller and activity.
        controller.pause().stop().destroy();
        host.pump();
        open();
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    /**
     * The recycler is scrolled to the row and then measured and laid out at 480 by 4000 pixels, so
     * a view holder is bound for that position before it is looked up.
     */
    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * This yields an empty list while the adapter is null; each row's title is read through row(),
     * which lays the row out first.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; adapter() != null && i < adapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.pump();
    }

    /**
     * A new menu is built and passed through the screen's create and prepare callbacks on each
     * call, so checked states reflect the screen's state at that moment.
     */
    private Menu options() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void selectOption(int itemId) {
        MenuItem item = options().findItem(itemId);
        assertNotNull("option " + itemId, item);
        activity.onOptionsItemSelected(item);
        host.pump();
    }

    /**
     * createContextMenu fills the menu through the row's own context-menu listener, the same way a
     * long press does.
     */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the given group, or null when there is none; callers use the null
     * result to show that an entry is absent.
     */
    private static MenuItem find(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void selectContext(int position, int group) {
        MenuItem item = find(contextMenu(position), group);
        assertNotNull("context group " + group + " on row " + position, item);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** Says yes to what the screen asks: its own dialogs, the settings screen and permissions. */
    private void answerRequests() {
        ShadowActivity shadow = shadowOf(activity);
        // Each of up to 10 rounds first pumps the host and then answers whatever is pending. It
        // stops at the first round in which nothing was answered.
        for (int round = 0; round < 10; round++) {
            host.pump();
            boolean acted = false;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button yes = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (yes != null) {
                    yes.performClick();
                    acted = true;
                }
            }
            // A screen started for a result is taken to be the write-settings screen, so write
            // settings is allowed before RESULT_OK comes back.
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null) {
                allowWriteSettings(true);
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
                acted = true;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The last request stays the same until the screen makes a new one, so comparing with
            // answered keeps one request from being answered twice.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(host.app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
                // every requested permission is reported as granted.
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                acted = true;
            }
            if (!acted) {
                return;
            }
        }
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Activity.APP_OPS_SERVICE);
        // When false the op is set to MODE_ERRORED, so the write-settings check refuses.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sharedText() {
        // This takes the next started activity from the queue, and a chooser is unwrapped to the
        // send intent inside it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a share intent", started);
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- reading the screen

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean visible(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns false when there is no dialog, when it is not showing, or when it lacks the view; a
     * null text only checks that the view is present.
     */
    private boolean dialogShows(int viewId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(viewId) == null) {
            return false;
        }
        return text == null || text.equals(dialogText(viewId));
    }

    /** Closes the dialog as the user does, with its OK button, or by going back. */
    private void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog with no positive button is cancelled instead, the same as pressing back.
        Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (ok != null) {
            ok.performClick();
        } else {
            dialog.cancel();
        }
        host.pump();
    }

    /** All the text the dialog shows. */
    private String dialogTexts() {
        return String.join("\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()));
    }

    /**
     * The walk is depth-first in child order and skips any view that is not visible, together with
     * its children. It collects the text of every TextView, buttons included, and does not look
     * inside one.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private String dialogText(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    // ---- the screen's data

    private String string(String name) {
        // Strings are resolved through the open screen when there is one, and through the
        // application before that.
        return activity != null ? activity.getString(res(name, "string")) : host.app.getString(res(name, "string"));
    }

    private int id(String name) {
        return res(name, "id");
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app's package.
     */
    private int res(String name, String type) {
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    /**
     * The array's name is the screen name plus the suffix; for screen "Audio44406" and suffix
     * "_track_types" that is "Audio44406_track_types".
     */
    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(res(screen + suffix, "array"));
    }

    private int indexOfType(String type) {
        // Rows follow the template, with a podcast's episodes in its place; asset, file and
        // stream entries come before the podcast in every playlist.
        int index = Arrays.asList(array("_track_types")).indexOf(type);
        assertTrue(screen + " has a " + type + " track", index >= 0);
        return index;
    }

    private boolean expandable() {
        return Arrays.asList(array("_track_types")).contains("podcast");
    }

    /**
     * For titles {A, B, P} with types {asset, file, podcast} and episodes E1 and E2, the rows
     * expected are [A, B, E1, E2].
     */
    private List<String> expectedRows(String... episodes) {
        List<String> rows = new ArrayList<String>();
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        for (int i = 0; i < titles.length; i++) {
            if ("podcast".equals(types[i])) {
                rows.addAll(Arrays.asList(episodes));
            } else {
                rows.add(titles[i]);
            }
        }
        return rows;
    }

    /**
     * These tags are what MediaMetadataRetriever returns for the given source when the app reads
     * artist, album and year.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static byte[] feed(String... episodes) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        // Episode i gets the enclosure audio/episode(i+1).mp3 under BASE, so the first two
        // episodes point at paths served in setUp.
        for (int i = 0; i < episodes.length; i++) {
            rss.append("<item><title>").append(episodes[i]).append("</title><description>About ").append(episodes[i])
                    .append("</description><enclosure url=\"").append(BASE).append("audio/episode").append(i + 1)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
