package com.mellazo.qsas.s3rawy;

/**
 * Sets the same fields as the listener does for a null info. The one difference is that
 * the pending item is cleared before the fields are set, not after.
 */
final class Audio44405InfoWithoutTagsRunnable implements Runnable {
	final Audio44405 owner;
	final AudioItem item;
	
	Audio44405InfoWithoutTagsRunnable(Audio44405 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
        // Dismiss progress dialog.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;

        // Show track info dialog without track details.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
