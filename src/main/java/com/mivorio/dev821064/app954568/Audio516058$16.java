package com.mivorio.dev821064.app954568;

final class Audio516058$16 implements MetadataTask.ResultListener
{
	final  Audio516058 outer;
	final AudioItem item;
	
	Audio516058$16(final Audio516058 audio516058, final AudioItem item)
	{
		outer = audio516058;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result)
	{
		Audio516058.access$3300(outer, item, result);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int x)
	{
		// Only error codes -1 and -3 store the returned HTML in lastBadHtml; other codes are
		// ignored.
		if (x == -1 || x == -3)
		{
			outer.lastBadHtml = lastBadHtml;
		}
	}
}
