/*
 * Runnable that ends the lookup for one item by showing dialog 2 with only the item's title and
 * description, leaving artist, album, year and stream text blank.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44792InfoWithoutTagsRunnable implements Runnable {
	
	Audio44792InfoWithoutTagsRunnable(Audio44792 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);
		
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		
		// The pending item was already cleared above, before this flag is set.
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	private final Audio44792 outer;
	private final AudioItem item;

}
