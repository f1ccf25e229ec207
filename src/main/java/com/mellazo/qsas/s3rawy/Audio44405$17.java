package com.mellazo.qsas.s3rawy;

/**
 * Fills the owner's info fields for one item and shows dialog 2.
 */
final class Audio44405$17 implements AudioInfoListener {
        Audio44405$17(Audio44405 this$0, AudioItem val$item) {
			owner = this$0;
			item = val$item;
		}
		
		final Audio44405 owner;
		final AudioItem item;
		
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dismiss progress dialog.
            owner.removeDialog(3);
            Audio44405.access$5300(owner);

            // Show track info dialog.
            owner.infoTitle = item.title;
            // A null info still shows the dialog, with artist, album and genre blanked so values
            // from a previous track are not kept.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoGenre = info.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // Always cleared, whether or not info was found.
            owner.infoComment = "";
            owner.infoFileName = item.fileName;
            Audio44405.access$5100(owner);
            owner.trackInfoShown = true;
            Audio44405.access$5500(owner);
            owner.showDialog(2);
        }
    }
