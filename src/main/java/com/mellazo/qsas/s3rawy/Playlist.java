package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, with the current track, the play order and the modes.
 * Built by a {@link PlaylistExpander} and saved and loaded by a {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_COMPLETED
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    private static final Random random = new Random();

    /** The owning screen's class name. */
    public String id;
    /** "AudioNNNNN/playlist_K". */
    public String name;
    /** The asset folder of the playlist's asset tracks, "AudioNNNNN/playlist_K". */
    public String folder;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: every index once. Followed only in SHUFFLE mode. */
    private int[] order;
    private volatile int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Does nothing.
     */
    public static void verify() {
    }

    /**
     * True when the playlist has a podcast entry, which is expanded from its feed at run time.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            String[] types = context.getResources().getStringArray(typesResId);
            String[] files = context.getResources().getStringArray(filesResId);
            for (int i = 0; i < types.length && i < files.length; i++) {
                if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST
                        && files[i] != null && files[i].length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays: nothing to expand.
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index with no item is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current track one step back in play order. At the start it wraps to the last
     * track only when repeating all tracks. Returns false when it did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        if (position > 0) {
            currentIndex = playOrder(position - 1);
        } else if (position == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the current track one step on in play order. A track that ended is played again when
     * repeating one track; at the end of the list it wraps to the first track only when repeating
     * all tracks. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playOrder(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes a new random play order, with the current track first so that the others all follow.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        order = newOrder;
    }

    /**
     * True for the same object, or for a list of the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)) || order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other list is this screen's playlist, even as another object.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Position of the current track in play order, -1 when there is none. */
    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the screen's four track arrays: straight from the resources, or
     * expanding each podcast entry into the tracks of its feed.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED
        }

        public String name;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the four arrays, without the network.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromString(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each podcast entry replaced by the tracks of its
         * feed. Runs on the caller's thread and stops between entries once cancelled; a feed that
         * can't be read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * Null when a feed could not be read.
         */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.folder = name;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Adds one FILE track per item enclosure of the RSS feed at the URL.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                List<AudioItem> feedItems = new ArrayList<AudioItem>();
                boolean inItem = false;
                String title = "";
                String description = "";
                String enclosure = null;
                boolean sawChannel = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("channel".equals(tag)) {
                            sawChannel = true;
                        } else if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            description = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null && enclosure.length() > 0) {
                            feedItems.add(new AudioItem(enclosure, title.trim(), description.trim(), AudioItem.TrackType.FILE));
                        }
                    }
                }
                if (!sawChannel) {
                    throw new IOException("Not an RSS feed: " + feedUrl);
                }
                items.addAll(feedItems);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load or save. */
        public volatile FileState state = FileState.PENDING;
        /** When the playlist was saved, in ms since the epoch; valid after load(). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            begin();
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                fail();
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * The playlist that load() read.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. The file is
         * replaced only once it has been written whole.
         */
        public void save(Context context, String filename) throws IOException {
            begin();
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                temp.delete();
            }
        }

        private void begin() {
            if (state != FileState.CANCELLED) {
                state = FileState.RUNNING;
            }
        }

        private void finish() {
            if (state != FileState.CANCELLED) {
                state = FileState.FINISHED;
            }
        }

        private void fail() {
            if (state != FileState.CANCELLED) {
                state = FileState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            String expansionMode = json.optString("expansionMode", null);
            playlist.expansionMode = expansionMode != null ? ExpansionMode.valueOf(expansionMode) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("order");
            if (order.length() != items.size()) {
                throw new JSONException("Play order does not match the items");
            }
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
