package com.mivorio.dev821064.app954568;

final class Audio516212$18 implements Runnable
  {
      final AudioItem item;
      final Audio516212 owner;

      Audio516212$18(
              Audio516212 audio,
              AudioItem audioItem)
      {
          this.owner = audio;
          this.item = audioItem;
      }

      @Override
      public final void run()
      {
          this.owner.removeDialog(3);
          this.owner.stopAlbumArtImageRunnable();
          this.owner.startAlbumArtImageRunnable();
          this.owner.trackInfoTitle = item.title;
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
          this.owner.trackInfoShoutcast = "";
          this.owner.trackInfoDescription = item.description;
          this.owner.startTrackInfoTextRunnable();
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(2);
      }
  }
