/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle,
 * repeat and seek controls, and lets a track be shared, inspected or set as a ringtone,
 * notification or alarm sound. The activity binds to AudioService and AudioCacheService in onStart
 * and unbinds from both in onStop. It asks Audio533853_PlaylistManager to load, expand or save the
 * list by starting it with intents. The manager answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, which is then handed to the service
 * when the service was already playing the same list. AudioServiceReceiver and a one-second poller
 * keep the seek bar, time texts, title and play/pause buttons in step with the service, but only
 * while the service plays this activity's list. Permission requests, the track info fetch and its
 * dialogs carry their state across callbacks and rotations through the pending and trackInfo
 * fields.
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
import android.support.v4.view.MenuItemCompat;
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

import com.MivaRia.AudioService.PlaybackState;
import com.MivaRia.CacheItem.CacheState;
import com.MivaRia.Playlist.AdvanceReason;
import com.MivaRia.Playlist.ExpandMode;
import com.MivaRia.Playlist.PlaylistExpander;
import com.MivaRia.Playlist.RepeatMode;
import com.MivaRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio tracks.
 */
public class Audio533853
        extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /** ID for request for Write Settings permission. */
    private static final int REQUEST_ID_PERMISSION_WRITE_SETTINGS = 50;
    /** ID for request for Storage permission to set track as Ringtone. */
    static final int REQUEST_ID_PERMISSION_RINGTONE = 1;
    /** ID for request for Storage permission to set track as notification sound. */
    static final int REQUEST_ID_PERMISSION_NOTIFICATION = 2;
    /** ID for request for Storage permission to set track as alarm sound. */
    static final int REQUEST_ID_PERMISSION_ALARM = 3;

    /** Maximum age of a saved playlist before it is reloaded. */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

    /**
     * The three receivers are registered in onStart only when their field is null and are
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Context menu - set as Alarm. */
    private boolean alarmMenuEnabled = true;
    /** Context menu - Share. */
    private boolean shareMenuEnabled = true;
    /** Options menu - Share. */
    private boolean shareActionEnabled = true;

    /** Broadcast manager instance for Audio events. */
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled from the binder in audioConnection.onServiceConnected and set to null in onDestroy;
     * nearly every method checks it for null because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects; code that needs the cache falls back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Created anew each time the cache service connects and cancelled in onStop, so at most one
     * sync scan is tied to this activity at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Looked up in onCreate; many methods call getAdapter on it without a null check, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
     * offered; showRefreshAction uses refreshSpinning to remember a spinner request that arrives
     * before the menu exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Both hold -1 when no request is pending; they carry the request kind and the track across
     * the permission dialog, the system settings screen and the result callbacks, and every end of
     * that flow resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Song playlist being track listing.
     */
    private Playlist playlist;

    /**
     * Starting value only; applyThemeColors replaces it with the theme or swatch primary color,
     * and it then colors the playback controls and the active shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;

    /** Dialog shown when getting track info. */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bound to the thread that constructs the activity, so posted dialog work runs on the UI
     * thread even when a fetch task reports from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests and installs
     * any playlist the manager holds as this activity's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            // The branches below compare the action with the exact broadcast names registered for
            // this receiver in onStart.
            String action = i.getAction();
            // The service check below must run before the playlist field is replaced, because it
            // compares the service's list with the list shown until now.
            if ("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the AudioService service is using the current playlist.
                final boolean useCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                // Both modes are read before the swap, so the loaded list takes the saved
                // preference rather than the modes it was stored with.
                final RepeatMode repeat = getRepeatMode();
                final ShuffleMode shuffle = getShuffleMode();
                // The manager keeps the playlist in a static holder; when it is null the broadcast
                // changes nothing on screen.
                final Playlist currentPlaylist = Audio533853_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Transfer the state of the service's playlist to the loaded playlist.
                    syncServicePlaylist(playlist);

                    // Rebinds the adapter to the new list, restores the scroll position and may
                    // start a pending auto-play.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list straight back through the manager, which also makes
                    // it the manager's current playlist again.
                    savePlaylist();

                    // If the previous audioService service was using the current playlist, then
                    // pass the information from the now updated current playlist back to the
                    // service.
                    if (useCurrentPlaylist) {
                        // Use the new playlist for audioService playback.
                        audioService.setPlaylist(playlist);
                        // A handed-over list starts its track from position 0 rather than any
                        // offset left from an earlier list.
                        audioService.startPosition = 0;
                    }

                    // Redraws the seek bar, times, title and buttons against the service's state
                    // for the new list.
                    updatePlaybackUi();

                    // If paused after loading new track/playlist, start blinking
                    if (audioService != null &&
                            isCurrentPlaylistActive() &&
                            audioService.getState() == PlaybackState.Paused) {
                        // A list loaded while the service is paused on it shows the blinking time
                        // text, matching the Paused case in AudioServiceReceiver.
                        if (blinker != null) {
                            // start blinking
                            blinker.start();
                        }
                    }
                }

            } else if ("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Attempt to expand the list since it was not saved on the device previously.
                expandPlaylist();

            } else if ("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if the AudioService service is using the current playlist.
                final boolean useCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                // Same steps as the loaded case, except that the list is not saved here (the
                // expand request asked the manager to save it) and the playback controls are not
                // redrawn.
                final RepeatMode repeat = getRepeatMode();
                final ShuffleMode shuffle = getShuffleMode();
                final Playlist currentPlaylist = Audio533853_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Transfer the state of the service's playlist to the expanded playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the previous audioService service was using the current playlist, then
                    // pass the information from the now updated current playlist back to the
                    // audioService.
                    if (useCurrentPlaylist) {
                        // Use the new playlist for audioService playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Runs whether or not a playlist came back, so the refresh spinner always stops
                // once expansion ends.
                hideRefreshAction();

            } else if ("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Track list was saved

            } else if ("com.MivaRia.Audio533853.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the name of a PlaylistStatus constant and is turned back
                // into the enum with valueOf.
                final String statusStr
                        = i.getStringExtra("com.MivaRia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner; other
                    // statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Transfers the current track and state of the AudioService service's playlist to the
     * specified playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is synced while the service is unbound or no list is given; in that case the
        // service keeps whatever list it has.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list does not match the displayed list, the current track
                // index has to be carried over; a list that matches keeps its own index and only
                // takes the playback state.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is not the same list as the new one belongs to another
                    // playlist, so it is left alone and the new list is not handed over.
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Determine if the currently playing track index is in sync with the
                    // current playing item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // NOT in sync - try to find the current item in the new playlist.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list inherits the service's playing, paused or stopped state so saved
                // state and row display agree with playback.
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the service with the new playlist data
            audioService.setPlaylist(newPlaylist);
            // Resets the start offset for the list just handed to the service.
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing, then refreshes the list rows if any record changed; host
     * must be set before execute because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and list view the task reads and updates;
         * cacheConnection sets it right after creating the task.
         */
        Audio533853 host;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast is safe here.
            final boolean changed = (Boolean) result;
            // After onStop cancels the task no rows are refreshed, since the list may no longer be
            // on screen.
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as one cache record is changed, which is the only case that
            // triggers a row refresh.
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (host.playlist != null && host.cacheService != null) {
                // Get app policy to determine what to do with tracks listed as cached
                final boolean allowStorage = NetworkPolicy.isCacheAvailable();
                final boolean allowDownloads = NetworkPolicy.isDownloadAllowed();

                // With the audio service bound the scan also resumes queued downloads and fixes
                // playing states; without it only file presence is checked, in the else branch.
                if (host.audioService != null) {
                    // Check current audioService service to verify playlist
                    final boolean audioMatches = host.playlist.isSameList(host.audioService.getPlaylist());
                    // Only get the current track if the playlist is playing in the AudioService
                    // service.
                    final AudioItem current = audioMatches
                            ? host.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop checks isCancelled on each pass, so cancelling in onStop ends a
                    // long scan early.
                    final int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // When the service plays another list, current is the empty item, so
                            // this is expected to be false for every row.
                            final boolean itemMatches = item.isSameAs(current);

                            // Items with no cache record are skipped here; only the currently
                            // playing item can still be updated further down.
                            if (host.cacheService.isItemAvailable(uri)) {
                                // Only update the cache state for cached tracks.
                                final CacheItem cacheItem = host.cacheService.getItem(uri);
                                // A flagged item whose file is gone, or whose storage is not
                                // allowed, loses its flag; for example with storage disallowed
                                // exists is false and the flag is cleared even if the file is
                                // there.
                                if (cacheItem.pinned) {
                                    // Counts as present only when storage is allowed, the record
                                    // names a non-empty file and that file exists under the cache
                                    // service's path.
                                    boolean exists = (allowStorage && host.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        host.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = (allowStorage && host.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    // A downloaded record whose file exists gets its flag set; one
                                    // whose file is missing is reset to NONE; both count as a
                                    // change.
                                    if (exists) {
                                        // Switch to downloaded state
                                        host.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Switch to none state
                                        host.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Taken from the record read before the updates above, and decides
                                // between resuming a download and stopping a stale playing state.
                                final CacheState state = cacheItem.state;
                                // Resumes a queued download only when policy allows it and the
                                // item is downloadable and not a live stream.
                                if (allowDownloads && state == CacheState.QUEUED) {
                                    // Resume the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }

                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!audioMatches || !itemMatches)) {
                                    // Stop since the item is streaming, playing, but now not the
                                    // current track in the current playlist
                                    host.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    // A record still marked playing or streaming that is no longer
                                    // the service's current item of this list is marked STOPPED.
                                    changed = true;
                                }
                            }

                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service even without a cache record; a stopped service
                            // leaves it unchanged.
                            if (audioMatches && itemMatches) {
                                // Update the state for the item currently being played (even if
                                // it is not cached).
                                if (host.audioService.isPlaying()) {
                                    // Playing
                                    host.cacheService.setItemStatus(uri,
                                            host.audioService.isStreaming()
                                                    ? CacheState.STREAMING
                                                    : CacheState.PLAYING);
                                    changed = true;

                                } else if (host.audioService.isPaused()) {
                                    // Paused
                                    host.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only the file checks run, using continue to skip records
                    // that need no change.
                    final int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (host.cacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = host.cacheService.getItem(uri);
                                boolean exists = (allowStorage && host.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
                                // Flagged with its file present needs nothing; flagged with the
                                // file gone is unflagged.
                                if (cacheItem.pinned) {
                                    if (exists) {
                                        continue;
                                    }
                                    host.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged records other than DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (exists) {
                                        host.cacheService.setItemFlag(uri, true);
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the set calls above, so each pass that
                                // gets here changed a record.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed and handed to onPostExecute on the UI thread.
            return changed;
        }

        /**
         * Cancelling skips onPostExecute, and this override adds no further step.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Service connection for AudioService service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind requested in onStart or playTrackAt completes; it reconciles the
        // displayed list with the service's list and then runs any auto-play that waited for the
        // service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the AudioService service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service out through its service field; the null checks below
            // allow for this giving no service.
            audioService = (AudioService) binder.service.get();
            // Together with bindRequested this stops onStart and playTrackAt from binding a second
            // time.
            serviceBound = true;
            // Draws the controls from the service's state as soon as it is reachable.
            updatePlaybackUi();

            // Start the blinker if paused.
            if (audioService != null &&
                    isCurrentPlaylistActive() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    // start blinking
                    blinker.start();
                }
            }

            // If the service has a non-empty list that is the same list, its instance replaces the
            // displayed one so both share one index and state; a non-empty unrelated list is left
            // untouched; an empty or missing list is replaced by the displayed one.
            if (playlist != null && audioService != null) {
                // If the audioService service playlist is empty, write the current playlist to it.
                // Else if it is the same list, use the service's playlist instead.

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        // Since an audioService service is working on the current playlist, reference
                        // it instead of re-using the one loaded for display.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // The service is told not to start playing by itself just because it
                        // received this list.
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

                // An auto-play index from the launch intent is played once and reset to -1, so a
                // later reconnect does not start it again; for example AutoPlayTrack 2 plays the
                // third track on the first connect only.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn because the modes may now fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Dark swatch color set on the music controls background by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Receiver for messages from Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns the service's state, position, now-playing text and error broadcasts into updates
         * of the controls and rows.
         */
        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();

            // Only update the UI of the streaming manager if the current playlist is active
            if (!isCurrentPlaylistActive()) {
                // Broadcasts about another playlist are ignored so its progress never shows on
                // this screen.
                return;
            }

            if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the name of a PlaybackState constant and is turned back
                // into the enum below.
                String stateStr = i.getStringExtra("com.MivaRia.extra.STATE");
                i.getIntExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button early, stops any blinking and resets the
                    // position to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing swaps to the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // start blinking
                            blinker.start();
                        }
                        break;

                    // onStop clears seekBar, so it is looked up again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears a shown track title or error message but leaves the
                        // no-track placeholder in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear status message since a track title or error message reported it
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so each shows its current playing or paused
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.MivaRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been looked up by
                // updatePlaybackUi or the Stopped case.
                if (seekBar != null) {
                    final int pos = i.getIntExtra("com.MivaRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track placeholder; non-empty text arriving while stopped
                // with a status on screen blanks the title instead.
                String text = i.getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If the audio service is stopped and a status message is shown, clear it.
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.MivaRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MivaRia.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message
                        = i.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    /**
     * Blinks the current time text while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        // Each run flips the current time view between visible and hidden; blinkVisible holds the
        // visibility to apply on the next run.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the time text visible even if blinking stopped on a hidden frame; does nothing before
     * the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Flag indicating whether blink text visible. */
    private boolean blinkVisible = false;

    /**
     * SeekBar display to show track progress.
     */
    private SeekBar seekBar;

    /**
     * TextView to display current time during playback.
     */
    private TextView currentTimeView;

    /**
     * Found lazily by setTotalTimeText and kept for reuse.
     */
    private TextView totalTimeView;

    /**
     * TextView to display track title.
     */
    private TextView trackTitleView;

    /**
     * Found lazily; updatePlayPauseButtons keeps exactly one of the play and pause buttons
     * visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across rotation and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;

    // Preserve dialog state
    String trackInfoTitle;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so the info dialog shows the same
     * text after rotation; showTrackInfo blanks album, artist and year, which hides those rows.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while non-null, preparing the progress dialog starts a
     * fetch, and it is saved across rotation so the fetch restarts.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URI whose info fetch came back empty; the stream is not queried again until
     * another URI fails.
     */
    volatile String lastFailedUrl;

    /**
     * True only between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound = false;

    /**
     * SEQUENTIAL shows the shuffle icon in the icon color, SHUFFLE only switches to the accent
     * color and keeps the current drawable, and any other mode resets to the plain icon.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update repeat mode indicator.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF uses the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in
        // accent, ALL_TRACKS the plain icon in accent; the filter set inside the ALL_TRACKS case
        // is replaced by the accent filter at the end of the method.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(
                                    Audio533853.this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applied last, so it decides the final tint for the three named modes.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runnable that is posted periodically to update the seek bars with the
     * current playback position.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position once a second and reposts itself only while playing, so
        // after a pause or stop updatePlaybackUi has to post it again.
        @Override
        public void run() {
            if (audioService != null) {
                // Update progress bar
                if (seekBar != null) {
                    final int curPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the repeat to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track information dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /** Name of file used to cache audio data to disk. */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and saved across rotation.
     */
    boolean trackInfoShowing;

    /**
     * Color applied to icons.
     */
    private int iconColor = 0xDFFFFFFF;

    /** Flag indicating whether binding to the AudioService service was requested. */
    private boolean bindRequested = false;

    /**
     * Flag indicating whether to show the item to set audio track as a Ringtone.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Flag indicating whether to show the item to set audio track as a notification sound.
     */
    private boolean notificationMenuEnabled = true;

    /** Index (in playlist) of track to auto-play when tracks are loaded. */
    private int autoPlayTrack = -1;

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast instance is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Whether the track arrays must be expanded by the playlist manager; it decides between
     * loading, expanding and building the list in place, and whether onStop saves it.
     */
    private boolean playlistExpandable;

    /** Flag indicating whether to auto-play the top track once the list is available. */
    private boolean autoPlayPending;

    /**
     * Display information about the specified track.
     *
     * @param listeningResult Result from retrieving current listeners.
     */
    void showTrackInfo(final AudioItem item, final FetchResult listeningResult) {
        // The fetch has finished, so rotation should no longer restart it.
        pendingTask = null;
        pendingItem = null;
        // The dialog work is posted so it runs on the handler's thread after any pending dialog
        // preparation.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Stream statistics are shown only for a result that is neither null nor the
                    // shared empty result, which is compared by identity.
                    if (listeningResult != null && listeningResult != FetchResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after a blank line;
                        // for example "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        trackInfoTitle = listeningResult.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + listeningResult.getSongTitle()
                                : item.title;

                        // Any non-zero online value shows the online label.
                        final String onlineStr =
                                getString(
                                        listeningResult.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline);
                        // Builds five lines: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        final StringBuilder sb = new StringBuilder();
                        sb.append(onlineStr).append(newLine)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        listeningResult.currentListeners,
                                        listeningResult.uniqueListeners)).append(newLine)
                                .append(getString(
                                        R.string.metadata_peak_listeners,
                                        listeningResult.peakListeners)).append(newLine)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        listeningResult.maxListeners)).append(newLine)
                                .append(getString(
                                        R.string.metadata_bitrate,
                                        listeningResult.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Blank values make onPrepareDialog hide the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog leads to onPrepareDialog, which fills the dialog from the fields
                    // set above.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live-stream URI that gave no statistics is remembered, so the next request
                    // for it skips the network fetch.
                    if (isDifferentFromLastFailedUrl(item.uri)
                            && (listeningResult == null || listeningResult == FetchResult.empty())) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /** Forgets the finished track info fetch. */
    void resetTrackInfo() {
        // Called once a track info fetch has delivered its result.
        pendingTask = null;
        pendingItem = null;
    }

    /** Shows the track info dialog from its top. */
    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Describes the specified AudioItem.
     */
    private String describeItem(final AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts, then adds the URI when the
        // item allows sharing it; for example title "Song", no album, artist "Band", year "2001"
        // gives "Song (Band, 2001)", and a year alone gives "Song (2001)".
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final boolean hasAlbum = item.album != null && item.album.length() > 0;
                final boolean hasArtist = item.artist != null && item.artist.length() > 0;
                final boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += item.title;
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        title += item.year;
                    }
                   title += ")";
                } else {
                    title = item.title;
                }
                if (item.isShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An item with no title is described by its URI, or by an empty string when that
                // is missing too.
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        // The description is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, title);
    }

    /**
     * Plays the tapped row; negative indexes are dropped before anything changes.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return; // Ignore invalid item
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of the track at the specified index of the playlist.
     */
    private void playTrackAt(int trackIndex) {
        // The displayed list's current index moves even when the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action comes from the service itself and the track travels in the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes updatePlaybackUi write the new now-playing text
            // into the title.
            trackTitleView = null;
            // When the service is not bound yet, the same intent binds it and onServiceConnected
            // redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the track index, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when it is enabled and the device reports a phone
            // radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the repeat mode from the saved preference, falling back to the current playlist or
     * audio service, and lastly, using the default mode.
     *
     * @return Mode indicating repeat behavior
     */
    private RepeatMode getRepeatMode() {
        // loadRepeatModePref answers OFF when no mode is stored, so the playlist, service and
        // default fallbacks apply only when no preferences object is returned.
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            // Set the default
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode from the saved preference, falling back to the current playlist or
     * audio service, and lastly, using the default mode.
     *
     * @return Mode indicating shuffle behavior
     */
    private ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and last
        // fallback.
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            // Set the default
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the default repeat mode and updates the repeat mode indicator.
     */
    private void setRepeatMode(RepeatMode repeat, String toastMessage) {
        // The mode goes to the service and the displayed list, which may be separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        // Update the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Show message after all the other valid work has been done
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Check if the currently playing playlist in the AudioService service is the same as playlist.
     *
     * @return <code>true</code> if the audio service is running
     *         and the current and active playlists match.
     */
    private boolean isCurrentPlaylistActive() {
        // False when the service is unbound, no list is shown, or the service plays another list.
        return audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist());
    }

    // Hide play button and show pause button only if playing and this view is
    // the current playlist
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only while playing and while the service plays this list; in
        // every other case the play button shows.
        final boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text given to setTrackTitle; compared with the no-track placeholder to decide whether a
     * new title may replace it, and saved across rotation.
     */
    private String statusText;

    /**
     * Binds the playlist to the list and starts any pending auto-play.
     */
    private void refreshList() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls hand the new list to the existing
        // adapter so the rows rebind.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533853));
        } else {
            // Change the data set and rebind all the views
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row index saved by saveListState.
        restoreListScroll();

        // Auto-play runs only when the service is stopped, or is paused on another list, so it
        // never interrupts playback; the pending request is cleared either way, for example a
        // service playing another list leaves it playing and resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play index was specified
                final boolean useCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !useCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean useCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !useCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the preferences object shared by the audio activities.
     * @return Preferences object or <code>null</code>.
     */
    private SharedPreferences getPrefs() {
        // Named preferences shared by the audio activities for shuffle and repeat modes, unlike
        // the per-activity preferences used for list scroll.
        return getSharedPreferences("com.MivaRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Load the repeat mode from the preference.
     * @return Repeat mode saved in the preferences, or <code>null</code> if the mode could not be
     * read.
     */
    private RepeatMode loadRepeatModePref() {
        RepeatMode repeat = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Absent keys yield OFF, so this returns null only when no preferences object is
            // returned.
            repeat = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Load the shuffle mode preference.
     *
     * @return Shuffle mode saved in the preferences, or <code>null</code> if the mode could not be
     * read.
     */
    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scroll to last saved index.
     */
    private void restoreListScroll() {
        // Reads the per-activity preference written by saveListState, starting at row 0 when none
        // is saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current index and and playlist state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 (no row fully visible) is stored as 0.
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex == -1 ? 0 : listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the service to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager replies with PLAYLIST_LOADED when the saved file is young enough, otherwise
        // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent(
                "com.MivaRia.Audio533853.PlaylistManager.action.LOAD",
                null,
                this,
                Audio533853_PlaylistManager.class);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio533853_playlist.json");
        intent.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expand or update the playlist, depending if the playlist exists and the state.
     */
    private void expandPlaylist() {
        // Registers a fresh list built with the current modes as the manager's playlist, then asks
        // the manager to expand the track resource arrays into it and save the result;
        // PLAYLIST_EXPANDED or ERROR ends the spinner.
        Intent intent = new Intent(
                "com.MivaRia.Audio533853.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533853_PlaylistManager.class);

        // Create a playlist and reuse the shuffle mode
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio533853/playlist_7";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager works on this static playlist, so it is set before the service is started.
        Audio533853_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.MivaRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533853_track_files);
        intent.putExtra(
                "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533853_track_titles);
        intent.putExtra(
                "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533853_track_descriptions);
        intent.putExtra(
                "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533853_track_types);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio533853_playlist.json");
        intent.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Before the menu exists the request is kept in refreshSpinning, which onCreateOptionsMenu
     * acts on.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even when no menu exists, so a later menu does not start a stale
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Flag indicating if the refresh action should be created and shown.
     */
    private boolean refreshAvailable;

    /**
     * If true, then start progress spinner when creating the refresh action.
     */
    private boolean refreshSpinning;

    /**
     * Chooses the fallback share label; onCreate fills it with the default label when still -1.
     */
    int labelId = -1;

    /**
     * Updates the playback seekbar and buttons.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service unbound or on another list the controls are disabled and reset, the
            // placeholder title shows, and rows are redrawn before returning.
            if (audioService == null || !isCurrentPlaylistActive()) {
                // Allow the current list to be repopulated while the audio service is stopped
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false /* playing */);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Allow the list to show the running state of the service (e.g. a cached item).
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else {
                seekBar.setEnabled(true);
            }

            // The seek bar range becomes the track duration, so progress values and the duration
            // share one unit.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A shown error or title is kept unless the view was just cleared, no status
                // exists or the placeholder is showing.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the seek bar based upon the state of the audio track
                final int curPosition =  audioService.getCurrentPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Restarts the once-a-second poller, which stops itself when playback stops.
                if (audioService.isPlaying()) {
                    // Track is playing; update seekBar with current position
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call and only reacts to user drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // A drag seeks only while the service plays this list, but the time text follows
                // the thumb in any case.
                public void onProgressChanged(SeekBar bar, final int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            });
            // Buttons reflect whether the service is playing right now.
            updatePlayPauseButtons(audioService.isPlaying() /* playing */);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Each text setter looks its view up once and reuses it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // The text is remembered even when the view cannot be found, so later comparisons and
        // saved state still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the service to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.MivaRia.Audio533853.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533853_PlaylistManager.class);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", "Audio533853_playlist.json");
        // The SAVE intent names only the file, so the list to save is passed through the manager's
        // static holder.
        Audio533853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Display a toast message with the specified text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Display a Storage permission request dialog when necessary.
     *
     * @param requestId ID used to identify the request.
     * @param trackIndex Index of the audio track in the playlist.
     */
    private void checkStoragePermissionAndSet(int requestId, int trackIndex) {
        {
            // Stored first so the dialog and result callbacks know which sound type and track the
            // request is for.
            pendingPermissionType = requestId;
            pendingTrackIndex = trackIndex;

            // Need to check if must request permission
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system suggests a rationale, a confirm dialog comes first; OK requests
                // the permission with the stored type as request code and Cancel or back clears
                // the pending request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(
                                                    Audio533853.this,
                                                    new String[]
                                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionType);
                                            break;

                                        default:
                                            pendingPermissionType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    // Without a rationale the permission is requested at once; the answer arrives
                    // in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestId);
                }

            } else {
                // Permission already granted: request ids 1, 2 and 3 map to the ringtone,
                // notification and alarm types and the track is set right away.
                switch (requestId) {
                    case REQUEST_ID_PERMISSION_RINGTONE:
                        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case REQUEST_ID_PERMISSION_NOTIFICATION:
                        setAsRingtoneType(
                                trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case REQUEST_ID_PERMISSION_ALARM:
                        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;

                    default:
                        break; // Ignore unexpected state
                }
                // Cleared because the request finished synchronously.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
    }

    /**
     * Display a confirm dialog with OK and Cancel buttons.
     *
     * @param message Message displayed by the dialog.
     * @param onClickListener OnClickListener used for all dialog options.
     * @param onCancelListener Listener notified when the dialog is cancelled.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The one click listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Request system permission to change system settings.
     */
    private void requestWriteSettingsPermission(final int requestId, int trackIndex) {
        {
            // Stored so onActivityResult can resume the request after the user returns from the
            // settings screen.
            pendingPermissionType = requestId;
            pendingTrackIndex = trackIndex;

            // Launch rationale dialog with positive button that opens the system setting.
            {
                showConfirmDialog(
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Launch the settings activity so that the user can change the setting
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // Opens the system write-settings screen for this app's
                                        // package; the result comes back with request code 50.
                                        intent.setData(Uri.parse("package:com.MivaRia"));
                                        startActivityForResult(intent, REQUEST_ID_PERMISSION_WRITE_SETTINGS);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        }
    }

    /** Applies the theme colors. If the initial value is -1, get the theme-specific value. */
    private void applyThemeColors(int primaryColor) {
        // -1 means take the primary color of the toolbar theme; when no toolbar theme resolves,
        // accentColor keeps its previous value.
        if (primaryColor == -1) {
            final int colorThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorThemeResource != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(
                        this, colorThemeResource));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }

        // Icons use the accent color unless the toolbar theme gives a secondary color, which then
        // wins, with accent as its fallback.
        iconColor = accentColor;

        final int toolbarColorThemeResource = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarColorThemeResource != 0) {
            iconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarColorThemeResource), accentColor);
        }

        // Playback buttons and time and title texts take the accent color, while the shuffle and
        // repeat indicators take iconColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /** Returns <code>true</code> unless the device reports that it has no phone radio. */
    private boolean hasTelephony() {
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns
        // false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /** Returns <code>true</code> if the app may change system settings. */
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for system settings, so writing is assumed
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone copies need external storage, so this gate runs first in setAsRingtoneType.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            // On each connection the cache service is pointed at the shared cache file, merges
            // this screen's own cache file, and a sync task is started.
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFile(AUDIO_CACHE_FILE_NAME);
            cacheService.mergeFile("Audio533853_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute because doInBackground reads everything through it.
            cacheSyncTask.host = Audio533853.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag and session are cleared on disconnect.
            cacheSession = null;
        }
    };

    private CacheSession cacheSession;

    /**
     * Flag controlling whether service bound.
     */
    private boolean cacheBound;
    /**
     * Holds the display rotation read at the end of onCreate, or -1 before that.
     */
    private int displayRotation = -1; // Initialize to indicate not yet set

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and refresh state, then either requests
        // the playlist from the manager or builds it in place from the track resources.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the broadcast receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533853_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated controls keep the id from their own layout; if inflation yields
        // nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All control buttons share this activity as click listener, and onClick dispatches on the
        // view id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the list view that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, otherwise set to the default share label.
        if (labelId == -1) {
            labelId = ListeningLabels.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo;
        // A shown info dialog or a saved pending item counts as an info fetch in progress, which
        // changes the maximum playlist age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title or error is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Launch intents can name a track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable lists are loaded from the saved file and others are
        // built at once from the four track resource arrays; the name, mode and owner settings
        // mirror expandPlaylist.
        if (!Audio533853_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533853_track_types,
                    R.array.Audio533853_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A fresh start accepts a saved list up to 86400000 ms (one day) old; with the
                // info dialog or its fetch in progress the age limit passed is 0.
                loadPlaylistWithMaxAge(!trackInfoShowing && !gettingTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio533853/playlist_7";
                PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio533853_track_files,
                        R.array.Audio533853_track_titles,
                        R.array.Audio533853_track_descriptions,
                        R.array.Audio533853_track_types);
                filledExpander.expandMode = ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // The manager is already working, so its broadcast will deliver the list; a fresh
            // instance only recomputes the flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533853_track_types,
                        R.array.Audio533853_track_files);
            }
            if (Audio533853_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied now and replaced when onToolbarSwatchReady delivers a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the shared control buttons by view id.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the displayed list to the service and plays its current index, or 0
                // when no list is shown.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.MivaRia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this list; otherwise
                // only the displayed list's index moves and the rows redraw.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index; -1 marks an entry that is not a track action and goes
        // to the base class.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Group 6 stores the item and shows the progress dialog, whose preparation starts the
            // info fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm first need the system-settings grant, then
                    // the storage permission, before setAsRingtoneType runs.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_PERMISSION_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_PERMISSION_ALARM, itemId);
                    }
                }
                break;

            case 4:
                // Shares the item description, or the default label text when the description is
                // empty.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            final String description = describeItem(selected);
                            final String text = description.length() == 0
                                    ? getString(R.string.listening_to,
                                    ListeningLabels.getLabel(this, labelId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 11 downloads the track and plays it when done, through a pending play intent
            // handed to the cache service.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code so a new one does not reuse
                        // an earlier one with the same intent.
                        final int requestCode = RequestCodes.next();
                        final Playlist list = playlist;
                        final String title = selected.title;
                        Intent playIntent = new Intent("com.MivaRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.MivaRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.MivaRia.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533853_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MivaRia.extra.TITLE", title);
                        }
                        // The play request also carries a pending intent that reloads the saved
                        // playlist through the manager.
                        Intent loadIntent = Audio533853_PlaylistManager.createLoadIntent(this,
                                "Audio533853_playlist.json");
                        playIntent.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Uses the bound cache service directly, otherwise starts it with a
                            // download intent that carries the auto-play pending intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing, directly or through a start intent when the
            // cache service is not bound.
            case 12:
                // Download the track
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selected.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) act only on the service's current item of this
            // list.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 seeks the current item to 0 and sets its cached size to 0; for other items
            // only the size is reset, and rows redraw when anything changed.
            case 18:
                // Reset the position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the downloaded copy, through the bound service or a start intent.
            case 19:
                // Delete the downloaded track
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.MivaRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every listed group reports the item handled, even when its conditions skipped the
        // action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant, the saved request continues to the
        // storage check; without it, the request is dropped.
        if (requestCode == REQUEST_ID_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the result; a denied or empty result
        // sets nothing.
        switch (requestCode) {
            case REQUEST_ID_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ID_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ID_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the result.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        // Share is forced onto the action bar with its icon, and refresh is kept only when the
        // list is expandable, with a deferred spinner started here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class takes two extra arguments for its own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity title resource.
        return getString(R.string.Audio533853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load also reloads the content ad in this screen's ad layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its result does not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The first switch handles refresh, stop, go-to and share; unhandled ids fall through to
        // the mode items below.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Store the list's current index and use it for updating the playlist
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop the audio service if already running to release the resources
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Only a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Handle Share action bar and overflow menu items
            case R.id.share:
                // Shares the now-playing text plus the shareable URI when the service has a track,
                // otherwise the description of the current list item, and finally the default
                // label text.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            // The shuffle items leave handled false, so the base class also receives them; the
            // repeat items count as handled only when a list is shown.
            switch (menuItem.getItemId()) {
                case R.id.shuffle_mode_on:
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;

            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Set the playlist shuffle mode.
     *
     * @param mode Shuffle mode to apply to the list
     * @param message Message that is displayed in a toast
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
    	// Apply shuffle mode to either available loaded playlist
        if (playlist != null) {
            // Switching to shuffle reorders the displayed list; switching to sequential only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        // Also update the audioService service's loaded playlist
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the displayed
                // list, so a shared or already matching list is not reordered twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update the preference
        final SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show message after all the other valid work has been done
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu items that match the current shuffle and repeat modes before the
        // menu shows.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final ShuffleMode shuffle = getShuffleMode();

                final MenuItem item = subMenu.findItem(
                        shuffle == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeat = getRepeatMode();

                int value;
                switch (repeat) {
                    // Any unexpected repeat mode checks the OFF item.
                    default:
                    case OFF:
                        value = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        value = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        value = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = subMenu.findItem(value);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onPause() {
        // Saves the list scroll so a returning screen reopens at the same rows.
        super.onPause();
        // Save the list scroll
        saveListState();
        retainingInstance = false;
    }

    @Override protected void onRestart() {
        // Expandable lists are requested again according to the manager's saved status: EXPANDED
        // re-expands, SAVED loads a file up to one day old, any other status does nothing.
        super.onRestart();
        // Reload or re-expand the playlist depending on its saved state
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio533853_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_IN_MILLISECONDS);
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

    /**
     * Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them on
     * every show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {

          case DIALOG_TRACK_INFO:
              // Inflate the view
              final LayoutInflater factory = LayoutInflater.from(this);
              // Each creation inflates a fresh view and keeps it for onPrepareDialog and
              // onSaveInstanceState.
              trackInfoView = factory.inflate(R.layout.audio_track_info, null);
              final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          trackInfoShowing = false;
                      }

                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {

                      @Override
                      public void onCancel(DialogInterface dialog) {
                          trackInfoShowing = false;
                      }
                  });
              return builder.create();

          case DIALOG_GETTING_TRACK_INFO:
              // Cancelling the progress dialog cancels the fetch and drops the pending item so
              // rotation does not restart it.
              ProgressDialog dialog = new ProgressDialog(this);
              dialog.setMessage(getString(R.string.getting_track_info));
              dialog.setIndeterminate(true);
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if(pendingTask != null) {
                          pendingTask.cancel(true);
                          pendingTask = null;
                          pendingItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }
              });
              return dialog;

          default:
        }
        return super.onCreateDialog(id);
    }

    /**
     * Returns <code>true</code> if the URI is different than the last one whose retrieval failed.
     * @param url URI compared with the last failed URI.
     * @return <code>true</code> if the URI differs, else <code>false</code>.
     */
    private boolean isDifferentFromLastFailedUrl(final String url) {
        {
            // A null URI counts as not different; for example with "a" stored as failed, "a" gives
            // false and "b" gives true.
            return url != null && !url.equals(lastFailedUrl);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the info fetch when the progress
     * dialog is prepared.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Each section below (artist, album, year, listener statistics, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (trackInfoShowing && trackInfoView != null) {
                    // Set track title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the no-title placeholder.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Update separate metadata for the track info view
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoArtist);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoAlbum);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoYear);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    // Update shoutcast metadata for the track info view
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoShoutcast);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    // Update description metadata for the track info view
                    view = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoDescription);
                            titleTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(
                                            R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With a pending item the fetch is chosen by type: live stream, packaged asset, or
                // remote file.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose URI failed before skips the network fetch and shows an
                    // empty result at once.
                    if (item.type.isLiveStream()) {
                        // Only retrieve the stream metadata from the server if its URI did not
                        // fail before
                        if (isDifferentFromLastFailedUrl(item.uri)) {
                            pendingItem = item;
                            final StreamInfoListener streamListener = new StreamInfoListener() {
                                @Override
                                public void onStreamInfoFetched(FetchResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(
                                    item,
                                    FetchResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoListener remoteAudioListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoFetched(String title, String album, String artist, String year) {
                                // Each callback hands the fetched tags to a new helper bound to
                                // this activity and the item.
                                new Audio533853_TrackInfoListener(Audio533853.this, item)
                                        .onTrackInfoFetched(title, album, artist, year);
                            }
                        };

                        if (item.isAsset()) {
                            final AssetInfoTask assetTask =
                                    new AssetInfoTask(remoteAudioListener);
                            pendingTask = assetTask;
                            try {
                                final String uri = item.uri;
                                // The asset path joins the playlist folder and the item URI; for
                                // example folder "music" and URI "a.mp3" give "music/a.mp3", and
                                // an empty folder leaves the URI alone.
                                final String folder = playlist != null ? playlist.folder : "Audio533853/playlist_7";
                                final String assetPath =
                                        folder != null && !"".equals(folder)
                                                ? folder + "/" + uri
                                                : uri;
                                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                // An asset that cannot be opened ends the fetch and shows the info
                                // dialog with an empty result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // Post handling of error to handler to resolve timing issues between
                                    // dismissing/preparing the dialog when the mobile device is rotated
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(
                                                    item,
                                                   FetchResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask =
                                    new RemoteInfoTask(remoteAudioListener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // Post the dismissal of the dialog to the thread's event loop.
                    if (handler != null) {
                        // No pending item means the fetch was cancelled while the dialog was being
                        // created, so the dialog is closed from the event loop.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Cancelled while the dialog is being created
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Set when the activity is about to hand over a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override public Object onRetainCustomNonConfigurationInstance() {
        {
            retainingInstance = true;
        }

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate restarts its fetch after rotation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (trackInfoShowing && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        // Binds both services, registers the three receivers and redraws the controls each time
        // the screen becomes visible.
        super.onStart();

        // Retrieve the last type of player used for this list
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the AudioService service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent(
                    "com.MivaRia.audio.action.START",
                    null,
                    Audio533853.this,
                    AudioService.class);
            intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive audio service notifications about track progress, etc.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.MivaRia.broadcast.STATE_CHANGED");
            filter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.MivaRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register to receive results from SetRingtoneService
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.MivaRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MivaRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register to receive playlist create/update notifications from Audio533853_PlaylistManager
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MivaRia.Audio533853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MivaRia.Audio533853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until a service connects this shows the stopped, no-track controls.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // Match the bottom bar to the selected swatch
        if (primaryDarkColor != -1) {
            // -1 means no dark swatch color, so the controls background is left as is.
            toolbarColor = primaryDarkColor;
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's primary color becomes the accent color.
        applyThemeColors(primaryColor);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio533853_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache scan so it does not update rows after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when a bind was made or requested, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Unregister for broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up the UI references to the audio track UI
        trackTitleView = null;
        // Cleared so later calls look the seek bar up again.
        seekBar = null;

        // Stops the spinner because the manager's reply may arrive after the receivers are gone.
        hideRefreshAction();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which holds the list, controls stub and ad area looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver that retrieves messages from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone service results are received and cause no change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone is set

            } else if ("com.MivaRia.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed

            }
        }
    }

    /**
     * Set the audio track as the ringtone, notification or alarm sound.
     *
     * @param trackIndex Index in playlist for the selected track
     * @param type Type of sound used, {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}
     */
    private void setAsRingtoneType(final int trackIndex, final int type) {
        // Check if the external storage is available since it is required to copy the audio data
        if (isExternalStorageMounted()) {
            // Start the service to have it set the selected audio as the ringtone or notification
            if (playlist != null) {
                // An index outside the list gives no item and the error toast below.
                final AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream cannot be downloaded, so copying it is not feasible.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();

                    } else {
                        // Notification and alarm sounds work on any device, ringtones only with
                        // telephony; for example a tablet without a phone radio may set an alarm
                        // sound but gets the wifi toast for a ringtone.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, its folder and the sound type to copy
                            // the audio and set it.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }

            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the localized name of the ringtone type.
     *
     * @param type Type of sound, {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three ringtone types to their names; any other type throws
        // IllegalArgumentException.
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resource);
    }

}
