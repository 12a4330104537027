package com.velvevex.sidhumoosewala;

final class Audio359010$17
	implements TrackInfoCallback
{
	private final Audio359010 outer;
	private final AudioItem item;

	Audio359010$17(Audio359010 audio, AudioItem audioitem)
	{
		super();
		this.outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		outer.removeDialog(3);
		outer.setNewTrackSelection();
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings, so no values from an
		// earlier track are shown.
		if (paramTrackInfo != null)
		{
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must all be set before prepareTrackInfoString, which must run before dialog 2
		// is shown.
		outer.prepareTrackInfoString();
		outer.showingTrackInfo = true;
		outer.positionAudio();
		outer.showDialog(2);
	}
}
