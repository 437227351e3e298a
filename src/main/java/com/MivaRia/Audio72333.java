/*
 * Runs a screen that lists audio tracks and drives playback through a bound audio service and a
 * bound cache service. The playlist is either built from resource arrays in onCreate or requested
 * from a playlist manager service, whose load, expand and save results return as local broadcasts.
 * Most controls act on playback only while isSameList says the service holds this activity's list.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes persist in shared preferences, and track details come
 * from background tasks that feed managed dialogs.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for AudioListAdapter. refreshList passes this activity to the adapter in all three
 * roles, so row taps come back to onItemClick and long presses come back to
 * onCreateItemContextMenu.
 */
public class Audio72333 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist filename
     */
    protected static final String PLAYLIST_FILENAME = "Audio72333_playlist.json";
    /**
     * Playlist folder
     */
    protected static final String PLAYLIST_FOLDER = "Audio72333/playlist_3";
    /**
     * Cache file name for service
     */
    protected static final String CACHE_FILENAME = "Audio72333_cache.dat";
    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. Showing GETTING_TRACK_INFO_DIALOG is what starts a track info fetch,
     * because onPrepareDialog launches the task. The fetch ends by showing the track info dialog.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult. It must stay distinct from the context menu group ids
     * below, because groups 1 to 3 are also used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    protected static final int CONTEXT_MENU_USE_AS_RINGTONE = 1;
    /**
     * Each group id travels as the MenuItem group id, and the item id carries the track position.
     * Groups 1, 2 and 3 are also passed as the request code to ActivityCompat.requestPermissions,
     * so onRequestPermissionsResult switches on these same constants.
     */
    protected static final int CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_USE_AS_ALARM = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled only in onContextItemSelected. Each one reads the track position
     * from the menu item's id and looks that position up in the current playlist.
     */
    protected static final int CONTEXT_MENU_PLAY_STREAM = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_PLAY_DOWNLOAD = 14;
    protected static final int CONTEXT_MENU_PLAY_DOWNLOADED_TRACK = 15;
    protected static final int CONTEXT_MENU_PAUSE_CURRENT_TRACK = 16;
    protected static final int CONTEXT_MENU_STOP_CURRENT_TRACK = 17;
    protected static final int CONTEXT_MENU_RESUME_FROM_BEGINNING = 18;
    protected static final int CONTEXT_MENU_DELETE_DOWNLOADED_TRACK = 19;
    // Shared preferences keys
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * KEY_PLAYLIST_MODE and KEY_REPEAT_MODE live in the named file returned by getPrefs.
     * KEY_STATE, KEY_INDEX and KEY_LIST_INDEX go to the activity's own getPreferences file,
     * written by saveListPosition. Reading a key from the wrong file returns only its default.
     */
    private static final String KEY_STATE = "playerState";
    private static final String KEY_INDEX = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static boolean defaultFlag = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the default listening label, resolved once in onCreate while it is still -1.
     * Both share paths use it as the fallback text when no track text can be built.
     */
    int defaultLabelId = -1;
    // Current track info request task
    TrackInfoTask infoTask;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * and the broadcast handlers compare it with the no_track string to decide whether a real
     * title is showing. It survives recreation through the StatusText key.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The receivers are registered in onStart and unregistered in onStop. A null field means not
     * registered, and the null checks in both methods depend on that.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started each time the cache service connects. onStop cancels it so that it
     * stops working through the activity's fields.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * pendingType holds a context menu group (1, 2 or 3) and pendingTrackIndex the track position
     * while the user passes through the permission dialogs or the system settings screen. A value
     * of -1 in either field means no request is waiting. Every exit path, granted or refused,
     * resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default accent and tint, used until applyThemeColors replaces them from the theme or the
     * toolbar swatch. The shuffle and repeat indicators read these fields each time they are
     * redrawn.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Feature switches, all set to true here. They decide which context menu and options menu
     * entries appear, and whether onContextItemSelected acts on a selected entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first run hides the time. With blinkOn false the view becomes INVISIBLE
     * and the flag flips to true; the next run shows the view and flips the flag back.
     */
    private boolean blinkOn = false;
    /**
     * Refreshes the seek bar and the current time from the service, then posts itself again one
     * second later while the service reports playing. Once playback stops it no longer reschedules
     * itself; updateSeekBar or a Playing broadcast starts it again. When the service reports a
     * position of -1, the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receives the audio service once bindService succeeds, whether the bind came from onStart or
     * from playTrackAt. Work that needs a live service but was attempted earlier, such as autoplay
     * and the seek bar, is repeated here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is cast to ServiceBinder and the service object is read from its service
            // field. The cast assumes the bound service returns that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            // Marked bound before updateSeekBar, so the rest of this callback and any later calls
            // see the connected state.
            serviceBound = true;

            // Update seek bar, play/pause buttons
            updateSeekBar();

            // Start status blinking when the service is bound if it is currently paused and this
            // is the current playlist
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, receives
            // this activity's playlist without autoplay. A service that already holds the same
            // list keeps its own instance, and this activity adopts it. A service holding a
            // different list is left untouched, so its playback carries on.
            if ((playlist != null) && (audioService != null)) {
                // Get the audio service's playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If it is empty, set it to the current playlist
                if ((audioServicePlaylist == null) ||
                        (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // There IS a playlist set in the service.
                    // Is it the same playlist as the current playlist?
                    if (playlist.isSameList(audioServicePlaylist)) {
                        // Yes, use it (it may contain resume data)
                        playlist = audioServicePlaylist;
                        // startPosition 0 and autoplay off make the handover passive: the service
                        // holds the list but does not start playing because of it.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Notify list adapter of playlist change
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must be pointed at the adopted instance. Otherwise the
                            // rows would show the older object's current index and state.
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Autoplay runs here because audioService is still null in onCreate, so
                // refreshList returns before its autoplay step. autoPlayTrack from the launch
                // intent takes priority over autoPlayPending. Both are reset so that a later
                // reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes when no preferences are available.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null, so null checks on audioService still pass after a disconnect.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * Connects to the cache service on every onStart. On each connection it selects the current
     * cache file, merges CACHE_FILENAME into it, and only then starts CacheSyncTask, so the sync
     * sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge the older service cache with the current one
            audioCacheService.mergeFile(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio72333.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection drops the session and the flag but leaves audioCacheService set, so
            // code that tests it for null still uses the old reference.
            cacheSession = null;
        }
    };
    /**
     * True from the moment a bind to the audio service is requested until onStop unbinds. Together
     * with serviceBound it keeps onStart from binding twice. It also tells onStop that
     * unbindService is needed even when the connection never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Created on the main thread along with the activity, so every runnable posted to it runs on
     * the UI thread. This includes the showTrackInfo work triggered from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track info fields, filled by showTrackInfo or by the TrackInfoListener callback and read by
     * onPrepareDialog. They are saved and restored with the instance state, so a recreated
     * activity can redraw the dialog without fetching again. A null or empty field hides its
     * dialog section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(GETTING_TRACK_INFO_DIALOG),
     * read by onPrepareDialog to start the task, and cleared when the result arrives or the fetch
     * is cancelled. Because it is saved as a Parcelable, onCreate knows after recreation that a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose info fetch returned no data. isNewFailure compares against
     * it, so a repeat request for that same stream shows the static info at once instead of
     * fetching again. The field is volatile and survives recreation through the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog should be showing. The dialog's OK button and cancel
     * listener clear it. When it is true at creation, the playlist load uses a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list comes from the playlist manager service (load, expand and save)
     * rather than being built directly from resources. onRestart and onStop touch the manager only
     * when this is true.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * the next onPause.
     */
    private boolean changingConfig;
    /**
     * Refresh menu item, kept only when the menu was built with needRefresh. While it is null, the
     * refresh animation helpers leave the menu alone.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it later. It is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track position from the AutoPlayTrack launch extra, or -1 for none. It is consumed once, by
     * onServiceConnected or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. The title gets a parenthesised list of whichever of
     * artist, album and year are present, joined by ", ". When isShareableUri is true, a space and
     * the URI follow. For title "Song", artist "Ann" and album "Live" with no year, the text is
     * "Song (Ann, Live)". With no title the bare URI is used, and with neither an empty string.
     * The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The nested branches only decide where the separators go, so no leading or
                // trailing comma appears. For example, an album without an artist or year gives
                // "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space, so a link follows the readable part.
                if (item.isShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * @see AudioListAdapter.ItemClickListener
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * @see AudioListAdapter.ContextMenuListener
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position. That lets
        // onContextItemSelected find both the action and the track without any state kept here. A
        // position outside the playlist produces no menu at all.
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        // A null item still gets a menu, but with a generic header and without the track info
        // entry.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones are only offered on devices with a phone
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_USE_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Notification and alarm entries are offered on every device; only the ringtone entry
        // requires a phone.
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_USE_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio72333_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Second step of setting a sound, after the write-settings check. It stores the request, then
     * does one of three things: shows a rationale dialog, asks for storage permission directly,
     * or, when permission is already granted, applies the sound at once. The type value doubles as
     * the permission request code, so onRequestPermissionsResult can tell the three sound kinds
     * apart and read the index from pendingTrackIndex.
     */
    private void requestSoundPermissionAndSet(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is passed as the request code. It still
                                        // equals type because nothing else changes it while the
                                        // dialog is open.
                                        ActivityCompat.requestPermissions(Audio72333.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing or dismissing clears the pending request, so a
                                        // later settings result does not resume it.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted
            switch (type) {
                // Types other than the three sound groups do nothing here, but the pending request
                // is still cleared below.
                case CONTEXT_MENU_USE_AS_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_USE_AS_ALARM:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME if it is no older than
     * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expand instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.MivaRia.Audio72333.PlaylistManager.action.LOAD",
                null,
                this,
                Audio72333_PlaylistManager.class);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item, with or without fetched data. It may be called from a
     * task callback, so it clears the task fields at once and does the dialog work in a runnable
     * posted to the UI handler. A null result, or the FetchResult.empty() object compared with ==,
     * gives the item title alone; any other result adds stream statistics. Artist, album and year
     * are blanked, which hides those sections in onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item,
                               final FetchResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Build the track info
                    if ((result == null) || (result == FetchResult.empty())) {
                        // Static info only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title of "Now", the dialog title becomes the item title, two
                        // line separators, then "Now". That puts the stream's current song on its
                        // own line below a blank one.
                        String lineSeparator = System.getProperty("line.separator");
                        // Add the stream title to the title
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                item.title +
                                        lineSeparator +
                                        lineSeparator +
                                        result.getSongTitle() : item.title;
                        // Add dynamic shoutcast info
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Copy description
                    trackInfoDescription = item.description;
                    // Scroll resets to the top for new info. onSaveInstanceState later overwrites
                    // it with the real scroll position while the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the track info
                    showDialog(TRACK_INFO_DIALOG);
                    // The URI is remembered only when the fetch produced nothing and the URI
                    // differs from the stored one. The next request for this stream then skips the
                    // fetch in onPrepareDialog.
                    if (isNewFailure(item.uri) && ((result == null) || (result == FetchResult.empty()))) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Drops the running task reference and the pending item without dismissing any dialog.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Resets only the stored scroll offset of the info dialog.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Update the shuffle mode icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint to the accent colour. SEQUENTIAL and any other mode reset
        // the shuffle icon and apply the tint colour, so the mode is shown by colour alone.
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode for this playlist and the service's playlist and persist it to a
     * shared preference.
     *
     * @param mode    The ShuffleMode to set.
     * @param message An optional Toast message to display after setting the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        // The activity playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffled. Switching back to SEQUENTIAL only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // hasSameOrder keeps the service's list from being shuffled a second time. If it
                // already has the activity playlist's order, for instance because both fields hold
                // the same object that was just shuffled above, it is left as it is. With no
                // activity playlist, the service's list is always shuffled.
                boolean isSame = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // next called.
                editor.commit();
            }
        }
        // Display a message if the caller provided one
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon with the tint colour, ONE_TRACK the repeat-one icon with
        // the accent, and ALL_TRACKS the plain icon with the accent. In each case the last
        // setColorFilter call is the one that stays in effect.
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode for this playlist and the service and persist it to a shared
     * preference.
     *
     * @param repeatMode The RepeatMode to set.
     * @param message    An optional Toast message to display after setting the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        // Unlike shuffle, the service's repeat mode is changed through its setter rather than by
        // writing its playlist's field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Display a message if the caller provided one
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it must switch on the which argument.
        // Dismissing the dialog with back goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Update the play and pause buttons. The pause button is only shown while the current
     * playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only if it plays this activity's playlist; otherwise the play
        // button stays visible. Afterwards exactly one of the two buttons is visible. Each view is
        // looked up once and then cached in its field.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value is never new. Any other value is new unless it equals lastFailedUrl.
     */
    private boolean isNewFailure(String url) {
        // While lastFailedUrl is still null, every non-null URI counts as new, so the first
        // request for any stream always fetches.
        return ((url != null) && (!url.equals(lastFailedUrl)));
    }

    private void requestWriteSettingsPermission(int type,
                                                int index) {
        // First step of setting a sound when canWriteSettings is false. OK opens the system screen
        // that grants this app permission to modify system settings, with the package URI
        // selecting this app. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS,
        // which continues with requestSoundPermissionAndSet if the grant was given.
        pendingType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show OS Settings activity to request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.MivaRia");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track
     * and playback state where the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the loaded playlist to the playlist field before calling. The
        // matches test below therefore compares the service's list with the loaded list itself.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list matches, only the playback state is copied. If it is a
                // different list, the service keeps it and nothing changes. If it is the same list
                // in another form, the service's current track is located in the loaded list
                // before the handover.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(loadedPlaylist)) {
                        return;
                    }
                    // See if we have the same current track
                    int playlistTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's current index is trusted only if its item equals the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded list, first with indexOf and then by URI. For example, if indexOf
                    // gives -1 and indexOfUri gives 4, the loaded list's current index becomes 4.
                    if ((playlistTrack == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            playlistTrack = loadedPlaylist.indexOf(servicePlaylistItem);
                            if (playlistTrack == -1) {
                                playlistTrack = loadedPlaylist.indexOfUri(servicePlaylistItem.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    // Try to keep the same position in the loaded playlist
                    if (loadedPlaylist.isValidIndex(playlistTrack)) {
                        loadedPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                // Try to keep the same state
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when its playlist matched or was the
            // same list. startPosition is reset to 0, as in every other handover in this class.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the one shared Toast is created on first
        // use and its text replaced.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int paletteSwatchColor) {
        // Set accent color - it can be passed from outside if it is a valid color, not -1
        if (paletteSwatchColor == -1) {
            // Not passed, check if the theme has a toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If it does, get the default accent color
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = paletteSwatchColor;
        }
        tintColor = accentColor;
        // Check if there is a toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            // If so, determine the tint color from the accent color
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }
        // Set colors for play, pause
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set track title color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Set colors for current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Set colors for prev, next
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set colors for shuffle, repeat
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtoneOfType(int index,
                                   int type) {
        // Ringtones can be saved only to external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                boolean ok = true;
                // Live streams are refused for every sound type. The phone check below applies
                // only to TYPE_RINGTONE.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    ok = false;
                }
                // Ringtones cannot be set on devices without a phone
                else if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    ok = false;
                }
                if (ok) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTimeText) {
        // Looks up the total-time view lazily and caches it. If the layout has no such view, the
        // text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Play the track at the given index.
     */
    private void playTrackAt(int trackIndex) {
        // The playlist's current index is set first, so the list remembers the chosen row even
        // when no item or service is available. When both are present, the playlist is handed to
        // the service and a play intent carrying the index is sent with startService, which keeps
        // the service running beyond the binding. titleView is cleared so the next setTrackTitle
        // looks the view up again. If not yet bound, it binds with that same intent and the
        // connection callback refreshes the seek bar; otherwise the seek bar is refreshed now.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than from the playlist, so a position the adapter
        // cannot resolve does nothing beyond setting the index.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Returns "audio_event": "Audio" lower-cased, followed by "_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    private String getTypeLabel(int type) {
        int labelId;
        // Maps a RingtoneManager type to its label string. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated first, so it records the title even when the view cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Start the playlist manager service to expand the playlist from the track resources
     */
    private void launchPlaylistExpand() {
        // Starts a full rebuild of the playlist from the track resource arrays. A playlist built
        // from an expander holding only the folder key and the current modes is placed in the
        // manager through a static setter before the intent is sent. The intent carries the four
        // resource array ids and asks for the result to be saved to PLAYLIST_FILENAME. A
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends the refresh animation started here.
        Intent intent = new Intent("com.MivaRia.Audio72333.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio72333_PlaylistManager.class);
        // Set up playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio72333_PlaylistManager.setCurrentPlaylist(expander.build());
        // Specify resources to get info
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio72333_track_files);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio72333_track_titles);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72333_track_descriptions);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72333_track_types);
        // Save the track info to a playlist file
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Installs the adapter on first use; afterwards it only swaps the adapter's playlist. It
        // then restores the saved scroll position. Autoplay waits until both a playlist and the
        // service exist. It starts only if the service is stopped, or paused on a different list,
        // so a playing service or one paused on this list is left alone. Either way the autoplay
        // request is consumed: autoPlayTrack plays that index, and autoPlayPending plays index 0.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio72333
                    )
            );
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameList(
                    audioService.getPlaylist()
            );
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameList(
                    audioService.getPlaylist()
            );
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from the
        // activity-scoped getPreferences file that holds the list position.
        return getSharedPreferences(
                "com.MivaRia.AudioActivity",
                MODE_PRIVATE
        );
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Check the saved value
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Otherwise, use the playlist's or the audio service's repeat mode
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Check the saved value
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // Otherwise, use the playlist's or the audio service's shuffle mode
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(
                    KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()
            );
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
            // RepeatMode name. Only name() values, as written by setRepeatMode, belong under this
            // key.
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(
                    KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            // Stored values come from ShuffleMode.name() in setShuffleMode, and the default is
            // SEQUENTIAL's name, so valueOf receives an enum name.
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the index is 0, which scrolls to the top.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible (the layout
            // manager reports -1). It also stores the playlist's playback state name and current
            // index. It runs on every pause and before a refresh, so refreshList can scroll back
            // to the same row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save list index
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // Despite the name, playback state is not checked. The result is true whenever the service
        // exists, this activity has a playlist and isSameList reports the service's list as the
        // same one, whether that list is playing, paused or stopped.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameList(audioServicePlaylist));
    }

    private boolean canWriteSettings() {
        // Below VERSION_CODES.M there is no per-app grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts only in the MEDIA_MOUNTED state; a read-only mount reports a different
        // state and fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the refresh progress on the menu item, or remember to start it once the menu item
     * exists
     */
    private void startRefreshAnimation() {
        // If the menu has not been built yet, startProgressWhenReady stays true and
        // onCreateOptionsMenu calls this method again once refreshMenuItem exists.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Stop the refresh progress on the menu item
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels any start still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Syncs the whole control strip with the service, looking up the seek bar on every call
        // because onStop drops the cached view. When the service plays this list, the bar is
        // enabled, its maximum is set to the duration, and its progress and both time labels are
        // filled, with -1 shown as 0:00. The title is taken from the service only if none is
        // showing yet. Otherwise the controls are disabled and reset, blinking stops and the rows
        // redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxSeek = audioService.getDuration();
                    seekBar.setMax(maxSeek);
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);
                    // Starts the once-per-second refresh only while playing; a paused track keeps
                    // its static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is the one
                        // playing. Programmatic setProgress calls pass fromUser as false, so they
                        // never loop back into the service.
                        if (fromUser &&
                                (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when no seek is sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Start the playlist manager service to save the playlist in the background
     */
    private void savePlaylist() {
        // The intent itself carries only the file name. The playlist object reaches the manager
        // through its static setter, so setCurrentPlaylist must run before startService. A
        // PLAYLIST_SAVED broadcast comes back afterwards.
        Intent intent = new Intent("com.MivaRia.Audio72333.PlaylistManager.action.SAVE",
                null,
                this,
                Audio72333_PlaylistManager.class);
        // Save the track info to a playlist file
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio72333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetStatusBlink() {
        // The blinker may have stopped on an invisible phase, so the view is forced visible after
        // stopping it. Nothing happens if the time view was never looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Back from the system write-settings screen. If the grant is now present and a request is
        // waiting, it continues to the storage permission step with the saved type and index. If
        // the grant is still missing, the waiting request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestSoundPermissionAndSet(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles control strip clicks. Play hands the activity playlist to the service and plays
        // its current index, or 0 when there is no playlist. Prev and next go through the service
        // only while it plays this list; otherwise they move the playlist's current index locally
        // and redraw the rows without starting playback. Shuffle toggles between SEQUENTIAL and
        // SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
        // toast.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                // audioService is non-null here because isPlayingCurrentPlaylist requires it.
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // getShuffleMode reads the saved preference, so the toggle follows what was persisted
            // rather than the playlist field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set in onCreateItemContextMenu, using the item id as the
        // track position. An id of -1 goes straight to the superclass. Groups not listed here also
        // go to the superclass, and its result is returned.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog is shown because
                        // onPrepareDialog reads pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case CONTEXT_MENU_USE_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    // Setting any sound needs the system-settings grant first; only after that is
                    // storage permission requested.
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_USE_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_USE_AS_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_USE_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_USE_AS_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_USE_AS_ALARM, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // Same fallback as the options menu share: an empty text falls back to
                            // the default listening label.
                            if (text.length() == 0) {
                                String defaultLabel = ListeningLabels.getLabel(this, defaultLabelId);
                                text = getString(R.string.listening_to, defaultLabel);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_STREAM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next(). Because
                        // PendingIntent matching ignores extras, this keeps one built for an
                        // earlier selection from being reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that asks the manager to load PLAYLIST_FILENAME.
                        Intent intent = new Intent("com.MivaRia.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.MivaRia.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.MivaRia.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        intent.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio72333_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.MivaRia.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio72333_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // With the cache service bound, startDownload is called directly with
                            // the autoplay PendingIntent. Otherwise the same request goes out as a
                            // DOWNLOAD intent with FROM_URI, AUTOPLAY set to true and
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                // Download and autoplay
                                audioCacheService.
                                        startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendingIntent
                                        );
                            } else {
                                // Send an intent to the service instead
                                Intent downloadIntent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and items that are not downloadable are ignored without a
                    // message, here and in the play-stream case.
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            (!audioItem.type.isLiveStream())) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.MivaRia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_DOWNLOADED_TRACK: {
                // Both play cases go through playTrackAt, exactly like a row tap.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PLAY_DOWNLOAD: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_CURRENT_TRACK: {
                if (audioService != null) {
                    // Pause and stop act only on the row that is the current index of the list the
                    // service plays, so a menu opened on any other row does nothing.
                    boolean isCurrentTrack =
                            (playlist != null) &&
                                    playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_CURRENT_TRACK: {
                if (audioService != null) {
                    boolean isCurrentTrack =
                            (playlist != null) &&
                                    playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESUME_FROM_BEGINNING: {
                // For the current track the service seeks to 0 right away. For any row, when the
                // cache service is bound, setItemSize is called with that item's key and 0. The
                // rows redraw only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.
                                    setItemSize(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.
                                    setItemSize(playlist.getItemKey(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_DOWNLOADED_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as an intent, so it
                        // still works before the connection arrives.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MivaRia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.MivaRia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners, restores saved state, reads the autoplay extra and then
        // obtains the playlist. If the playlist manager is idle, an expandable playlist is loaded
        // from its saved file and arrives later by broadcast, while a plain one is built from the
        // resource arrays and shown at once. If the manager is already loading or expanding, no
        // request is sent and its broadcast supplies the list. audioService is still null here, so
        // autoplay waits for onServiceConnected.
        super.onCreate(savedInstanceState);

        // onStart and onStop use this manager to register and unregister the three receivers, so
        // it must be set here before onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio72333_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the id from the music_controls layout's root.
            // applyThemeColors and onToolbarSwatchReady look that id up.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Set listeners for UI elements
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size, so it skips re-measuring for them.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultLabelId == -1) {
            defaultLabelId = ListeningLabels.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // These key strings must match onSaveInstanceState exactly, odd ones included, or the
            // value comes back as null or false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // Current info request
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; gettingTrackInfo then makes the
            // playlist load below use a maximum age of 0.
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring startProgressWhenReady lets the first onCreateOptionsMenu restart the
            // refresh progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No first-track autoplay is requested at creation; only the AutoPlayTrack extra can
        // trigger autoplay.
        autoPlayPending = false;
        if (!Audio72333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio72333_track_types,
                    R.array.Audio72333_track_files);
            if (playlistExpandable) {
                // Expanding the playlist from track file resources is necessary
                needRefresh = true;
                // Set maximum file age to 1 day, or 0 when showing or getting track info
                final long maxAge = ((!showingTrackInfo) &&
                        (!gettingTrackInfo)) ?
                        Audio72333_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS :
                        0L;
                // The loaded list arrives as a broadcast. Until then playlist stays null and no
                // adapter is installed.
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Audio72333_track_files,
                        R.array.Audio72333_track_titles,
                        R.array.Audio72333_track_descriptions,
                        R.array.Audio72333_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                // This path never touches the manager service, and playlistExpandable is false
                // here, so onStop does not save the list.
                playlist = loadedExpander.build();
                // Set the list
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio72333_track_types,
                        R.array.Audio72333_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio72333_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume will be music regardless of the currently active stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Set accent color
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each of the two managed dialogs. The info dialog's view is kept in trackInfoView
        // so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Its
        // OK and cancel handlers clear showingTrackInfo, so a later recreation does not show it
        // again. The progress dialog's cancel stops the running task and removes the dialog, so
        // the next request builds a fresh one.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a task exists; a fetch that has
                        // already delivered its result has set infoTask to null.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. The share item is shown as an action with its icon only when
        // shareMenuEnabled is true. The refresh item is kept only while needRefresh holds, and a
        // refresh animation requested earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            // Make the Share menu item always show in the ActionBar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and its item dropped, and the service reference is
        // cleared before the superclass finishes.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles options menu actions. Share builds its text from the service when the service
        // has a track, adding the now-playing text unless it is the no_track string, and the
        // item's URI when shareable. Without a service track it uses the playlist's current item,
        // and finally the default label. For the shuffle entries handled stays false, so the
        // superclass also sees them; the repeat entries count as handled only while a playlist
        // exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.isShareableUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildListeningText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String defaultLabel = ListeningLabels.getLabel(this, defaultLabelId);
                    text = getString(R.string.listening_to, defaultLabel);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // Save the position of the first visible item
                saveListPosition();
                // Start up the refresh
                launchPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop from the menu sends the same STOP action as the control button.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        // If the item wasn't handled explicitly, pass it to super
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets refreshList restore the scroll position after recreation or a
        // refresh.
        saveListPosition();
        changingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time one of the managed dialogs is shown. For the info dialog it fills the
        // title, hides every optional section whose field is null or empty, and restores the
        // description's scroll offset. For the progress dialog it starts the fetch for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are filled only while showingTrackInfo is true and the view has been
                // built.
                if (showingTrackInfo && (trackInfoView != null)) {

                    final View trackInfoView = this.trackInfoView;

                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        v.setText(((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every optional section (artist, album, year, stream statistics and
                    // description) follows the same rule: the heading, divider line and text are
                    // shown together when the field has text, and are all hidden otherwise.
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the dialog is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // trackInfoScrollY comes from the saved state, or is 0 for
                                        // freshly fetched info.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                // Kept in a final local because the callbacks below outlive this call, and
                // pendingItem may be cleared in the meantime.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // A live stream is fetched only when isNewFailure reports its URI as different
                    // from lastFailedUrl. Otherwise the static track info is shown straight away.
                    if (requestedItem.type.isLiveStream()) {
                        // Only request the stream info if it did not fail for this stream last time
                        boolean newStream = isNewFailure(requestedItem.uri);
                        if (!newStream) {
                            showTrackInfo(requestedItem, FetchResult.empty());
                        } else {
                            // Save the state in case the task is killed
                            pendingItem = requestedItem;
                            // Create a callback
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void onStreamInfoFetched(FetchResult result) {
                                    showTrackInfo(requestedItem, result);
                                }
                            };
                            // Create a new request task
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            // infoTask is set before execute so the progress dialog's cancel
                            // handler can reach the task.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                        }
                    } else {
                        // Save the state in case the task is killed
                        pendingItem = requestedItem;
                        // Create a callback
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoFetched(String title, String album, String artist, String year) {
                                // Does the same clean-up as showTrackInfo, but directly without
                                // posting to the handler, and it keeps the fetched artist, album
                                // and year instead of blanking them.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                // A fetched title that is null or empty falls back to the item's
                                // own title.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                        title : requestedItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = requestedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        if (requestedItem.isAsset()) {
                            // Create a new request for local asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = requestedItem.uri;
                                // With folder "f" and uri "a.mp3" the asset path is "f/a.mp3"; a
                                // null or empty folder leaves the uri unchanged. The playlist's
                                // folder is used when there is a playlist, and PLAYLIST_FOLDER
                                // otherwise.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                // Get the full path
                                String assetPath =
                                        ((folder == null) || "".equals(folder)) ?
                                                fileName :
                                                folder + "/" + fileName;
                                // Get a descriptor for the asset
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                // Start the lookup
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened the task never starts. The static
                                // info is shown instead, posted so it runs after this call
                                // returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Show the static track info instead
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestedItem, FetchResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Create a new request
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after the current show completes, and an error toast appears.
                    if (handler != null) {
                        // Nothing selected: dismiss the progress dialog and tell the user
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Audio72333.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Check the current shuffle and repeat modes before showing the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Exactly one shuffle entry is checked: off for SEQUENTIAL and on for any other
                // shuffle mode.
                MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups passed by requestSoundPermissionAndSet.
        // A grant applies the sound to pendingTrackIndex; a refusal or an empty result array does
        // nothing. Any other code goes to the superclass, and the pending request is cleared in
        // every case.
        switch (requestCode) {
            case CONTEXT_MENU_USE_AS_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_USE_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_USE_AS_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. EXPANDED status triggers a fresh
        // expand, and SAVED a reload of the saved file with the default maximum age. Any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio72333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(Audio72333_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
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
        // Called while the activity is recreated for a configuration change; the flag is cleared
        // again in the next onPause.
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every value written here is read back in onCreate under the same key. pendingItem is
        // saved only when it is non-null, so its absence means no fetch was running. The scroll
        // offset is refreshed from the live ScrollView only while the dialog is showing; otherwise
        // no offset is stored and onCreate uses 0.
        super.onSaveInstanceState(savedInstanceState);
        // Save the current info request, if any
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        // Whether the track info dialog is showing
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // And the scrolling position
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Fields needed to re-create the track info for this item without having to re-request it
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service at most once per start, guarded by bindRequested, binds the
        // cache service on every start, registers the three local receivers and then syncs the
        // controls. If audioService is still null, updateSeekBar shows the reset state until
        // onServiceConnected runs it again.
        super.onStart();
        // Read on every start, so a changed player preference is picked up each time the screen
        // becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is used here only for binding; nothing is sent
            // through startService at this point.
            Intent intent = new Intent("com.MivaRia.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE
            );
        }
        // No flag guards this bind; it is paired with the unconditional unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.MivaRia.broadcast.STATE_CHANGED");
            filter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.MivaRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register for broadcasts from the set ringtone service
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MivaRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register for broadcasts from the playlist manager service
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MivaRia.Audio72333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Undoes onStart. The expandable playlist is saved unless the manager is already saving or
        // expanding, the cache sync is cancelled, both services are unbound, the receivers are
        // unregistered and the cached title and seek bar views are dropped. bindRequested is reset
        // so the next onStart binds again.
        super.onStop();

        if (playlistExpandable &&
                (!Audio72333_PlaylistManager.isSavingOrExpanding(this))) {
            // Save the playlist if it is expandable
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbarSwatchColor of -1 means no swatch was found, so the controls keep their background.
     * The accent is still passed on, and applyThemeColors treats -1 there as no accent supplied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        // Set the music controls background to the toolbar swatch color
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        // Update accent color
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Layout for this screen. It must contain the recycler, which onCreate uses without a null
        // check, and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the set-ringtone service's result actions while the activity is started; neither
     * action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MivaRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, apply the saved modes, sync it into the service and redraw the list. LOADED also
     * saves the list again, refreshes the seek bar and starts blinking when the service is paused
     * on this list, while EXPANDED stops the refresh animation. NOT_LOADED falls back to an
     * expand, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // In both the LOADED and EXPANDED branches, "serviceHasNoOtherPlaylist" is computed
            // before "playlist" is replaced, so it compares the service's playlist with the old
            // activity playlist. The loaded playlist's own repeat and shuffle modes are always
            // overwritten by the stored preferences.
            if ("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or the same playlist as this activity
                boolean serviceHasNoOtherPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist is read from the manager's static slot, not from the intent, so it
                // is whichever list the manager holds when the broadcast is handled.
                Playlist loadedPlaylist = Audio72333_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the loaded playlist's modes to the current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceHasNoOtherPlaylist) {
                        // audioService is non-null here, since serviceHasNoOtherPlaylist cannot be
                        // true without it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Start blinking the status message
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load fails, start the expand service
                launchPlaylistExpand();
            } else if ("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service has no playlist or the same playlist as this activity
                boolean serviceHasNoOtherPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio72333_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the loaded playlist's modes to the current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.MivaRia.Audio72333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MivaRia.Audio72333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.MivaRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name; of the valid statuses, only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Reflects the audio service's broadcasts in the controls, but only while the service plays
     * this activity's list; broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Make sure we're playing this playlist!
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.MivaRia.extra.STATE");
                intent.getIntExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState name. Preparing shows the title and the
                // pause button and zeroes the bar. Stopped zeroes the bar, shows play and blanks
                // the title unless it already reads no_track. Playing re-syncs through
                // updateSeekBar, which restarts the one-second refresh. Paused shows play and
                // starts the blinker. The rows redraw after every state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the status message
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MivaRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.MivaRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. If a real text arrives
                // while the service is stopped and a real title is already showing, the title is
                // blanked instead, matching what the Stopped branch does.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.MivaRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MivaRia.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");

                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handle broadcasts from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Synchronises the cache states of the playlist's tracks with the cached files and the
     * audio service's playback state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the cache connection before execute. doInBackground reads the activity's fields
         * through this reference from a background thread.
         */
        Audio72333 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks every playlist item and brings its cache record in line with the files and the
            // player. dirty becomes true whenever a record is changed, and onPostExecute redraws
            // the rows only then. Cancellation is checked before each item.
            boolean dirty = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When canCache is false, every file check below evaluates to false, so pinned
                // items get setItemFlag false and downloaded items drop back to NONE.
                boolean canCache = NetworkPolicy.isCacheAvailable();
                boolean canAutoCache = NetworkPolicy.isDownloadAllowed();
                boolean downloaded = false;

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // currentTrack is only ever used together with isServicePlaylist, so rows of a
                    // list the service is not playing are never treated as the current track.
                    AudioItem currentItem = (isServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = (item.isSameAs(currentItem));
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is missing gets setItemFlag false. An
                                // unpinned DOWNLOADED item gets setItemFlag true when its file
                                // exists and state NONE when it does not.
                                if (cacheItem.pinned) {
                                    boolean fileExists = (canCache &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (downloaded) {
                                        boolean fileExists = (canCache &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                // QUEUED items start downloading when the network policy allows it
                                // and the item is downloadable and not live. Items marked PLAYING
                                // or STREAMING that are not the service's current track are set to
                                // STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                // Start auto-download if enabled by the current network
                                if (canAutoCache && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isServicePlaylist) || (!currentTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track of the playing list takes the service's state:
                            // STREAMING or PLAYING while playing, depending on isStreaming, or
                            // PAUSED. A stopped service leaves the record as it is.
                            if (isServicePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        dirty = true;

                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states and
                    // auto-downloads are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean fileExists;
                                if (cacheItem.pinned) {
                                    fileExists = (canCache &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (downloaded) {
                                        fileExists = (canCache &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the rows redraw; a cancelled task
            // redraws nothing.
            if (!isCancelled() && ((Boolean) result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
