package com.MivaRia;

final class Audio533853_TrackInfoListener implements TrackInfoListener
{
	final Audio533853 owner;
	final AudioItem item;

	Audio533853_TrackInfoListener(Audio533853 thisForOwner, AudioItem itemForTrackInfo) {
		owner = thisForOwner;
		item = itemForTrackInfo;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	// for now, till we can find a description
		owner.updateTrackInfoView();
		owner.trackInfoShowing = true;
		owner.refreshTrackInfoDisplay();
		owner.showDialog(2);
	}
}
