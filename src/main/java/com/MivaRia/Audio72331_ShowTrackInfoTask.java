/*
 * Runnable that shows Audio72331's track info dialog for one item with no tag data, in place of
 * the progress dialog.
 */
package com.MivaRia;

final class Audio72331_ShowTrackInfoTask implements Runnable {
	final Audio72331 outer;
	final AudioItem item;
	
	Audio72331_ShowTrackInfoTask(Audio72331 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}	
	
	@Override
	public final void run() {
		// Same outcome as no tag at all: only the item's title and description are kept before
		// the track info dialog is shown.
		outer.removeDialog(Audio72331.GETTING_TRACK_INFO_DIALOG);
		outer.clearPendingTrackInfo();	
		// clearPendingTrackInfo and resetTrackInfoScroll run before any field is written, so the
		// values set below are the ones the dialog receives.
		outer.resetTrackInfoScroll();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; // unable to retrieve this info
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio72331.TRACK_INFO_DIALOG);
	}
}
