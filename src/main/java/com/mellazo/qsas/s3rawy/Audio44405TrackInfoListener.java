package com.mellazo.qsas.s3rawy;

/**
 * Fills the owner's info fields for one item and shows dialog 2.
 */
final class Audio44405TrackInfoListener implements AudioInfoListener {
        Audio44405TrackInfoListener(Audio44405 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		final Audio44405 owner;
		final AudioItem item;
		
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dismiss progress dialog.
            owner.removeDialog(3);
            owner.pendingTask = null;

            // Show track info dialog.
            owner.infoTitle = item.title;
            // A null info still shows the dialog, with artist, album and year blanked so values
            // from a previous track are not kept.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoYear = info.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // Always cleared, whether or not info was found.
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.trackInfoShown = true;
            owner.pendingItem = null;
            owner.showDialog(2);
        }
    }
