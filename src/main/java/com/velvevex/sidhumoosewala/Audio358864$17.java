package com.velvevex.sidhumoosewala;

final class Audio358864$17 implements TrackInfoCallback {
    final Audio358864 audio;
    final AudioItem item;

    Audio358864$17(Audio358864 audio358864, AudioItem audioItem) {
        this.audio = audio358864;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio358864.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio358864.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio358864.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
