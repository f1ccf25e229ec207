package com.mellazo.qsas.s3rawy;

final class Audio44789$17 implements AudioInfoListener {
    final Audio44789 this$0;
    final AudioItem val$item;

    Audio44789$17(Audio44789 audio44789, AudioItem audioitem) {
        this.this$0 = audio44789;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;

        this.this$0.trackInfoTitle = this.val$item.title;

        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here. The description comes from the item, not from the loaded info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;

        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
