/*
 * Runnable that closes the progress dialog and shows the track-info dialog, filled only from the
 * item's title and description with the artist, album, year and shoutcast fields blanked.
 */
package com.MivaRia;

final class Audio533853_ShowTrackInfoTask implements Runnable
{
	final Audio533853 owner;
	final AudioItem item;

	Audio533853_ShowTrackInfoTask(Audio533853 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio533853.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoShowing = true;
		owner.showDialog(Audio533853.DIALOG_TRACK_INFO);
	}
}
