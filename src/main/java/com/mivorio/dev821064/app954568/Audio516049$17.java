/*
 * Closes dialog 3, fills the Audio516049 track info fields for one AudioItem and opens dialog 2.
 * Artist, album and year come from the TrackInfo, or are empty when it is null, while title and
 * description always come from the item and the shoutcast field is cleared.
 */
package com.mivorio.dev821064.app954568;

final class Audio516049$17 implements TrackInfoCallback {
final Audio516049 this$0;
	final AudioItem item;

	Audio516049$17(Audio516049 audio516049, AudioItem audioitem) {
		this.this$0=audio516049;item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio516049.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
			if (trackinfo != null) {
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			Audio516049.access$5100(this$0);
			this$0.showingTrackInfo = true;
			// Here access$5500 runs after the fields are filled.
			Audio516049.access$5500(this$0);
			this$0.showDialog(2);
	}
}
