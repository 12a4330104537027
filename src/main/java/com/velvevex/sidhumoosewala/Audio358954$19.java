package com.velvevex.sidhumoosewala;

import android.widget.Toast;

final class Audio358954$19 implements Runnable {
    final Audio358954 audio;

    Audio358954$19(Audio358954 audio358954) {
        this.audio = audio358954;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
