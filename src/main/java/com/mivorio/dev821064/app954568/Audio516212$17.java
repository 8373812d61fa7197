package com.mivorio.dev821064.app954568;

final class Audio516212$17 implements TrackInfoTask.Listener {
	
  final Audio516212 owner;
  final AudioItem item;

 Audio516212$17(
         Audio516212 audio,
         AudioItem audioItem)
 {
     this.owner = audio;
     this.item = audioItem;
 }

@Override
 public final void onTrackInfoReady(TrackInfo2 trackInfo)
 {
     // The old dialog is removed before the info dialog is shown. Album art is stopped so it can
     // restart for this item.
     this.owner.removeDialog(3);
     this.owner.stopAlbumArtImageRunnable();
     this.owner.trackInfoTitle = item.title;
     if (trackInfo != null)
     {
             this.owner.trackInfoArtist = trackInfo.artist;
             this.owner.trackInfoAlbum = trackInfo.album;
             this.owner.trackInfoYear = trackInfo.year;
     }
     else
     {
             // Cleared so a previous track's artist, album and year don't stay on screen.
             this.owner.trackInfoArtist = "";
             this.owner.trackInfoAlbum = "";
             this.owner.trackInfoYear = "";
     }
     this.owner.trackInfoShoutcast = "";
     this.owner.trackInfoDescription = item.description;
     this.owner.startTrackInfoTextRunnable();
     // Set before the dialog is shown so the owner treats the info as visible.
     this.owner.showingTrackInfo = true;
     this.owner.startAlbumArtImageRunnable();
     this.owner.showDialog(2);
 }

 // A failed read shows the item's own data.
 @Override
 public final void onTrackInfoFailed()
 {
     onTrackInfoReady(null);
 }
 
}
