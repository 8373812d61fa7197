package com.mivorio.dev821064.app954568;

final class Audio516485$16 implements MetadataFetchTask.ResultListener 
{
	final Audio516485 outer;
	
	final AudioItem item;
	
	Audio516485$16(Audio516485 outer1, AudioItem audioitem)
	{
		super();
		this.outer = outer1;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2)
	{
		Audio516485.access$3300(outer, item, trackInfo2);
	}

	@Override
	public final void onFailure(String jsoup, int code)
	{
		// Only codes -3 and -1 keep the failed input. Other failure codes are ignored.
		switch(code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = jsoup;
		}
	}
}
