/*
 * Listener for a stream metadata download of one captured item, reporting back to the owning
 * Audio44791 screen.
 */
package com.mellazo.qsas.s3rawy;

/**
 * The stream status is passed to showTrackInfo for the captured item.
 */
final class Audio44791StreamInfoListener implements StreamMetadataTask.DownloadListener {

     final Audio44791 audio;
     final AudioItem item;

     Audio44791StreamInfoListener(Audio44791 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String resultString, int method) {
        // Codes -3 and -1 both store the error text in lastBadHtml, and any other code leaves it
        // unchanged.
        switch (method) {
            case -3:
            case -1:
                audio.lastBadHtml = resultString;
                break;
        }
    }
}
