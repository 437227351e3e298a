/*
 * Stores the tags read for one item on Audio72331 next to that item's title and description, then
 * opens the track info dialog.
 */
package com.MivaRia;

final class Audio72331_TrackInfoListener implements TrackInfoListener {
	final Audio72331 outer;
	final AudioItem item;
	
	Audio72331_TrackInfoListener(Audio72331 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfoFetched(String title, String album, String artist, String year) {
		// Dismisses the progress dialog and clears the task before the fields are filled. No tag at
		// all blanks artist, album and year, while title and description always come from the item.
		outer.removeDialog(Audio72331.GETTING_TRACK_INFO_DIALOG);
		outer.clearPendingTrackInfo();

		outer.trackInfoTitle = item.title;
		// A single non-null tag copies all three as given, so absent ones stay null; only when all
		// three are null do they become empty strings.
		if (artist != null || album != null || year != null) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(Audio72331.TRACK_INFO_DIALOG);
	}
}
