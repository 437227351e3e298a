/*
 * Receives fetched tag fields, closes the progress dialog and shows the track-info dialog with the
 * item's own title and description.
 */
package com.MivaRia;

final class Audio533853_TrackInfoListener implements TrackInfoListener
{
	final Audio533853 owner;
	final AudioItem item;

	Audio533853_TrackInfoListener(Audio533853 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(String title, String album, String artist, String year) {
		owner.removeDialog(Audio533853.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// If any of the three came back, all three are copied as given, so some may be null; they
		// are blanked only when all are null.
		if (artist != null || album != null || year != null) {
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	// for now, till we can find a description
		owner.trackInfoShowing = true;
		owner.refreshTrackInfoDisplay();
		owner.showDialog(Audio533853.DIALOG_TRACK_INFO);
	}
}
