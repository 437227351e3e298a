/*
 * The screen's content is an empty frame; its work is the track info dialog, id 2. Callback
 * classes write the six trackInfo fields and showingTrackInfo, then call showDialog(2).
 * onCreateDialog builds the dialog once and keeps its view, and onPrepareDialog copies the fields
 * into that view each time the dialog is shown. Dismissing the dialog clears showingTrackInfo,
 * which stops later preparations from refilling it.
 */
package com.MivaRia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Hosts the track info dialog (2) that its callback classes Audio72334_FetchListener,
 * Audio72334_TrackInfoListener, Audio72334_ShowTrackInfoTask and Audio72334_TrackInfoErrorTask fill
 * and show when a track info fetch ends. It has no track list of its own.
 */
public class Audio72334 extends AndromoActivity {

	/** The dialog-2 rows: title, artist, album, year, stream status block, description. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** The last live-stream URL whose status fetch failed, kept by the stream callback's error method. */
	volatile String lastFailedUrl;
	/** True while dialog 2 is up. */
	boolean showingTrackInfo;
	/** The dialog-2 content view, kept by onCreateDialog so onPrepareDialog can fill it. */
	private View trackInfoView;

	/**
	 * Shows a live stream's status. Only a result other than FetchResult.empty() (compared by
	 * reference) adds the song title and the status lines. Called on the main thread.
	 */
	void showTrackInfo(AudioItem item, FetchResult result) {
		removeDialog(3);
		String meta = "";
		trackInfoTitle = item.title;
		// FetchResult.empty() is compared by identity, so only that exact object or null skips the
		// status lines; trackInfoShoutcast then stays "" and its row is hidden.
		if (result != null && result != FetchResult.empty()) {
			String EOL = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
			// Any non-zero online value counts as online; the lines that follow give current and
			// unique listeners, then peak, max and bitrate, one per line.
			meta = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ EOL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ EOL + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ EOL + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ EOL + getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoShoutcast = meta;
		// A stream result carries no artist, album or year, so these are emptied and their rows
		// hidden.
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoDescription = item.description;
		// The scroll is reset before showDialog, so the reused view opens at the top.
		prepareTrackInfoDialog();
		showingTrackInfo = true;
		showDialog(2);
	}

	/** A new track's info starts at the top of the dialog, wherever the last one was scrolled. */
	void prepareTrackInfoDialog() {
		// trackInfoView is null until dialog 2 is first created, so the first call does nothing.
		if (trackInfoView != null)
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id until removeDialog(id) is called; nothing here removes
		// dialog 2, so the same view is reused and only refilled.
		if (id != 2)
			return super.onCreateDialog(id);
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so onPrepareDialog will not fill the
						// dialog until a callback sets the flag again.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
	}

	/** Fills dialog 2 from the info fields; a row with no value is hidden. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// With the flag off or no view yet, the dialog keeps whatever it was last filled with.
		if (id != 2 || !showingTrackInfo || trackInfoView == null)
			return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showRow(int headingId, int lineId, int textId, String value) {
		// null and "" both hide the heading, its separator line and the text, so a blank row
		// leaves no gap.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/** The screen is only the ground its dialogs show over. */
	@Override
	protected void setContentView() {
		setContentView(new FrameLayout(this));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// false leaves the default status bar colour in place.
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The same search as ParentChecker.isReachable, so Up appears only when a listed parent is
		// declared.
		return ParentChecker.findParent(this) != null;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent candidates come from the activity_000_classes string array and are tried in
		// order.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
