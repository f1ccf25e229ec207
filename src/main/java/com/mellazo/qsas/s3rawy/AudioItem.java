package com.mellazo.qsas.s3rawy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is the track's URL, or for an asset the file name inside the
 * playlist's asset folder; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the strings of the AudioNNNNN_track_types arrays.
     */
    public enum TrackType {
        /** A file under assets/&lt;playlist folder&gt;/. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A live SHOUTcast stream. */
        STREAM,
        /** An RSS feed, expanded into one FILE track per enclosure. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "file", "stream" or "podcast", in any case; anything else is a remote file.
         */
        public static TrackType fromString(String type) {
            if (type != null) {
                for (TrackType trackType : values()) {
                    if (trackType.name().equalsIgnoreCase(type.trim())) {
                        return trackType;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in for "no track"; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri is a network URL rather than a file bundled with the app.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * Only remote files that are not live streams can be put in the download cache.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
