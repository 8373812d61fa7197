/*
 * Shows the track info dialog for one item using only its title and description, with the other
 * fields blanked.
 */
package com.mivorio.dev821064.app954568;

final class Audio515489$18 implements Runnable
{
	final Audio515489 this$0;
	final AudioItem val$item;

	Audio515489$18(Audio515489 audio,AudioItem item)
	{
		this.this$0 = audio;
		val$item = item;
	}

	@Override
	public void run()
	{
		this$0.removeDialog (3);

		this$0.clearTrackInfo();
		// Unlike the metadata callback, this refreshes the dialog before the new fields are set.
		this$0.refreshTrackInfoDialog();

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog (2);
	}
}
