package com.velvevex.sidhumoosewala;

import android.widget.Toast;

final class Audio358864$19 implements Runnable {
    final Audio358864 audio;

    Audio358864$19(Audio358864 audio358864) {
        this.audio = audio358864;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
