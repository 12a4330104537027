package com.velvevex.sidhumoosewala;

import android.widget.Toast;

final class Audio359010$19
	implements Runnable
{
	private final Audio359010 outer;

	Audio359010$19(Audio359010 audio)
	{
		super();
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
		// hidden behind it.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
