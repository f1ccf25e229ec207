package com.mellazo.qsas.s3rawy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not a bundled asset, executed with its URL (a remote file, or
 * the path of a local or cached one).
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final AudioInfoListener listener;

    public RemoteMetadataTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a URL it can't read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
