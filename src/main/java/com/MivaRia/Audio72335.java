/*
 * Shows one playlist of audio tracks in a RecyclerView above a set of playback controls, and lets
 * the user play, share, download or turn a track into a ringtone, notification or alarm sound.
 * Playback runs in AudioService: the activity binds to it in onStart, sends it commands as
 * start-service intents, and learns about state, position and title changes through local
 * broadcasts that AudioServiceReceiver turns into UI updates. The playlist comes either straight
 * from array resources or from Audio72335_PlaylistManager, which loads, expands and saves it in
 * the background and reports back through PlaylistManagerReceiver. A bound AudioCacheService
 * tracks downloaded copies, and CacheSyncTask brings its per-track state in line with the files on
 * disk and with what the service is playing. Shuffle and repeat modes are kept in shared
 * preferences, and these saved values win over the modes of the playlist or the service.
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
 * Receives row taps and context-menu creation from AudioListAdapter and button clicks from the
 * control bar, so this one class routes every user action to the service, the cache or the
 * playlist manager.
 */
public class Audio72335 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	static private boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	static private AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These menu switches start as true and are read twice: when the context menu entries are
	 * added in onCreateItemContextMenu, and again when a chosen entry is handled in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * True when the track list must be loaded or expanded by the playlist manager instead of being
	 * built from resources; it is saved with the instance state and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * True while the track info dialog (id 2) is showing; its OK button and cancel listener clear
	 * it, and onCreate uses it to choose the maximum age of a cached playlist.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * A value of -1 means no label id has been resolved yet; onCreate fills it with the default
	 * from ListeningLabels, and the share actions use that label when a track yields no text.
	 */
	int fallbackTitleId = -1;

	/**
	 * The last text passed to setTrackTitle, even when no title view was found; several paths
	 * compare it with the no_track string so that they don't blank that message.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Holds a sound request across the write-settings screen and the storage permission prompt,
	 * and -1 means none is pending. The type here is the context menu group (1 ringtone, 2
	 * notification, 3 alarm), not a RingtoneManager constant.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Whether the options menu keeps its refresh item; it is restored from the instance state and
	 * otherwise set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh progress that arrived before the menu item existed,
	 * so onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;

	/**
	 * These views are looked up lazily by the methods that use them; onStop drops seekBar and
	 * trackTitleView so they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService; // The bound AudioService reference
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService; // The bound AudioCacheService reference
	private boolean cacheServiceBound;
	private CacheSession cacheServiceBinding;
	private Playlist playlist; // The list of audio items shown in the list view
	private View trackInfoView;
	/**
	 * The cache sync started after the cache service connects; onStop cancels it so it stops
	 * touching the cache while the activity is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Both colors are replaced by applyThemeColors during onCreate and again when the toolbar
	 * swatch is ready; the indicators use the active color for an enabled mode and the inactive
	 * one otherwise.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; together they keep onStart from binding twice and tell onStop whether there is a
	 * binding to undo.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Null until the options menu is created, and null again whenever the menu drops the refresh
	 * item, so the refresh animation helpers check it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track info callbacks use it to touch dialogs from fetch tasks.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, either when the service connects or when refreshList runs with the service present.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;
	/**
	 * One toast is reused, and each new message replaces its text instead of creating another
	 * toast.
	 */
	private Toast statusToast = null;

	/**
	 * Runs when bindService succeeds; the service reference it stores is what every control,
	 * receiver and the cache sync read.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to the AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The service taken from the binder can be null, which is why the steps below check
			// audioService before using it.
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			// Update our UI to show the track title and playback status
			updatePlaybackUi();

			// A service paused on this playlist makes the current-time label blink, the same cue
			// the Paused broadcast gives.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			// When the service already holds the same list, the activity adopts the service's
			// object so both share one playlist; when the service holds nothing, it gets ours. A
			// service holding a different non-empty list is left alone and keeps playing it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent takes precedence over playing the first
				// track, and both requests are cleared so they fire once only.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Refreshed here because, without a saved preference, the modes fall back to the
			// service's values, which are only known once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binding made in onStart connects; the service is prepared for
	 * this activity before anything reads its state.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to the AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;

			// Initialize the cache service for this activity.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio72335_cache.dat");
			// The task reads the activity's fields through its activity field, which must be set
			// before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio72335.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag so the cache service is no longer counted as connected.
			cacheServiceBound = false;
			cacheServiceBinding = null;
		}
	};

	/**
	 * The track whose details dialog 3 is fetching; it is saved with the instance state so a
	 * rotated activity can resume the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo fields below hold the text last shown in dialog 2 and are saved with the
	 * instance state, so onPrepareDialog can rebuild the dialog after a restart without fetching
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A stream URL whose info fetch returned nothing. It is written from a runnable on the main
	 * handler and read in onPrepareDialog; volatile makes each write visible to the next read.
	 */
	volatile String lastFailedUrl;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the playback broadcasts of AudioService into UI changes, and is registered with the
	 * local broadcast manager in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore events from other activities.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.MivaRia.extra.STATE");
				intent.getIntExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown name, so the broadcast must carry one of
				// the PlaybackState names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A new track is being prepared: the title comes from the service, the bar and
					// time reset to the start, and the pause button is shown.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// startBlinking stops the blinker and makes the time label visible again.
						startBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					// Paused is the one state that starts the blinker, so the current time flashes
					// until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// Don't clear if the no track message is there
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change, whichever branch ran.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.MivaRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.MivaRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Don't clear if the no track message is there
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.MivaRia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.MivaRia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.MivaRia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the results of the playlist manager's load, expand and error broadcasts to the list,
	 * the indicators and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: true when the service exists and
				// either holds no playlist or holds the same list as the old one. A service on
				// another activity's list gives false, so that list isn't replaced.
				boolean needsSetPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
				// The modes are read before the swap because, with no saved preference, they fall
				// back to the old playlist's values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio72335_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist keeps the service's current track when the new list matches
					// it; refreshList then shows the list and may start a pending auto-play.
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again, and this branch alone saves; the expanded
					// list below is saved by the manager itself because expandPlaylist asks it to.
					savePlaylist();
					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is built again from the resources.
				expandPlaylist();
			} else if ("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsSetPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio72335_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The progress is stopped even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.MivaRia.Audio72335.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.MivaRia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Only moves made by the user seek, and only when the service plays this playlist; otherwise
	 * just the time label follows the thumb.
	 */
	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Each tick flips the time label's visibility; the flag starts false, so the first tick hides
	 * the label.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		private boolean visibility;

		@Override
		public void run() {
			// Toggle the current-time label.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
				visibility = !visibility;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 is the service's "no position" value, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Uses the activity's own preferences, where saveListPosition stores the index; with no saved
	 * index the list starts at row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * The first fully visible row is stored; when no row is fully visible NO_POSITION is replaced
	 * by 0. The playlist's state and current index are written with it, and commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Map the playlist's repeat mode onto the repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Map the playlist's shuffle mode onto the shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the shown playlist, the indicator and the preferences; because
	 * getRepeatMode reads the preference first, this value then wins over any playlist's own mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		// Save as a preference so that any new playlist uses the same repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Apply the shuffle mode to the shown and the service playlists and save it as a preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The two playlists aren't always the same object.
				boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Toggle between the play and pause buttons based on the current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only if it plays this playlist, so playback started from
		// another list still shows the play button here.
		boolean playing = isPlaying && isPlayingThisPlaylist();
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
	 * True for a non-null URL that differs from the last failed one. After a fetch for a stream
	 * URL returns nothing, the same URL gives false, and its dialog opens without fetching again.
	 */
	private boolean isNewFailure(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Called by the fetch listeners, possibly off the UI thread, so the dialog work is posted to
	 * the main handler. The progress dialog 3 is removed and dialog 2 shown with the new fields.
	 */
	void showTrackInfo(AudioItem audioItem, FetchResult fetchResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			final AudioItem item = audioItem;
			final FetchResult result = fetchResult;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// FetchResult.empty() is compared by reference, so only that exact object
					// counts as no result.
					if (result != null && result != FetchResult.empty()) {
						String EOL = System.getProperty("line.separator");
						// A non-empty song title is added after two line separators, e.g.
						// "Station" with "Song" gives "Station", a blank line, then "Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += EOL;
						shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcast += EOL;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += EOL;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += EOL;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The URL is recorded only when the fetch returned nothing, so the next
					// request for it skips the network.
					if (isNewFailure(item.uri) && (result == null || result == FetchResult.empty()))
						lastFailedUrl = item.uri;
				}
			});
		}
	}

	/**
	 * Drops the fetch task and item without touching the dialogs.
	 */
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The same listener serves both buttons and tells them apart by its "which" argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create();
		dialog.show();
	}

	/**
	 * Ask the user to let the app modify the system settings before setting a sound.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MivaRia"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * The view is looked up on first use and kept in the field.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Get a string describing what type of sound the track should become.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Make sure the app may write to external storage, then set the chosen sound.
	 */
	private void setSoundWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case 1:
					setSoundFiles(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFiles(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFiles(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio72335.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			};
			showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
		} else {
			// No rationale is needed, so the permission is requested directly with the group as
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
	}

	/**
	 * Start the service that sets the chosen track as a ringtone, notification or alarm sound.
	 */
	private void setSoundFiles(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(Audio72335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(Audio72335.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			} else {
				boolean hasService = hasPhoneService();
				boolean ringtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
				// hasPhoneService also returns true when no TelephonyManager is available, so only
				// a device reporting no phone type is refused.
				if (ringtone && !hasService) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(service);
				}
			}
		}
	}

	/**
	 * Start playing the chosen track.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play command goes through startService, so the service keeps playing
			// independently of this binding.
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
			startService(play);
			// Dropping the view makes updatePlaybackUi fetch the title again, because a null
			// trackTitleView satisfies its title condition.
			trackTitleView = null;
			// If the service isn't bound yet, the play intent itself is used to bind, and the UI
			// is updated when the connection arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Return the name used for analytics events from this Activity.
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

	/**
	 * Play the track that was tapped in the list.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Show the context menu with the possible audio actions.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as its switch.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Get the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio72335_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	/**
	 * Toolbar is enabled for this component
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// If the user has allowed app to modify system settings and there is a pending ringtone-setting request,
					// then attempt to set that ringtone.
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts at its current index, or at 0
			// with no playlist.
			if (audioService != null) {
				Intent play;
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				play.putExtra("com.MivaRia.extra.TRACK_INDEX", index);
				play.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
				startService(play);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// With the service on this playlist, previous and next go to the service; otherwise
			// only the list's own index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
			// toast.
			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
			if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode oldRepeatMode = getRepeatMode();
			switch (oldRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Handle the context menu actions on a track. The menu item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 shows the progress dialog 3, and onPrepareDialog for that dialog starts fetching
		// the details of the stored item.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Modifying system settings is checked before storage: without it the user goes
			// through requestWriteSettings first, and its result resumes the request.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
				}
				break;
			// The share text comes from formatTrackLabel, and an empty label falls back to the
			// default listening label.
			case 4:
				if (shareMenuEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackLabel = formatTrackLabel(audioItem);
							if (trackLabel.length() == 0)
								trackLabel = getString(R.string.listening_to, ListeningLabels.getLabel(this, fallbackTitleId));
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null)
						startActivity(share);
				}
				break;
			case 11:
				// Download the track and play it when the download is done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two request codes are drawn, one per PendingIntent, so the play intent
						// and the reload intent don't share a PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent play = new Intent("com.MivaRia.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
						play.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							play.putExtra("com.MivaRia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						play.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX", Audio72335_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play.putExtra("com.MivaRia.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads this activity's
						// saved playlist file, for use when the download finishes.
						Intent load = Audio72335_PlaylistManager.createLoadIntent(this, "Audio72335_playlist.json");
						play.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), load, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, play, 0);
						if (pendingPlay != null) {
							// A bound cache service gets the download directly; otherwise the
							// cache service is started with a DOWNLOAD intent carrying the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent download = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.MivaRia.extra.AUTOPLAY", true);
								download.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download as above without autoplay.
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent download = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.MivaRia.extra.AUTOPLAY", false);
							startService(download);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this list and the chosen track is its
			// current one.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current track the service seeks to the start and the cached size is zeroed;
			// for any other track only the cached size is zeroed, and that needs the cache
			// service.
			case 18:
				// Rewind the track to its start.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deleting goes through the bound cache service, or through a DELETE intent when it
			// isn't bound.
			case 19:
				// Delete the downloaded file of the track.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent delete = new Intent("com.MivaRia.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
							startService(delete);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the control bar and the list, restores dialog and menu state, reads any auto-play
	 * request, then obtains the playlist: from the playlist manager when the list is expandable,
	 * or built straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio72335_activity_title);
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the controls are found by their ids
			// below.
			music_controls.setInflatedId(View.NO_ID);
			View music_controls_view = music_controls.inflate();
			if (music_controls_view == null) {
				music_controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1)
			fallbackTitleId = ListeningLabels.getDefaultLabelId(this);

		boolean hasExpired = false;

		// Restore the state of the dialog if its screen is reloaded. (e.g. because of screen rotation)
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the activity was destroyed counts, like an open
			// dialog, as a reason not to accept a day-old playlist.
			if (pendingTrackInfoItem != null)
				hasExpired = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// We may be receiving a request to autoplay a track.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the playlist manager is already loading or expanding, no new request is made; its
		// broadcast will deliver the result.
		if (!Audio72335_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio72335_track_types, R.array.Audio72335_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean userWaitingForPlaylist = !showingTrackInfo && !hasExpired;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When the activity comes back with
				// the dialog open or a fetch pending, 0 is passed instead.
				long maxAgeMillis = userWaitingForPlaylist ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// If the playlist is not expandable, build it from the built-in resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key and the four arrays are the same ones expandPlaylist gives the playlist
				// manager.
				expander.key = "Audio72335/playlist_6";
				expander = expander.addTracks(this, R.array.Audio72335_track_files, R.array.Audio72335_track_titles, R.array.Audio72335_track_descriptions, R.array.Audio72335_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// After a restart these flags were restored from the bundle, so they are only computed
			// for a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio72335_track_types, R.array.Audio72335_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio72335_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Allow volume control with the hardware buttons.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adListLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adListLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Create the track info dialog (2) and the waiting dialog shown while fetching it (3).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the fetch and removes the dialog, so it is
						// created fresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adListLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adListLayout);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Null out the reference to the audio service previously bound.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		switch (id) {
			// The repeat entries count as handled only when a playlist exists, but the mode is set
			// even without one.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// With a track in the service, the label is its now-playing text (unless that is the
			// no_track message) followed by a shareable URI; otherwise it comes from the
			// playlist's current item, and an empty label becomes the default listening label.
			case R.id.share: {
				String trackLabel = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
						trackLabel = getString(R.string.listening_to, currentTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableUri()) {
						if (trackLabel.length() > 0)
							trackLabel += ' ';
						trackLabel += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackLabel = formatTrackLabel(audioItem);
				}
				if (trackLabel.length() == 0)
					trackLabel = getString(R.string.listening_to, ListeningLabels.getLabel(this, fallbackTitleId));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.stop:
				// Send a stop message to the service.
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			// The scroll position is saved before expanding so restoreListPosition can bring it
			// back when the new list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fill in the track info dialog, or start fetching the track info for the waiting dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's layout, when the
						// scroll view can move to the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) { // Restore the saved scroll offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackInfoItem;
			// With nothing to fetch, the dialog is removed in a posted runnable, after this
			// prepare call has returned.
			if (audioItem == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			} else {
				if (audioItem.type.isLiveStream()) { // Shoutcast only
					// A stream URL that failed last time is shown at once with the empty result
					// instead of being fetched again.
					if (!isNewFailure(audioItem.uri)) {
						showTrackInfo(audioItem, FetchResult.empty());
					} else {
						pendingTrackInfoItem = audioItem;
						StreamInfoListener listener = new StreamInfoListener() {
							@Override
							public void onStreamInfoFetched(FetchResult result) {
								showTrackInfo(audioItem, result);
							}

							public void onTrackInfoFailed() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						StreamInfoTask trackTask = new StreamInfoTask(listener);
						trackInfoTask = trackTask;
						trackTask.execute(new String[]{audioItem.uri});
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoFetched(String title, String album, String artist, String year) {
							new Audio72335_TrackInfoListener(Audio72335.this, audioItem).onTrackInfoFetched(title, album, artist, year);
						}

						public void onTrackInfoFailed() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask trackTask = new AssetInfoTask(listener);
						trackInfoTask = trackTask;
						try {
							String fileName = audioItem.uri;
							// Asset tracks live under the playlist folder, e.g. folder
							// "Audio72335/playlist_6" and URI "a.mp3" open
							// "Audio72335/playlist_6/a.mp3"; an empty folder leaves the URI as the
							// asset path.
							String folder = playlist != null ? playlist.folder : "Audio72335/playlist_6";
							if (folder != null && !"".equals(folder)) {
								fileName = folder + '/' + fileName;
							}
							// openFd throws IOException when the asset is missing or can't be
							// opened that way, and the catch then drops the task and removes the
							// dialog.
							trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask trackTask = new RemoteInfoTask(listener);
						trackInfoTask = trackTask;
						trackTask.execute(new String[]{audioItem.uri});
					}
				}
			}
		}
	}

	/**
	 * Check the menu items that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the current modes; any shuffle mode other than
		// SEQUENTIAL checks the "on" item.
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int repeatModeId;
		int shuffleModeId;
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						shuffleModeId = R.id.shuffle_mode_off;
						break;
					default:
						shuffleModeId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem menuItem = shuffleModeSubMenu.findItem(shuffleModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * If the storage permission has been granted, set the requested sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		int trackIndex;
		int ringtoneType;
		switch (requestCode) { // The request code is the menu group of the chosen sound type
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setSoundFiles(trackIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setSoundFiles(trackIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setSoundFiles(trackIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On restart, check with the playlist manager whether the playlist needs expanding or reloading.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio72335_PlaylistManager.readStatus(Audio72335.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the AudioService and register the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service which might or might not be playing something.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent start = new Intent("com.MivaRia.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
			bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unbind on every stop.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

		// Attach a receiver to listen for changes in the audio player state.
		IntentFilter intentFilter;
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.MivaRia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.MivaRia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Attach a receiver to listen to ringtone events.
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.MivaRia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Attach a receiver to listen to playlist-updated events.
		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.MivaRia.Audio72335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.MivaRia.Audio72335.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// Before the connection arrives this shows the stopped "no track" state, and the
		// connection callback updates it again.
		updatePlaybackUi();
	}

	/**
	 * Save the playlist and disconnect from the audio service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio72335_PlaylistManager.isSavingOrExpanding(Audio72335.this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service which might or might not be playing anything.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(audioCacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Respond to the completion of the color palette's background processing.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int textColor) {
		if (darkVibrantColor != -1) {
			toolbarColor = darkVibrantColor;
			LinearLayout controls_view = (LinearLayout) findViewById(R.id.music_controls);
			if (controls_view != null)
				controls_view.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A textColor of -1 takes the primary color of the toolbar theme; if that theme attribute is
	 * missing, activeColor keeps its old value. The inactive color is the theme's secondary color,
	 * and the shuffle and repeat buttons start in it.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Empty or null messages are ignored, which is how the options menu's mode items change modes
	 * silently.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(Audio72335.this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver; maxAgeMillis tells it how old a saved file may be.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent load = new Intent("com.MivaRia.Audio72335.PlaylistManager.action.LOAD", null, this, Audio72335_PlaylistManager.class);
		load.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio72335_playlist.json");
		load.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * The expander's playlist becomes the manager's current playlist before the EXPAND request
	 * starts, so the manager works on it; the result arrives as PLAYLIST_EXPANDED and is saved to
	 * the same file.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.MivaRia.Audio72335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72335_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio72335/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist list = expander.build();
		Audio72335_PlaylistManager.setCurrentPlaylist(list);
		expand.putExtra("com.MivaRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72335_track_files);
		expand.putExtra("com.MivaRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72335_track_titles);
		expand.putExtra("com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72335_track_descriptions);
		expand.putExtra("com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72335_track_types);
		expand.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio72335_playlist.json");
		expand.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
	}

	/**
	 * Show the playlist in the list and start any pending auto-play.
	 */
	private void refreshList() {
		RecyclerView.Adapter adapter;
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			adapter = new AudioListAdapter(Audio72335.this, Audio72335.this, Audio72335.this, playlist, R.layout.audio_list_row_audio72335);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
				audioAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
				// Precedence is isStopped() || (isPaused() && !sameAsService). The track is played
				// when the service is stopped, or when it is paused on a different playlist. A
				// paused service already on this list keeps its place.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// This return also skips clearing autoPlayFirst, which is already false here.
				if (!autoPlayFirst)
					return;
				boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Hand a newly loaded playlist to the service, keeping the service's current track.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at the item it is playing, that item
					// is looked up in the new list by identity and then by URI; -1 means it wasn't
					// found and the index is left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A named preferences file, separate from the activity preferences that hold the scroll row;
	 * the repeat and shuffle modes are kept here.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.MivaRia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the saved repeat mode, if present,
	 * else the playlist's repeat mode,
	 * else the actual service repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Get the saved shuffle mode, if present,
	 * else the playlist's shuffle mode,
	 * else the actual service shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Get the saved repeat mode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name isn't a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * Get the saved shuffle mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name isn't a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Save the current playlist so that it's available for next time.
	 */
	private void savePlaylist() {
		Intent saver = new Intent("com.MivaRia.Audio72335.PlaylistManager.action.SAVE", null, this, Audio72335_PlaylistManager.class);
		saver.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio72335_playlist.json");
		Audio72335_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saver);
	}

	/**
	 * False when the service isn't bound or no playlist is loaded; gates most UI reactions to the
	 * service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Below Android M no permission is needed to modify system settings, so it always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item the request is kept in startProgressWhenReady until
	 * onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Show the playback state of the service if it is playing this playlist.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the view was dropped, nothing was shown, or
					// the no_track message is showing, so an error text from the service stays
					// visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// -1 from getDuration is shown as 0:00 rather than formatted.
					position = audioService.getDuration();
					setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");
					// Set the progress updater to update every second.
					if (audioService.isPlaying()) {
						// The one-second updater runs only while playing and then keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekbarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Despite its name, this stops the blinker and makes sure the time label is left visible.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the title view can't be found, so later checks and the saved
	 * state see the latest text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Brings the cache state of the playlist's items in line with the files and the playback state.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio72335 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean ownPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays another list, each item is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// A file counts as downloaded only when the cache is
									// available, a file name is recorded and that file exists.
									boolean downloaded = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (!downloaded) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (downloaded)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is downloaded only when the network policy allows
								// it and the item is downloadable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this list gets STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its state
							// as is.
							if (ownPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only check whether the cached files still exist.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isItemAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean downloaded = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (!downloaded) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (downloaded)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a boolean, which arrives here boxed as a Boolean.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Builds the "listening to" text: title, then artist, album and year in brackets, then a
	 * shareable URI. For example title "T", artist "Ar" and album "Al" give "T (Ar, Al)"; with no
	 * title the URI alone is used, and with neither the text is empty.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String titleValue = audioItem.title;
			if (titleValue != null && titleValue.length() > 0) {
				title = titleValue;
				String artistValue = audioItem.artist;
				String albumValue = audioItem.album;
				String yearValue = audioItem.year;
				boolean artist = artistValue != null && artistValue.length() > 0;
				boolean album = albumValue != null && albumValue.length() > 0;
				boolean year = yearValue != null && yearValue.length() > 0;
				if (artist || album || year) {
					title += " (";
					if (artist) {
						title += artistValue;
						if (album) {
							title += ", ";
							title += albumValue;
						}
						if (year) {
							title += ", ";
							title += yearValue;
						}
					} else if (album) {
						title += albumValue;
						if (year) {
							title += ", ";
							title += yearValue;
						}
					} else if (year) {
						title += yearValue;
					}
					title += ")";
				}
				if (audioItem.isShareableUri()) {
					if (title.length() > 0)
						title += ' ';
					title += audioItem.uri;
				}
			} else {
				String uriValue = audioItem.uri;
				if (uriValue != null && uriValue.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
}
