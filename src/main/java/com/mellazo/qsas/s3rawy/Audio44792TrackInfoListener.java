package com.mellazo.qsas.s3rawy;

final class Audio44792TrackInfoListener implements AudioInfoListener {
	
	Audio44792TrackInfoListener(Audio44792 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The finished lookup is cleared before the new info is filled in.
		outer.removeDialog(3);
		
		outer.pendingTask = null;
		
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks the fields rather than leaving values from an earlier track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		
		// The pending item is cleared once the info is marked as showing.
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		
		outer.showDialog(2);
	}
	
	private final Audio44792 outer;
	private final AudioItem item;

}
