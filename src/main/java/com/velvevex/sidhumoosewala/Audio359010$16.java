package com.velvevex.sidhumoosewala;

final class Audio359010$16
	implements MetadataTask.DownloadCallback
{
	private final Audio359010 outer;
	private final AudioItem item;

	Audio359010$16(Audio359010 audio, AudioItem audioitem)
	{
		super();
		this.outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack paramResolvedTrack)
	{
		outer.showTrackInfo(item, paramResolvedTrack);
	}

	@Override
	public final void onFailure(String paramString, int paramInt)
	{
		// Only codes -3 and -1 record the string. Any other code returns and leaves lastBadHtml
		// unchanged.
		if (paramInt != -3)
		{
			if (paramInt != -1)
				return;
		}
		outer.lastBadHtml = paramString;
	}
}
