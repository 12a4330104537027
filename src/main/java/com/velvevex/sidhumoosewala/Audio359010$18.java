package com.velvevex.sidhumoosewala;

final class Audio359010$18
	implements Runnable
{
	private final Audio359010 outer;
	private final AudioItem item;

	Audio359010$18(Audio359010 audio, AudioItem audioitem)
	{
		super();
		this.outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.setNewTrackSelection();
		// Unlike the TrackInfoCallback path, positionAudio runs here before the track fields are
		// filled.
		outer.positionAudio();
		outer.trackInfoTitle = item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoString();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
