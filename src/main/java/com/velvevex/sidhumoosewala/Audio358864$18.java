package com.velvevex.sidhumoosewala;

final class Audio358864$18 implements Runnable {
    final Audio358864 audio;
    final AudioItem item;

    Audio358864$18(Audio358864 audio358864, AudioItem audioItem) {
        this.audio = audio358864;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio358864.access$5300(this.audio);
        Audio358864.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio358864.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
