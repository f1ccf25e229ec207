package com.mellazo.qsas.s3rawy;

/**
 * Tags read from an audio file. Any field may be null when the file has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
