/*
 * Tests Playlist on its own, without a service: stepping with next and previous under each repeat
 * mode, a shuffle that reaches every track, and a round trip through PlaylistFile. Every test
 * builds its playlist with playlist(size), which makes asset tracks whose file names also serve as
 * their titles and descriptions.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules that the managers, screens and player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.mellazo.qsas.s3rawy.Audio44787", "Audio44787/playlist_9");
        // The file names array is passed three times, as files, titles and descriptions.
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = playlist(3);
        // A new playlist starts before its first track, so the first next() lands on index 0 and
        // returns true.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without a repeat mode, next() at the last index returns false and leaves the index where
        // it was; previous() at index 0 behaves the same way below.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous() from 0 goes to 2, and a completed track at 2 goes
        // on to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // Repeating one track replays it when it ends, but the user can still move on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(7);
        // Shuffling after the index is set at 7 means the walk below starts from track 7.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // Each next() must reach a track not seen before, and the walk ends when next() returns
        // false.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Reaching 20 distinct indices means the walk from track 7 to the end of the shuffled
        // order covered every track.
        assertEquals(20, played.size());
    }

    @Test
    public void savedFileKeepsItemsModesAndCurrentIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(5);
        playlist.getItem(3).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffle();
        // The index is set after shuffling, so the file has to keep both the shuffled order and
        // the index.
        playlist.setCurrentIndex(3);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        Playlist loaded = file.getPlaylist(app);
        // The save stamps the file with the time of saving, which is no earlier than the time
        // taken just before it.
        assertTrue(file.timestamp >= before);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("Audio44787/playlist_9", loaded.folder);
        // hasSameOrder checks that the shuffled play order survived the round trip, not just the
        // set of tracks.
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Artist", loaded.getItem(3).artist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // expansionMode is never set in this test, and the loaded playlist reports AUTOMATIC.
        assertEquals(Playlist.ExpansionMode.AUTOMATIC, loaded.expansionMode);
        assertEquals(3, loaded.getCurrentIndex());
    }
}
