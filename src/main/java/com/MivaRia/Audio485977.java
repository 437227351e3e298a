/*
 * Runs a screen that lists the audio tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and seek controls. The playlist
 * is either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by the Audio485977_PlaylistManager service, whose results come back as local
 * broadcasts. A second bound service, AudioCacheService, backs per-track downloads, and
 * CacheSyncTask reconciles its entries with the files on disk and with what is playing. Local
 * broadcasts from the audio service keep the seek bar, times, title and play/pause buttons in
 * step. Context-menu actions set ringtones through a permission round trip, share text, and open a
 * track-info dialog whose data is fetched by a background task.
 */
package com.MivaRia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows of AudioListAdapter.
 */
public class Audio485977 
	extends
		AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{

	private static boolean firstLaunch = true;
	
	/**
	 * Held statically, so one checker is shared by every instance; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Takes the vibrant toolbar swatch when one is delivered, and is then used as the background
	 * of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view exists, so checks
	 * against the no_track string can decide whether a new title may overwrite it.
	 */
	private String statusText;

	/** The audio service. */
	private AudioService audioService;
	/**
	 * Registered in onStart only while null and unregistered and cleared in onStop, so no more
	 * than one receiver is registered at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog; each is saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, 
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
	 * and, when restored, marks track info as pending in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch returned nothing; a stream with this URI is not
	 * fetched again and its dialog is filled from an empty result. Written from the handler and
	 * read when preparing the dialog.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether
	 * onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once the playlist and service are
	 * both ready, then clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view is expanded as a progress indicator; null until the
	 * menu is built and whenever the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh indicator made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; on service connection it may be replaced by the service's
	 * own instance when both hold the same list, so the two then share state.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	 /**
	  * -1 means the default listening label has not been resolved yet; onCreate resolves it once.
	  */
	 int defaultLabelId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) kept across the permission dialogs and
	 * settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position of the track a pending ringtone request is for; -1 when none.
	 */
	private int pendingRequestItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default tints until applyColors derives them from the toolbar theme or swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/** Flag indicating that activity is attempting to bind to service. */
	private boolean 
		serviceBound = false, 
		bindRequested = false,
		ringtoneEnabled = true,
		notificationEnabled = true,
		alarmEnabled = true,
		shareEnabled = true,
		shareActionEnabled = true;

	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;

	/** The desired track index to play after service binds. */
	private int autoPlayTrack = -1;
	
	
	
	/**
	 * Builds the share text for an item: title, then artist, album and year in parentheses, then
	 * the URI when shareable. For title "Song", artist "A", no album and year "1999" the text is
	 * "Song (A, 1999)" before being put into the listening_to string. Without a title only the URI
	 * is used; with a null item the empty text is still formatted.
	 */
	String describeNowPlaying( AudioItem item )
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				desc = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of the three parts is present,
				// and commas go only between parts that are present.
				if (gotArtist || gotAlbum || gotYear)
				{
					desc += " (";
					if (gotArtist)
					{
						desc += artist;
						if (gotAlbum)
							desc += ", " + album;
						if (gotYear)
							desc += ", " + year;
					}
					else if (gotAlbum)
					{
						desc += album;
						if (gotYear)
							desc += ", " + year;
					}
					else if (gotYear)
						desc += year;
					desc += ")";
				}
				// The URI is appended only on the titled branch; the untitled branch already uses
				// the URI as the whole text.
				if (item.isShareableUri())
				{
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			}
			else
			{
				final String url = item.uri;
				if (url != null && url.length() > 0)
					desc = item.uri;
			}
		}
		return getString(R.string.listening_to, desc);
	}
	
	
	/**
	 * A null URL never counts as new, so a stream without a URI is always sent down the path that
	 * skips fetching.
	 */
	boolean isNewFailure( String url ) {
		return (url != null && !url.equals(lastFailedUrl));
	}
	
	
	/**
	 * Fills the track-info fields for a live stream. A null result, or the shared empty result
	 * compared by reference, leaves only the item title. Otherwise a non-empty song title is added
	 * after two line separators, e.g. "Station" then a blank line then "Now Song", and the stream
	 * status is one block of online state, listener counts, peak, maximum and bitrate, one per
	 * line.
	 */
	void fillStreamInfo( AudioItem item, FetchResult result ) {
		if (result == null
		|| result == FetchResult.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			final String eol = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			// An online value of 0 means offline. Any other value means online.
			trackInfoShoutcast = getString((result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				+ eol
				+ getString(R.string.metadata_current_listeners,
						result.currentListeners, result.uniqueListeners)
				+ eol
				+ getString(R.string.metadata_peak_listeners,
						result.peakListeners)
				+ eol
				+ getString(R.string.metadata_max_listeners,
						result.maxListeners)
				+ eol
				+ getString(R.string.metadata_bitrate,
						result.bitrate);
		}
		// Streams have no album, artist or year, so these are blanked to hide their sections in
		// the dialog.
		trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	
	/**
	 * Callback for the stream-info fetch. It clears the task and pending item at once, then on the
	 * UI thread closes the progress dialog, fills and opens the info dialog with the scroll reset
	 * to the top.
	 */
	private void showStreamInfo( final AudioItem item, final FetchResult result ) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Records the URI only when the fetch gave no data and the URI differs from
					// the one already recorded, so later requests for that stream skip the fetch.
					if (isNewFailure(item.uri) && (result == null || result == FetchResult.empty()))
						lastFailedUrl = item.uri;
				}
			});
		}
	}
	
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button value;
	 * cancelAction covers the back key and outside touches.
	 */
	void showConfirmDialog( String msg,
			DialogInterface.OnClickListener clickAction,
			DialogInterface.OnCancelListener cancelAction )
	{
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, clickAction)
		.setNegativeButton(android.R.string.cancel, clickAction)
		.setOnCancelListener(cancelAction)
		.create()
		.show();
	}
	
	
	/**
	 * Sets a ringtone of the given type (1, 2 or 3) for a list position, first making sure
	 * external-storage write permission is held. The type doubles as the permission request code
	 * so onRequestPermissionsResult can map the answer back to a RingtoneManager type.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		// Stored before the permission check so the rationale dialog and the permission callback
		// can still find the request.
		pendingRequestCode = type;
		pendingRequestItem = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the system request is made only after the user accepts the
			// explanation; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
								
							case Dialog.BUTTON_POSITIVE:
								String permission = 
									Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio485977.this, 
										new String[] {permission}, pendingRequestCode);
								break;
								
							default:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingRequestCode = -1;
						pendingRequestItem = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, 
						new String[] {permission}, type);
			}
			// Without the permission the work stops here and resumes in
			// onRequestPermissionsResult.
			return;
		}
		// Types other than 1, 2 and 3 do nothing but still clear the pending request below.
		switch (type)
		{
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}
	

	/**
	 * Asks the playlist manager to load the saved playlist file when it is no newer than maxAge
	 * milliseconds; a maxAge of 0 is passed when track info is being restored. The answer arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent("com.MivaRia.Audio485977.PlaylistManager.action.LOAD", null, 
				this, Audio485977_PlaylistManager.class);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio485977_playlist.json");
		intent.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and shows the toast text when it is
	 * non-empty. Menu callers pass null to stay silent.
	 */
	void setShuffleMode( Playlist.ShuffleMode mode, String toast ) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = (audioService != null ?
				audioService.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the activity's; when
			// both hold one instance, it was just shuffled above and a second shuffle is skipped.
			if (mode == Playlist.ShuffleMode.SHUFFLE
			&& (playlist == null || !p.hasSameOrder(playlist)))
				p.shuffle();
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}
	
	
	/**
	 * SHUFFLE keeps the current icon and tints it with the primary colour; SEQUENTIAL and any
	 * other mode reset the icon and use the secondary colour.
	 */
	void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
    ImageButton sb = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (sb != null)
		{
			int indicatorColor = secondaryColor;
			switch (mode)
			{
				case SEQUENTIAL:
					sb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = secondaryColor;
					break;
					
				case SHUFFLE:
					indicatorColor = primaryColor;
					break;
					
				default:
					sb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = secondaryColor;
					sb.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			sb.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary colour. The final colour filter replaces the
	 * one set in the ALL_TRACKS case.
	 */
	void updateRepeatIndicator( Playlist.RepeatMode mode ) {
		ImageView rb = (ImageView) findViewById(R.id.indicator_repeat);
		if (rb != null) {
			int indicatorColor = secondaryColor;
			switch (mode) {
				case OFF:
					rb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = secondaryColor;
					break;
				case ONE_TRACK:
					rb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = primaryColor;
					break;
				case ALL_TRACKS:
					rb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					rb.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					indicatorColor = primaryColor;
					break;
				default:
					rb.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = secondaryColor;
					rb.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			rb.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}


  /**
   * Stored preference first, then the playlist, then the service, then OFF. The fallbacks are
   * taken only when getPrefs returns null, since a missing key already yields OFF.
   */
  Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}


	/**
	 * Same order as getRepeatMode, ending at SEQUENTIAL; a missing key yields SEQUENTIAL from the
	 * preferences.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}


  /**
   * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.RepeatMode.valueOf(
					prefs.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) :
				null);
	}


  /**
   * Reads the key written by setShuffleMode; an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null);
	}


	/**
	 * Reads the activity-private preferences from getPreferences, a different file from getPrefs,
	 * and scrolls to the saved first row, 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}


  /**
   * Saves the first fully visible row, with the playback state and current index of the playlist.
   * A -1 result, meaning no row is fully visible, is stored as 0.
   */
  private void saveScrollPosition() {
  	LinearLayoutManager llm = layoutManager;
		if (llm != null) {
			int pos = llm.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}


  /**
   * True only when the service exists and holds the same list as the activity by isSameList; most
   * controls are enabled and most broadcasts handled only in that case.
   */
  private boolean isPlayingCurrentPlaylist() {
  	return (audioService != null
  			&& playlist != null
  			&& playlist.isSameList(audioService.getPlaylist()));
  }

  
	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Expands the refresh item's action view as a busy indicator, or defers the start until
	 * onCreateOptionsMenu when the menu is not built yet.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}


	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}


  /**
   * Rebuilds the player area from the service state. The seek bar is looked up again each time
   * because onStop clears it. When the service plays this playlist the bar is enabled, sized to
   * the duration and set to the position, and the one-second progress loop starts if playing;
   * otherwise everything resets to 0:00 and the no_track title.
   */
  private void refreshPlayerUi() {
  	seekBar = (SeekBar) findViewById(R.id.seekbar);
  	if (seekBar != null) {
  		if (audioService != null
  		&& isPlayingCurrentPlaylist()) {
  			seekBar.setEnabled(true);
  			if (audioService.hasTrack()) {
  	    	seekBar.setMax(audioService.getDuration());
  				// The title is replaced only when nothing real is shown, so an error or status
  				// text already on screen stays.
  				if (trackTitleView == null
  						|| statusText == null
  						|| statusText.equals(getString(R.string.no_track)))
  					setTrackTitle(audioService.getNowPlayingText());
  				String timeString;
    			int pos = audioService.getCurrentPosition();
    			// A position of -1 means the service has none; the bar and time fall back to 0 and
    			// "0:00", and a duration of -1 gives "0:00" the same way.
    			if (pos != -1) {
    	    	seekBar.setProgress(pos);
    				timeString = TimeFormatter.format(pos);
    			}
    			else {
    	    	seekBar.setProgress(0);
    	    	timeString = "0:00";
    			}
  		    setCurrentTime(timeString);
  				int duration = audioService.getDuration();
  		  	timeString = (duration != -1 ?
  		  			TimeFormatter.format(duration) : "0:00");
  		    setTotalTime(timeString);
  		    if (audioService.isPlaying())
  		    	seekBar.postDelayed(progressUpdater, 1000);
  			} else {
  				seekBar.setProgress(0);
  			}
  	    seekBar.setOnSeekBarChangeListener(
  	    		new SeekBar.OnSeekBarChangeListener() {
  	    	@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  	    		// Only user drags are acted on; the service seeks only if it still plays this
  	    		// playlist, but the time label follows the drag either way.
  	    		if (fromUser && audioService != null) {
  	    			if (isPlayingCurrentPlaylist())
  		    			audioService.seekTo(progress);
  		    		setCurrentTime(TimeFormatter.format(progress));
  	    		}
  	    	}
  	    	@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
  	    	@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
  	    });
  	    updatePlayPauseButtons(audioService.isPlaying());
    	} else {
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
    		updatePlayPauseButtons(false);
    		setCurrentTime("0:00");
    		setTotalTime("0:00");
    		setTrackTitle(getString(R.string.no_track));
    		startTimeBlink();
    		RecyclerView.Adapter a = recyclerView.getAdapter();
    		if (a != null)
    			a.notifyDataSetChanged();
  		}
    }
  } 


  private void updatePlayPauseButtons(boolean playing) {
  	// Playback of another list is shown as not playing, so the play button stays visible.
  	playing &= isPlayingCurrentPlaylist();
  	if (playButton == null)
  		playButton = (ImageButton) findViewById(R.id.play);
  	if (playButton != null) {
  		if (playing)
  			playButton.setVisibility(View.GONE);
  		else
  			playButton.setVisibility(View.VISIBLE);
  	}
  	if (pauseButton == null)
  		pauseButton = (ImageButton) findViewById(R.id.pause);
  	if (pauseButton != null) {
  		if (playing)
  			pauseButton.setVisibility(View.VISIBLE);
  		else
  			pauseButton.setVisibility(View.GONE);
  	}
  }

  
	/**
	 * Blinker.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Each run flips the current-time view between shown and hidden, so repeated runs make it
		// blink while playback is paused.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeBlinkVisible ? 
						View.VISIBLE : View.INVISIBLE));
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	

	/** 
	 * Service connection listener. Connects to the audio service. 
	 */
  private ServiceConnection audioConnection = new ServiceConnection() {

  	/** Connect to the service. */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The bound instance is read from the binder; a null result is allowed and every use
			// below checks for it.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			refreshPlayerUi();
			// When the service is paused on this playlist, the time display starts blinking at
			// once rather than waiting for the next state broadcast.
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null)
					blinkTask.start();
			}
			// Reconciles the two playlists. If the service already holds a non-empty copy of the
			// same list, the activity adopts the service's instance and hands it to the adapter;
			// if the service holds nothing, it gets the activity's list. A different non-empty
			// list in the service is left alone.
			if (playlist != null
			&& audioService != null) {
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSameList(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent wins over a plain pending auto-play,
				// which starts track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshed here because the mode fallbacks may now come from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Disconnect from the service. */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
  };

  
	/** 
	 * Service connection listener. Connects to the cache service. 
	 */
  private ServiceConnection cacheConnection = new ServiceConnection() {

  	/** Connect to the service. */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// On connection the cache service is pointed at its current data file and this
			// screen's cache file is merged into it, then CacheSyncTask reconciles entries with
			// the playlist.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile("Audio485977_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio485977.this;
			cacheTask.execute();
		}

		/** Disconnect from the service. */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The cache session is dropped with the connection.
			cacheBound = false;
			cacheSession = null;
		}
  };

	
  /**
	 * Track play-time update task. 
	 */
	private Runnable progressUpdater = new Runnable() {
		// Updates the bar and time once and reposts itself every second while the service is
		// playing, so the loop ends by itself on pause or stop. A position of -1 is passed to the
		// bar as is while the time shows 0:00.
		@Override
		public void run() {
	  	if (audioService != null) {
	  		if (seekBar != null) {
	    		String timeString;
	    		int pos = audioService.getCurrentPosition();
	    		if (pos != -1) {
	    	    	seekBar.setProgress(pos);
	    			timeString = TimeFormatter.format(pos);
	    		}
	    		else {
	    	    	seekBar.setProgress(pos);
	    	    	timeString = "0:00";
	    		}
	    	    setCurrentTime(timeString);
	    	    if (audioService.isPlaying()) {
		    		seekBar.postDelayed(progressUpdater, 1000);
	    	    }
	  		}
	  	}
	  }
	};

	
	/**
	 * Broadcast receiver for AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen does not reflect
			// playback it did not start.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {
	    	String stateStr = intent.getStringExtra(
	    			"com.MivaRia.extra.STATE");
				intent.getIntExtra(
	    			"com.MivaRia.extra.PLAYER_TYPE", 0);
	  		// The state extra must hold a PlaybackState name; a missing extra makes valueOf fail.
	  		switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing shows the new title and pause button, stops any blink and resets the
				// time to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
	    	    startTimeBlink();
	    	  	if (seekBar != null)
	    	  		seekBar.setProgress(0);
	  	    setCurrentTime("0:00");
	  	    break;
	  		case Stopped:
		    	// The seek bar may have been cleared in onStop, so it is looked up again before
		    	// resetting.
		    	if (seekBar == null)
		    		seekBar = (SeekBar) findViewById(R.id.seekbar);
		    	if (seekBar != null)
		    		seekBar.setProgress(0);
				  setCurrentTime("0:00");
				  updatePlayPauseButtons(false);
				  startTimeBlink();
					// After a stop the title is cleared unless the placeholder is already shown.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
	  		  break;
	  		case Paused:
					updatePlayPauseButtons(false);
	    		if (blinkTask != null)
	    			blinkTask.start();
	  			break;
	  		// Playing rebuilds the player area, which also restarts the progress loop.
	  		case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
	    	    startTimeBlink();
  				break;
				default:
					break;
				}
	  		// Every state change redraws the list so the rows can show the new state.
	  		RecyclerView.Adapter a = recyclerView.getAdapter();
	  		if (a != null)
	  			a.notifyDataSetChanged();
			}
			else if ("com.MivaRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
	    		int pos = intent.getIntExtra(
	    				"com.MivaRia.extra.SEEK_POSITION", 0);
	    		seekBar.setProgress(pos);
	    	  setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra(
						"com.MivaRia.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; a real text is blanked while the service
				// is stopped and a real title is shown, matching the Stopped handling above.
				if (msg == null || msg.length() == 0)
					msg = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					msg = "";
				setTrackTitle(msg);
			}
			else if ("com.MivaRia.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.MivaRia.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra(
						"com.MivaRia.extra.ERROR_MESSAGE");
				// Errors are shown in the title line instead of a dialog.
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	} // public class AudioServiceReceiver extends BroadcastReceiver


	/**
	 * Broadcast receiver for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.MivaRia.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	} // public class SetRingtoneReceiver extends BroadcastReceiver


	/**
	 * Determines whether the current phone is an actual phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Determines whether the system setting-alteration permission 
	 * is held by this package.
	 */
	private boolean canWriteSettings() {
		// Below API 23 (M) there is no runtime check for writing system settings, so true is
		// returned.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true);
	}


	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type )
	{
		int strId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);				
		}
		return getString(strId);
	}
  
  
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones, that the device is a phone. Each failure
	 * shows a long toast; success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, int type)
  {
  	if (Audio485977.isExternalStorageMounted())
  	{
  		if (playlist != null)
  		{
  			AudioItem item = (playlist.isValidIndex(itemIndex)
  					? playlist.getItem(itemIndex) : null);
  			if (item != null)
  			{
  				if (item.type.isLiveStream())
  				{
  					String msg = getString(
	  					R.string.unable_to_set_live_stream,
	  					getRingtoneTypeName(type));
  					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  					return;
  				}
  				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
  				{
  					String msg = getString(
  							R.string.unable_to_set_ringtone_on_wifi);
  					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  					return;
  				}
		  		Intent intent = new Intent(this, SetRingtoneService.class);
  				intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
  				intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  				intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", type);
  				startService(intent);
  				return;
  			}
  			else
  				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	  					Toast.LENGTH_LONG).show();
  		}
  		else
  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  	}
  	else
  	{
  		String msg = getString(
  				R.string.unable_to_set_no_external_storage,
  				getRingtoneTypeName(type));
  		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  	}
  }
  
  
	/**
	 * Binds the playlist to the list and starts any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
				  this, this, this, playlist,
				  R.layout.audio_list_row_audio485977); 
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null
		&& audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				// The requested track is consumed even when it was not played.
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !sameList))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}


  /**
   * Repeat and shuffle modes are kept in this named preferences file, apart from the
   * activity-private file that holds the scroll row.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.MivaRia.AudioActivity", Context.MODE_PRIVATE);
  }


	private void setTrackTitle( String title ) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}


	private void setTotalTime( String time ) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}


	private void setCurrentTime( String time ) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}


	/**
	 * Marks the position current, looks the item up through the adapter, gives the service this
	 * playlist and sends a play intent with the track index. The intent goes through startService
	 * so playback outlives the binding, and the service is bound with the same intent when no
	 * connection exists yet.
	 */
	private void playTrack( int position ) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ?
				adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.MivaRia.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces the next setTrackTitle to look the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}


	/**
	 * Stops the blinker and leaves the current time shown, so a running track never keeps a hidden
	 * time label.
	 */
	private void startTimeBlink() {
  	if (blinkTask != null && currentTimeView != null) {
  		blinkTask.stop();
  		currentTimeView.setVisibility(View.VISIBLE);
  	}
	}


	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * True only when the cache service is connected, the name is non-empty and the file at the
	 * service's item path exists.
	 */
	boolean cachedFileExists( String fileName ) {
		return (cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists());
	}


	/**
	 * Hands newPlaylist to the service while keeping its place. If the service's list no longer
	 * matches the activity's but is the same list as newPlaylist, the current index is copied;
	 * when that index does not point at the service's current item, the item is searched in
	 * newPlaylist by identity and then by URI. For a service on index 3 whose item moved to 5,
	 * newPlaylist is set to 5.
	 */
	private void syncServicePlaylist( Playlist newPlaylist ) {
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				if (!p.matches(playlist)) {
					// A service list for some other playlist is left in place, and the method
					// returns without touching the service.
					if (!p.isSameList(newPlaylist))
						return;
					int idx = p.getCurrentIndex();
					if (idx == -1
							|| !AudioItem.areSame(p.getItem(idx), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							idx = newPlaylist.indexOf(activeItem);
							if (idx == -1)
								idx = newPlaylist.indexOfUri(activeItem.uri);
						}
						else
							idx = -1;
					}
					// An index of -1 or out of range leaves newPlaylist's current index as it is.
					if (newPlaylist.isValidIndex(idx))
						newPlaylist.setCurrentIndex(idx);
				}
				// The playback state is copied whenever the service had a list, so the rows show
				// the real state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	
	/**
	 * Sets up views, restores saved dialog and refresh state, reads any auto-play request, then
	 * either builds the playlist at once or asks the playlist manager to load or expand it.
	 * Service binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio485977_activity_title);
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			// With NO_ID the inflated view keeps the id from its own layout rather than taking one
			// from the stub.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			View view = controlStub.inflate();
			if (view == null)
				controlStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the list's own size, so RecyclerView can skip relayout when items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (defaultLabelId == -1)
      defaultLabelId = ListeningLabels.getDefaultLabelId(this);
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString(
					"LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch that was running when the state was saved counts as pending track info.
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			// Restored here so the title shows before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} /* savedInstanceState != null */
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its result
		// reaches the receiver registered in onStart.
		boolean managerBusy = Audio485977_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = 
				Playlist.isExpandable(this, 
					R.array.Audio485977_track_types,
					R.array.Audio485977_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ?
						86400000L : 0L);
			}
			else {
				// Arrays that need no expanding are built into a playlist at once with the stored
				// modes and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio485977/playlist_1";
				Playlist.PlaylistExpander tracks = builder.addTracks(this,
							R.array.Audio485977_track_files, 
							R.array.Audio485977_track_titles, 
							R.array.Audio485977_track_descriptions,
							R.array.Audio485977_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} /* !managerBusy */
		else {
			// After recreation the saved flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) 
				needRefreshAction = playlistExpandable = 
					Playlist.isExpandable(this, 
						R.array.Audio485977_track_types,
						R.array.Audio485977_track_files);
			// An expansion still running keeps the busy indicator visible.
			if (Audio485977_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		} // managerBusy
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize advertisement.
		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);			
		Display d = wm.getDefaultDisplay();
		if (d != null)
			lastRotation = d.getRotation();
		
		// -1 asks applyColors to take the colours from the toolbar theme.
		applyColors(-1);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		if (pendingItem != null)
			b.putParcelable("GettingTrackInfo", pendingItem);
		b.putString("LastBad7Html", 
				(lastFailedUrl));
		b.putBoolean("ShowingTrackInfo", 
				showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is open;
		// otherwise the last known value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				b.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", 
				trackInfoTitle);
		b.putString("TrackInfoAlbum", 
				trackInfoAlbum);
		b.putString("TrackInfoArtist", 
				trackInfoArtist);
		b.putString("TrackInfoYear", 
				trackInfoYear);
		b.putString("TrackInfoShoutcast", 
				trackInfoShoutcast);
		b.putString("TrackInfoDescription", 
				trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", 
				startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", 
				needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", 
				playlistExpandable);
		b.putString("StatusText", statusText);
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	/**
	 * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. A grant runs
	 * setRingtone for the pending position; a denial does nothing more. Other codes go to the
	 * superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the return from the write-settings screen; when the permission now holds,
			// the saved request goes on to the storage-permission step.
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestItem != -1)
						setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
				break;
				
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/**
	 * Explains why system settings must be writable and, on OK, opens the system screen for this
	 * package with request code 50, handled in onActivityResult. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingRequestCode = type;
		pendingRequestItem = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestItem = -1;
						break;
					
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MivaRia"));
						startActivityForResult(intent, 50);
						break;
					
					default:
						pendingRequestCode = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		});
		
	}
	
	
	/**
	 * Asks the playlist manager to expand the track arrays and save the result. A playlist built
	 * from the expander with no tracks, carrying only key, modes and owner, is set as the
	 * manager's current playlist first. The busy indicator runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.MivaRia.Audio485977.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio485977_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio485977/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio485977_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.MivaRia.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio485977_track_files);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio485977_track_titles);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio485977_track_descriptions);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio485977_track_types);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", 
				"Audio485977_playlist.json");
		intent.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		startRefreshAnimation();
	}


	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	
	/**
	 * Handler for menu buttons.
	 */
  @Override
	public void onClick( View view ) {
		if (view != null) {
			int viewId = view.getId();
			// Hands the service this playlist and plays its current index, or 0 without a
			// playlist. Nothing happens while the service is not connected.
			if (viewId == R.id.play) {
				if (audioService != null) {
		  		audioService.setPlaylist(playlist);
		  		audioService.startPosition = 0;
					Intent intent = new Intent(
	  				audioService.getPlayAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			intent.putExtra("com.MivaRia.extra.TRACK_INDEX", 
	  					playlist != null ? playlist.getCurrentIndex() : 0);
	  			// The event key and analytics title are computed and their values discarded.
	  			intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
	  			startService(intent);
	  			Audio485977.getEventKey();
	    		this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
	  				audioService.getPauseAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
	  				audioService.getStopAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is not playing this list, only the activity's cursor moves and
				// the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
	  				audioService.getPreviousAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
			  		RecyclerView.Adapter a = recyclerView.getAdapter();
			  		if (a != null)
			  			a.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
	  				audioService.getNextAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
			  		RecyclerView.Adapter a = recyclerView.getAdapter();
			  		if (a != null)
			  			a.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// SEQUENTIAL turns shuffle on; any other mode turns it off.
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode)
				{
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
								getString(R.string.audio_shuffle_is_on));
						break;
						
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
								getString(R.string.audio_shuffle_is_off));
						break;
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		} // if (view != null)
	} // public void onClick( View view )


  /**
   * Applies the mode to the service and the activity's playlist, updates the indicator, stores it
   * under REPEAT_MODE and toasts non-empty text.
   */
  private void setRepeatMode( Playlist.RepeatMode mode, String toast ) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
  }
  
  
	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while info
	 * is fetched; both are managed dialogs, so each is created once until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int btnId) {
			    	showingTrackInfo = false;
					}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog ) {
				    	showingTrackInfo = false;
						}
					})
				.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and drops the dialog, so
						// the next request starts fresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
				    	pendingItem = null;
			    		removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}


	/**
	 * The share item is forced onto the toolbar. The refresh item is kept only when the playlist
	 * is expandable, and a start of the busy indicator deferred earlier is replayed now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}
	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(
				R.array.activity_000_classes));
	}
	
	
	/**
	 * Handles the options menu. Share builds its text from the service's now-playing text and
	 * shareable URI when the service has a track, else from the playlist's current item, else from
	 * the default label. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				Audio485977.getEventKey();
	  		getActivityTitleForAnalytics();	
				consumed = true;
				break;
			case R.id.share:
	    	String desc = "";
				if (audioService != null
						&& audioService.hasTrack()) {
	    		String title = audioService.getNowPlayingText();
	    		if (title != null && title.length() > 0
	    		&& !title.equals(getString(R.string.no_track)))
		    		desc = getString(R.string.listening_to, title);
	    		AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUri()) {
						if (desc.length() > 0)
							desc += " ";
						desc += currentItem.uri;
					}
				}
	    	else if (playlist != null
	    	&& playlist.getCurrentIndex() != -1)
	    		desc = describeNowPlaying(playlist.getCurrentItem());
    		// Falls back to the default label, so the shared text is never empty.
    		if (desc.length() == 0)
    			desc = getString(R.string.listening_to, ListeningLabels.getLabel(this, defaultLabelId));
    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(android.content.Intent.EXTRA_TEXT, 
    				desc);
    		startActivity(intent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
	  				audioService.getStopAction(),
	  				null,
	  				this,
	  				audioService.getClass());
	  			startService(stopIntent);
				}
				consumed = true;
				break;
		}
		return (consumed || super.onOptionsItemSelected(item));
	}
	
	
	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
		    item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
		    		R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
		    Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
		    item = sub.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}
	
	
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog. Each of artist, album, year, stream status and description shows
		// its heading, divider and text only when its value is non-empty, and hides all three
		// otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(
		    			R.id.title_text);
					if (tv != null) {
						// An empty title shows the track_has_no_title text instead.
						tv.setText((trackInfoTitle != null 
								&& trackInfoTitle.length() > 0
								? trackInfoTitle : getString(
					    		R.string.track_has_no_title)));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(
		    			R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(
		    			R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(
		    			R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(
		    			R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(
		    			R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scroll != null) {
								// The scroll is restored after layout by posting; only the
								// description branch restores it, since the description is the
								// part long enough to scroll.
								scroll.post(new Runnable() {
									@Override 
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}			
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI equal to lastFailedUrl is not fetched again. Its info is shown at once
					// with an empty result.
					if (isNewFailure(item.uri)) {
						pendingItem = item;
						StreamInfoListener listener = new StreamInfoListener() {
							@Override
							public void onStreamInfoFetched( FetchResult result ) {
								showStreamInfo(item, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
						showStreamInfo(item, FetchResult.empty());
				}
				else {
					pendingItem = item;
					TrackInfoListener listener = 
						new TrackInfoListener() {
						@Override
						public void onTrackInfoFetched( final String title, final String album,
								final String artist, final String year ) {
				    	// The callback may run off the UI thread, so dialog work is posted to the
				    	// handler after the task and pending item are cleared.
				    	trackInfoTask = null;
				    	pendingItem = null;
			    		if (handler != null)
			    			handler.post(new Runnable() {
									@Override
			    				public void run() {
			    					removeDialog(3);
			    					// An empty fetched title falls back to the playlist title; the
			    					// description always comes from the playlist item.
			    					trackInfoTitle = (title != null && title.length() > 0
			    							? title : item.title);
			    					trackInfoAlbum = album;
			    					trackInfoArtist = artist;
			    					trackInfoYear = year;
			    					trackInfoShoutcast = "";
			    					trackInfoDescription = item.description;
			    					trackInfoScrollY = 0;
			    					showingTrackInfo = true;
			    					showDialog(2);
			    				}
			    			});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// Construct full filename.
							String fileName = item.uri;
							// Asset paths are the playlist folder plus the file name; without a
							// playlist the fixed folder name is used, and an empty folder leaves
							// the bare name.
							String folder = playlist != null ? playlist.folder : "Audio485977/playlist_1";
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
					    			public void run() {
					    				removeDialog(3);
					    				fillStreamInfo(item, null);
					    				trackInfoScrollY = 0;
					    				showingTrackInfo = true;
					    				showDialog(2);
					    			}
								});
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}	
			else {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
		    			public void run() {
		    				removeDialog(3);
		    			}
					});
			}
		}
	}	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position even if the process is killed while in the
		// background.
		saveScrollPosition();
		retainingInstance = false;
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return (this.getString(R.string.Audio485977_activity_title));
	}


	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * For expandable playlists, returning to the screen re-runs the last step that finished: an
	 * EXPANDED status expands again, a SAVED status reloads a saved copy up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio485977_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}


	/**
	 * Binds the audio service once per start; bindRequested prevents a second bind while the first
	 * is pending. The cache service is bound on every start and the three broadcast receivers are
	 * registered only if absent. The player area is then redrawn from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.MivaRia.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MivaRia.broadcast.STATE_CHANGED");
			filter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.MivaRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MivaRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MivaRia.Audio485977.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlayerUi();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all receivers. Cached view references are
	 * cleared so the next start looks them up again, and the busy indicator is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio485977_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is called only after a bind, since unbinding a connection that was never
		// bound throws.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}


	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	
	
	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick( int position ) {
		if (position < 0)
			return;
		playTrack(position);
		Audio485977.getEventKey();
		getActivityTitleForAnalytics();
	}
	
	
  /**
   * Builds a row's context menu; the group id names the action and the item id carries the row
   * position, which onContextItemSelected reads back. Track info appears only for a real item and
   * the ringtone entry only on phones.
   */
  @Override
  public void onCreateItemContextMenu( ContextMenu menu, int position )
  {
	    if (playlist != null
	    && playlist.isValidIndex(position)) {
		    AudioItem item = playlist.getItem(position);
		    if (item != null) {
			    menu.setHeaderTitle(item.title);
	  	    menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
		    }
		    else
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	if (ringtoneEnabled && isPhoneCapable())
	    		menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
	    	if (notificationEnabled)
	    		menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
	    	if (alarmEnabled)
	    		menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
	    	if (shareEnabled)
	    		menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
	    }
  }
 

  /**
   * Dispatches context actions by group. Groups 1 to 3 set sounds, first checking that system
   * settings may be written, 4 shares, 6 opens track info, and 11 to 19 handle download, cancel,
   * play, pause, stop, rewind and delete. Unknown groups and item id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
  	int position = item.getItemId();
  	if (position == -1)
  		return super.onContextItemSelected(item);
  	switch (item.getGroupId()) 
  	{
  		case 1:
    		if (ringtoneEnabled)
  			{
  				if (canWriteSettings())
  					setRingtoneWithPermission(1, position);
  				else
  					requestWriteSettingsPermission(1, position);
  			}
    		break;
    		
  		case 2:
    		if (notificationEnabled)
  			{
  				if (canWriteSettings())
  					setRingtoneWithPermission(2, position);
  				else
  					requestWriteSettingsPermission(2, position);
  			}
    		break;
    		
  		case 3:
    		if (alarmEnabled)
  			{
  				if (canWriteSettings())
  					setRingtoneWithPermission(3, position);
  				else
  					requestWriteSettingsPermission(3, position);
  			}
    		break;
    		
    	case 4:
    		if (shareEnabled) {
    			Intent intent = null;
		    	if (playlist != null) {
		    		AudioItem playlistItem = playlist.getItem(position);
		    		if (playlistItem != null) {
			    		String desc = describeNowPlaying(playlistItem);
			    		if (desc.length() == 0)
			    			desc = getString(R.string.listening_to, ListeningLabels.getLabel(this, defaultLabelId));
		    	    intent = new Intent(android.content.Intent.ACTION_SEND);
		    	    intent.setType("text/plain");
		    	    intent.putExtra(android.content.Intent.EXTRA_TEXT, 
		    	    		desc);
		    		}
		    		else
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
			    				Toast.LENGTH_LONG).show();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    if (intent != null)
    	    	startActivity(intent);
    		}
    		break;
    		
    	case 6:
    		if (playlist != null) {
    			AudioItem playlistItem = playlist.getItem(position);
    			if (playlistItem != null) {
    				pendingItem = playlistItem;
    				// showDialog(3) runs onPrepareDialog, which starts the fetch for pendingItem.
    				showDialog(3);
    			}
    		}
    		break;
    		
  		default:
  			Intent intent;
  			AudioItem playlistItem;
  			switch (item.getGroupId()) {
  				case 11:
  					// Download the track, then play it.
  					if (playlist != null) {
			    		playlistItem = playlist.getItem(position);
		    			// Only downloadable items that are not live streams are downloaded.
		    			if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
		    				// Fresh request codes keep this PendingIntent and the load one apart,
		    				// so one does not replace the other.
		    				int id = RequestCodes.next();
				    		String itemTitle = playlistItem.title;
						    intent = new Intent(
						    		"com.MivaRia.audio.action.PLAY", null, this, 
						    		AudioService.class);
						    intent.putExtra("com.MivaRia.extra.TRACK_INDEX", 
						    		position);
						    intent.putExtra("com.MivaRia.extra.PLAYER_TYPE",
						    		0);
							  if (playlist != null)
							  	intent.putExtra("com.MivaRia.extra.PLAYLIST_ID", 
							  			playlist.id);
						    intent.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX",
						    		Audio485977_PlaylistManager.getPreferencesName());
						    if (itemTitle != null && !itemTitle.isEmpty())
						    	intent.putExtra("com.MivaRia.extra.TITLE", itemTitle);
						    // The load intent lets the audio service reload this playlist on its
						    // own when the download finishes and the screen is gone.
						    Intent loadIntent = Audio485977_PlaylistManager.createLoadIntent(
						    		this, "Audio485977_playlist.json");
							  intent.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT", 
							    	PendingIntent.getService(this, RequestCodes.next(), 
							    		loadIntent, 0));
					    	PendingIntent playIntent = PendingIntent.getService(this, id, 
					    			intent, 0);			    	
					    	if (playIntent != null)
					    	{
					    		// A connected cache service is called directly; otherwise the
					    		// download is requested through an intent carrying the same
					    		// auto-play data.
					    		if (cacheService != null) {
					    			cacheService.startDownload(playlistItem.uri, false, true, playIntent);
					    		}
					    		else { 
						    		intent = new Intent(
						    				"com.MivaRia.AudioCache.action.DOWNLOAD", null, 
						    				getApplicationContext(), AudioCacheService.class);
						    		intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
						    		intent.putExtra("com.MivaRia.extra.AUTOPLAY", true);
						    		intent.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", playIntent);
						    		startService(intent);
					    		}
					    		getEventKey();
					    		getActivityTitleForAnalytics();
					    	}
					    	else {
					    		Toast.makeText(this, 
					    				R.string.error_unable_to_start_audio_service, 
					    				Toast.LENGTH_LONG).show();
					    	}
		    			}
  					}
  					break;
  				case 12:
  					// Download the track.
  					if (playlist != null) {
			    		playlistItem = playlist.getItem(position);
			    		if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
			    			if (cacheService != null) {
			    				cacheService.download(playlistItem.uri);
			    			}
			    			else {
					    		intent = new Intent(
					    				"com.MivaRia.AudioCache.action.DOWNLOAD", null, 
					    				getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
					    		intent.putExtra("com.MivaRia.extra.AUTOPLAY", false);
					    		startService(intent);
			    			}
			    		}
  					}
  					break;
  				case 13:
  					// Cancel the download.
  					if (playlist != null && cacheService != null) {
			    		playlistItem = playlist.getItem(position);
			    		if (playlistItem != null) {
			    			cacheService.cancelDownload(playlistItem.uri);
			    		}
  					}
  					break;
  				case 14:
  				case 15:
  					playTrack(position);
  					getEventKey();
  					getActivityTitleForAnalytics();
  					break;
  				case 16:
  					// Pause the current track.
  					if (audioService != null && playlist != null
  							&& playlist.isSameList(audioService.getPlaylist())
  							&& playlist.isCurrentIndex(position)) {
  						audioService.startPosition = 0;
  						audioService.setAutoPlay(false);
  						startService(new Intent(audioService.getPauseAction(), null, 
  								this, audioService.getClass()));
  					}
  					break;
  				case 17:
  					// Stop the current track.
  					if (audioService != null && playlist != null
  							&& playlist.isSameList(audioService.getPlaylist())
  							&& playlist.isCurrentIndex(position)) {
  						audioService.startPosition = 0;
  						audioService.setAutoPlay(false);
  						startService(new Intent(audioService.getStopAction(), null, 
  								this, audioService.getClass()));
  					}
  					break;
  				case 18:
  					// Rewind the track to its start.
  					if (audioService != null && playlist != null) {
  						boolean changed = false;
  						// For the current track of this list the service seeks to 0; in both
  						// branches the cached item size for the row's key is set to 0 when the
  						// cache service is connected, and the list is redrawn after any change.
  						if (playlist.isSameList(audioService.getPlaylist())
  								&& playlist.isCurrentIndex(position)) {
  							audioService.startPosition = 0;
  							audioService.setAutoPlay(false);
  							audioService.seekTo(0);
  							if (cacheService != null)
  								cacheService.setItemSize(playlist.getItemKey(position), 0);
  							changed = true;
  						}
  						else if (cacheService != null) {
  							cacheService.setItemSize(playlist.getItemKey(position), 0);
  							changed = true;
  						}
  						if (changed) {
  							RecyclerView.Adapter a = recyclerView.getAdapter();
  							if (a != null)
  								a.notifyDataSetChanged();
  						}
  					}
  					break;
  				case 19:
  					// Delete the downloaded file.
  					if (playlist != null) {
			    		playlistItem = playlist.getItem(position);
			    		if (playlistItem != null) {
			    			if (cacheService != null) {
			    				cacheService.deleteItem(playlistItem.uri);
			    			}
			    			else {
					    		intent = new Intent(
					    				"com.MivaRia.AudioCache.action.DELETE", null, 
					    				getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
					    		startService(intent);
			    			}
			    		}
  					}
  					break;
  				default:
  					return super.onContextItemSelected(item);
  			}
  			break;
  	}
  	return true;
  }
  
	
	/**
	 * The playlist is published to the manager first, since the SAVE intent carries only the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.MivaRia.Audio485977.PlaylistManager.action.SAVE", null, 
				this, Audio485977_PlaylistManager.class);
		intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio485977_playlist.json");
		Audio485977_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	
	/**
	 * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
	 * keep the stored modes, sync the service and redraw; LOADED also saves it again. NOT_LOADED
	 * falls back to expanding, and only an ERROR_EXPANDING status stops the busy indicator.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, against the old list; a connected
				// service with no list counts as the same list.
				boolean sameList = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameList(playlist)))
					sameList = false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist newPlaylist = Audio485977_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	  	  	savePlaylist();
	  	  	// A service that was on this list is given the new instance, so both keep one shared
	  	  	// playlist.
	  	  	if (sameList) {
	  	    	audioService.setPlaylist(playlist);
	  	    	audioService.startPosition = 0;
	  	  	}
					refreshPlayerUi();
					// After a reload, a paused service on this list starts the time blinking
					// again.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameList(playlist)))
					sameList = false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist newPlaylist = Audio485977_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.MivaRia.Audio485977.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.MivaRia.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
		  	  switch (status) {
			  	  case ERROR_EXPANDING:
			  	  	stopRefreshAnimation();
			  	  	break;
			  	  default:
			  	  	break;
		  	  }
				}
			}
		}
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}
	
	
	@Override
	protected void onToolbarSwatchReady( int vibrantSwatch, int titleSwatch )
	{
		// -1 means no vibrant swatch, so the controls background is left as it is.
		if (vibrantSwatch != -1)
		{
			toolbarColor = vibrantSwatch;
			LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
			if (ml != null)
				ml.setBackgroundColor(toolbarColor);
		}
		applyColors(titleSwatch);
	}
	
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	
	/**
	 * Empty or null messages are ignored; the Toast is created once and its text replaced for
	 * later messages.
	 */
	private void showToast( String message )
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	/**
	 * With -1, the primary colour comes from the toolbar theme and stays unchanged when that theme
	 * does not resolve; any other value is used directly. The secondary colour starts equal to the
	 * primary and is derived from the theme when possible. The primary tints transport buttons and
	 * time labels, the secondary the shuffle and repeat indicators.
	 */
	private void applyColors( int swatchColor )
	{
		if (swatchColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, 
					R.attr.toolbar_theme);
			if (theme != 0)
			{
				swatchColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.resolveTheme(this, theme));
				primaryColor = swatchColor;
			}
		}
		else
			primaryColor = swatchColor;
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, 
				R.attr.toolbar_theme);
		if (theme != 0)
				secondaryColor = ThemeUtils.getSecondaryColor(
						ThemeUtils.resolveTheme(this, theme), primaryColor);
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}
	
	
	/**
	 * Reconciles each cache entry of the playlist with the files on disk and with playback, then
	 * redraws the list if any entry changed. Its activity field must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio485977 activity;

		
		@Override
		protected final Object doInBackground(Object... params) 
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null
					&& activity.cacheService != null)
			{
				// cacheAvailable decides whether cached files can count at all; downloadAllowed
				// decides whether queued entries may start.
				boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentList = activity.playlist.isSameList(
							activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in for the
					// now-playing item.
					AudioItem nowPlayingItem = (isCurrentList
							? activity.audioService.getCurrentItem() : AudioItem.empty());
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean matchingNp = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.isItemAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// A pinned entry loses its flag when the cache is unavailable
									// or its file is gone.
									if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded but unpinned entry gets its flag back when its
									// file exists, and falls back to NONE otherwise; either way it
									// counts as a change.
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading once downloads are allowed.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING)
												&& (!isCurrentList || !matchingNp))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The entry of the item now playing takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isCurrentList && matchingNp)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned and downloaded checks run; entries in
					// other states are skipped with continue.
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isItemAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		
		
		@Override
		protected final void onCancelled() 
		{
		}


		@Override
		protected final void onPostExecute( Object result ) 
		{
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}
		
	}

}
