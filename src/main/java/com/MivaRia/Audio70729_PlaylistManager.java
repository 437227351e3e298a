/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * file, expanding the shared playlist with tracks from string-array resources, and saving it back
 * to a file. Each step records a status both in a field and in shared preferences, so other
 * components can poll it through readStatus and its helpers. Results go out as local broadcasts.
 * The static shared playlist links the steps: a load publishes it, and expand and save read it, so
 * one of those must be preceded by a load or by setSharedPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the in-flight loader or expander through volatile
 * fields that the worker checks once its work returns.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70729_PlaylistManager extends IntentService {
	public Audio70729_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio70729_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is visible to callers between requests;
	 * null until a load succeeds or setSharedPlaylist is called.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value persisted under KEY_STATUS; the broadcast helpers copy it into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private static final String PACKAGE_NAME = "com.MivaRia.Audio70729";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Action names extend PREFS_NAME, e.g. ACTION_LOAD is
	 * "com.MivaRia.Audio70729.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

	/**
	 * Extras use their own prefix, unlike actions and broadcasts, so receivers must use these
	 * constants rather than getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.MivaRia.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Common root of the preference, action and broadcast names, with a trailing dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; without this extra
	 * onHandleIntent falls back to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio70729_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * These helpers read the persisted status, so they work without a live service instance and
	 * reflect the last setStatus call.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loads are
		// flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive through onStartCommand while the loader runs, so it
					// is checked only after loadPlaylist returns; an expander cancelled earlier in
					// this instance also counts.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// A missing or empty filename is an error; broadcastError omits the filename
					// extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist incompletePlaylist = getSharedPlaylist();
				if (incompletePlaylist != null) {
					final String incompletePlaylistId = incompletePlaylist.id;
					// Each id must name a string-array resource, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one does not: with the flag
					// set it reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else {
						if (incompletePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so onStartCommand or onDestroy can cancel it
								// while addTracks and build run.
								expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
								if (expander != null) {
									String[] filesArray = resources.getStringArray(filesId);
									String[] titlesArray = resources.getStringArray(titlesId);
									String[] descriptionsArray = resources.getStringArray(descriptionsId);
									String[] typesArray = resources.getStringArray(typesId);
									// Copies the playlist metadata so the expanded playlist keeps
									// it.
									expander.dataLocation = incompletePlaylist.dataLocation;
									expander.fealtyCode = incompletePlaylist.fealtyCode;
									expander.author = incompletePlaylist.author;
									expander.versionLabel = incompletePlaylist.versionLabel;
									expander.ownerClassName = incompletePlaylist.ownerClassName;
									// The four arrays are passed in the same order.
									expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
								}
							}
						}
					}
					// Checked after build returns, because a cancel can land while the expander is
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getSharedPlaylist sees the expanded one.
								setSharedPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saves on the same worker thread, so the status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
							// intent runs.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename); 
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, incompletePlaylistId);
						}
					}
				} else {
					// Expanding needs a playlist from an earlier load; with none, the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the inputs are checked, so a rejected save briefly reads SAVING
				// before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Success sets SAVED, broadcasts and returns early; bad input and an IOException both fall
	 * through to ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy and onStartCommand can see and flag an active
			// write.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise returns null with
	 * the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			PlaylistStatus loaderStatus = null;
			try {
				// The time is taken before the read, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no new status here; onHandleIntent then
				// reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;	
					// With a max age of 86400000 and a timestamp two hours old, the age is
					// 7200000, so the playlist is FRESH; a future timestamp gives a negative age
					// and counts as STALE.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					loaderStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				loaderStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				loaderStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// The catch blocks only record the outcome, and it is applied once here.
			if (loaderStatus != null) {
				setStatus(loaderStatus);
			}
		}
 		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// as soon as setStatus returns.
				editor.commit();						
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Intent will contain fields indicating status and filename and/or playlistId
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read at send time, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename is always included, even when null.
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the broadcast so receivers can fetch the loaded playlist at once.
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
