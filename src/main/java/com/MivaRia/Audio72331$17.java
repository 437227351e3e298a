package com.MivaRia;

final class Audio72331$17 implements TrackInfoListener {
	final Audio72331 outer;
	final AudioItem item;
	
	Audio72331$17(Audio72331 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 and cancels the task before the fields are filled. A null trackInfo
		// blanks artist, album and year, while title and description always come from the item.
		outer.removeDialog(3);
		outer.cancelTask();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.saveTrackInfo();
		outer.showingTrackInfo = true;
		outer.updateButtonStyles();
		outer.showDialog(2);
	}
}
