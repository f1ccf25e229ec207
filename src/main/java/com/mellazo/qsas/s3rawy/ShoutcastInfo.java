package com.mellazo.qsas.s3rawy;

/**
 * The status of a SHOUTcast server, as its /7.html page gives it. A status of 0 means the
 * server is offline.
 */
public class ShoutcastInfo {
    // Compared by reference: the screens show no server lines for this one.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The info delivered when the status could not be had; always the same instance.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server gives none, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
