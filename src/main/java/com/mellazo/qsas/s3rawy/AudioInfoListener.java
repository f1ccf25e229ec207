package com.mellazo.qsas.s3rawy;

/**
 * Receives the tags read by an AssetInfoTask or a RemoteMetadataTask, on the main thread.
 */
public interface AudioInfoListener {
    /**
     * @param info the tags, or null when the track has none or can't be read
     */
    void onTrackInfo(TrackInfo info);
}
