package com.velvevex.sidhumoosewala;

/**
 * Metadata callback bound to one item. A resolved track goes to access$3300 with that item; errors
 * only keep text for two codes.
 */
final class Audio358864$16 implements MetadataTask.DownloadCallback {
    final Audio358864 audio;
    final AudioItem item;

    Audio358864$16(Audio358864 audio358864, AudioItem audioItem) {
        this.audio = audio358864;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        Audio358864.access$3300(this.audio, this.item, resolvedTrack);
    }

    @Override
    public final void onError(String str, int code) {
        // Only results with code -3 or -1 keep the returned text.
        if (code == -3 || code == -1) {
            this.audio.lastTrackInfoHtml = str;
        }
    }
}
