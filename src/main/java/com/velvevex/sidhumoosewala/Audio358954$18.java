package com.velvevex.sidhumoosewala;

final class Audio358954$18 implements Runnable {
    final Audio358954 audio;
    final AudioItem item;

    Audio358954$18(Audio358954 audio358954, AudioItem audioItem) {
        this.audio = audio358954;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio358954.access$5300(this.audio);
        Audio358954.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio358954.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
