package com.mellazo.qsas.s3rawy;

final class Audio44792$17 implements AudioInfoListener {
	
	Audio44792$17(Audio44792 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackInfo trackInfo) {
		// The previous track info is torn down before the new one is built.
		outer.removeDialog(3);
		
		outer.destroyTrackInfo();
		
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
		outer.createTrackInfo();
		
		// This is set before setupMenu, so the menu reflects the open track info.
		outer.showingTrackInfo = true;
		outer.setupMenu();
		
		outer.showDialog(2);
	}
	
	private final Audio44792 outer;
	private final AudioItem item;

}
