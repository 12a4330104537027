package com.velvevex.sidhumoosewala;

/**
 * Metadata callback bound to one item. A resolved track goes to access$3300 with that item; errors
 * only keep text for two codes.
 */
final class Audio358954$16 implements MetadataTask.DownloadCallback {
    final Audio358954 audio;
    final AudioItem item;

    Audio358954$16(Audio358954 audio358954, AudioItem audioItem) {
        this.audio = audio358954;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        Audio358954.access$3300(this.audio, this.item, resolvedTrack);
    }

    @Override
    public final void onError(String str, int code) {
        // Only results with code -3 or -1 keep the returned text.
        if (code == -3 || code == -1) {
            this.audio.lastTrackInfoHtml = str;
        }
    }
}
