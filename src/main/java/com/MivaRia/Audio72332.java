package com.MivaRia;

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

public class Audio72332 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One instance shared by every Audio72332; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Id of the label used in share text when nothing better is known; -1 until onCreate replaces
     * it with ListeningLabels' default id.
     */
    int appLabelId;
    /**
     * When true, the first of refreshList or onServiceConnected that sees both a playlist and a
     * bound service may start track 0, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained across recreation and reset to false
     * in onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It can be swapped for the service's instance when both are the same
     * list, so the activity and the service then share current index and state.
     */
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays need expanding by the playlist manager; such a list is loaded
     * from and saved to Audio72332_playlist.json instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so saved state
     * and later comparisons with the no_track string still see it.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Set by serviceConnection; with serviceBinding it keeps onStart from binding twice and tells
     * onStop whether to unbind.
     */
    private boolean serviceBound;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog is meant to be open; the OK button and cancel clear it, and
     * onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * This field and the five after it hold the text for the track info dialog; onPrepareDialog
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioCacheService audioCacheService;
    /**
     * Cleared in cacheServiceConnection's disconnect callback and in onStop, and set when the
     * cache service connects.
     */
    private boolean cacheServiceBound;
    private CacheSession pendingCacheTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Track whose info is being fetched for the progress dialog. It is saved as a parcelable, so a
     * recreated activity sees an interrupted fetch and opens with infoPending set.
     */
    AudioItem gettingTrackItem;
    /**
     * Background task fetching track info, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose statistics came back empty; isNewFailure compares against it so
     * that stream is not fetched again.
     */
    volatile String lastFailedUrl;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing behind it.
     */
    private Toast toast;
    /**
     * Both tint colours start as 0xdfffffff and are replaced by applyThemeColors once the toolbar
     * theme or swatch is known.
     */
    private int primaryColor;
    private int secondaryColor;
    private boolean serviceBinding;
    private int toolbarColor;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Current phase of the time label's blink; titleBlinker flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler;
    /**
     * Display rotation read once in onCreate; -1 means it could not be read.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no track was
     * requested.
     */
    private int autoPlayTrack;
    /**
     * With pendingTrackPosition, remembers which sound type (1 ringtone, 2 notification, 3 alarm)
     * and track a permission request is for while dialogs or the settings screen are shown; -1
     * means nothing pending.
     */
    private int pendingRequestCode;
    private int pendingTrackPosition;
    private PlayerType playerMode;

    /**
     * Receives the bound AudioService, syncs the activity's list with the service's list and
     * starts any auto-play that was waiting for the connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateControls();
            // A paused service means the time label blinks again after updateControls may have made
            // it steady.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // An empty service gets this list. A service already on the same list keeps its
            // instance, which this activity and the adapter then adopt. A service on another
            // non-empty list is left alone, so its playback is not interrupted here.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the launching intent wins over the plain auto-play flag,
                // and each request is cleared once used so a reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode fall back
            // to the service's modes when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cached
     * file must exist on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return (audioCacheService != null && fileName != null)
                && fileName.length() != 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Receives AudioCacheService, points it at its cache files and starts a CacheSyncTask to
     * reconcile the playlist's cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The shared cache file is selected before mergeFile handles this activity's own
            // file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio72332_cache.dat");
            // A new task is needed on each connection because an AsyncTask runs once; its activity
            // field must be set before execute, since doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio72332.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick applies the current phase and then flips it. Starting from false, the first
        // tick hides the label, the second shows it, and so on, one change per tick.
        @Override
        public final void run() {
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
     * Moves the seek bar and the current time label to the service's position, then reposts itself
     * one second later only while the service is playing. It stops when the service or the seek
     * bar is gone, which happens after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report, so the label reads 0:00
            // instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * -1 is the "none" value for the label id, pending permission request, track position,
     * rotation and auto-play track; the Handler is created here on the activity's thread.
     */
    public Audio72332() {
        appLabelId = -1;
        autoPlayPending = false;
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one track. A titled item becomes "title (album, artist, year)"
     * with only the present parts, comma-separated; for example title Song, album A and year 1999
     * give "Song (A, 1999)". A shareable URI is appended after a space. An untitled item uses its
     * URI alone, and a null item gives an empty label; the result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                }
            } else {
                label = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    label = new StringBuilder()
                            .append(label)
                            .append(" (")
                            .toString();
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label +
                                    ", " +
                                    artist;
                        }
                        if (hasYear) {
                            label = label +
                                    ", " +
                                    year;
                        }
                    } else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label +
                                    ", " +
                                    year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = new StringBuilder()
                            .append(label)
                            .append(")")
                            .toString();
                }
                if (audioItem.isShareableUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Continues a set-as-sound request once storage writing is allowed. If it is already granted,
     * the sound is set now and the pending values are cleared. Otherwise it shows a rationale
     * dialog when the system asks for one, or requests the permission directly, and the answer
     * arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int code, int position) {
        pendingRequestCode = code;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int what) {
                        switch (what) {
                            // Every path except the positive one drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the pending field, which holds the same code
                                // that was stored on entry unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio72332.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    code);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
        // but still clears the pending values below.
        switch (code) {
            case 1:
                setAsSound(position,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load Audio72332_playlist.json with an age limit.
     * onCreate passes one day (86,400,000 ms) or 0, and onRestart passes one day. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.MivaRia.Audio72332.PlaylistManager.action.LOAD",
                null,
                this,
                Audio72332_PlaylistManager.class);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                "Audio72332_playlist.json");
        intent.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a live stream info request. The task references are cleared at once, and the
     * dialog work is posted to the handler so it runs on the activity's thread. A null or empty
     * result shows only the item title. Otherwise the song title follows two line separators; for
     * example item Radio and song Tune give "Radio", a blank line, then "Tune". Five lines of
     * listener statistics follow.
     */
    void showTrackInfo(AudioItem item, FetchResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastStats;
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never stack.
                    removeDialog(3);
                    if (result ==
                            null || result ==
                            FetchResult.empty()) {
                        shoutcastStats = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() >
                                0 ? new StringBuilder()
                                .append(item.title)
                                .append(lineSep)
                                .append(lineSep)
                                .append(result.getSongTitle())
                                .toString() : item.title;
                        shoutcastStats = new StringBuilder()
                                .append(getString(result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate,
                                        result.bitrate))
                                .toString();
                    }
                    trackInfoShoutcast = shoutcastStats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembers a stream whose statistics came back empty, so onPrepareDialog
                    // opens its dialog without fetching again; a URL already stored is not written
                    // twice.
                    if (isNewFailure(item.uri) && (result == null || result == FetchResult.empty())) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Drops the references to the running info task and its item without cancelling the task.
     */
    void clearTrackInfos() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. commit writes
     * synchronously, so getShuffleMode reads the new value right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                // The service's list is shuffled unless it shares the order of this activity's list,
                // which was already shuffled above.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shuffle on keeps the current drawable and tints it with the primary colour; any other mode
     * resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the optional toast; the service is told even
     * when this activity has no list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat one uses its own icon; repeat one and repeat all are tinted with the primary colour,
     * off with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; a back
     * press or touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel,
                clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is on this
     * playlist, so a service playing another list shows play here. The buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (!isPlaying || !isPlayingThisPlaylist()) {
            isPlaying = false;
        }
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
     * False for null. Otherwise true unless equal to lastFailedUrl, which is volatile and may be
     * written from another thread.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * On systems that require it, setting a sound also needs the write-settings permission, which
     * only the system settings screen can grant. OK opens that screen with request code 50, and
     * onActivityResult picks up the pending request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.MivaRia"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Keeps the service's current track when the freshly loaded playlist replaces the one it plays
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service and a loaded list. The service's current track is
        // carried into the loaded list only when the service holds another list that is the same
        // as the loaded one. When the service's list matches the activity's list, only the
        // playback state is copied; when the service has no list, the loaded list is handed over
        // as it is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(loadedPlaylist)) {
                        return;
                    }
                    // The index is trusted only if the item at it is the service's current item;
                    // otherwise the current item is searched in the loaded list by identity and
                    // then by URI. For example, a reordered list finds the track at its new
                    // position instead of keeping the stale index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Picks the tint colours and applies them to the transport bar. A colour of -1 means none was
     * given, so the primary colour comes from the toolbar theme, or stays as it was if no theme
     * attribute resolves. The secondary colour is derived from the theme and the primary colour,
     * falling back to the primary colour itself. The primary colour tints buttons and text, the
     * secondary colour tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks each precondition in order and stops at the first failure with a toast: storage
     * mounted, a playlist, a valid item, not a live stream, and for ringtones a device with a
     * phone. A tablet without a phone choosing ringtone gets the ringtone-on-wifi message.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The total time view is looked up once and cached; when it is missing the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at an index through the service. The adapter must already be set, since the
     * item is looked up through it, and nothing happens without a service. The list is handed over
     * first, so the TRACK_INDEX extra refers to this list. Clearing trackTitleView makes
     * updateControls look up the view again and take the service's now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Every hand-over resets startPosition and the auto-play flag; the play intent then
                // selects the track by index.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.MivaRia.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (serviceBound) {
                    updateControls();
                    return;
                }
                // When not bound, the same play intent is used to bind again, and
                // serviceConnection finishes the UI update on connection.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The current time view is found lazily; progressUpdater and the receivers write through here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by _event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException with the value, so callers pass only the three types used in this
     * class.
     */
    private String getRingtoneTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameId);
    }

    /**
     * Stores the text before touching the view, so statusText stays current even before the layout
     * holds a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the key, the current modes and this class name is registered first, so the
     * manager knows the owner and settings. The service then fills it from the four array ids and
     * saves it to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MivaRia.Audio72332.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio72332_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio72332/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio72332_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio72332_track_files);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio72332_track_titles);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72332_track_descriptions);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72332_track_types);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                "Audio72332_playlist.json");
        intent.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * restores the saved scroll position. Pending auto-play is resolved only once both the list
     * and the service exist. For example, with autoPlayTrack 2 and a service stopped on any list,
     * track 2 starts; with the service paused on this same list nothing starts. In both cases the
     * request is cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio72332));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equivalent;
                if (playlist.isSameList(audioService.getPlaylist())) {
                    equivalent = true;
                } else {
                    equivalent = false;
                }
                // Starts the pending track only while the service is stopped, or is paused on a
                // different playlist. && binds tighter than ||, so stopped alone is enough even
                // on this same list.
                if (audioService.isStopped() || audioService.isPaused() && !equivalent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean equivalent;
                if (playlist.isSameList(audioService.getPlaylist())) {
                    equivalent = true;
                } else {
                    equivalent = false;
                }
                if (audioService.isStopped() || audioService.isPaused() && !equivalent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.MivaRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preferences win. Because loadRepeatMode defaults a missing key to OFF, the list,
     * service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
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

    /**
     * Same order as getRepeatMode: stored mode, then the list, then the service, then sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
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

    /**
     * A missing key reads as OFF; Enum.valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences and scrolls there, defaulting to the
     * top (0).
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1 from the layout
     * manager), together with the playlist's state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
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
     * True only when the service exists, this activity has a list and the service's list is the
     * same list; most controls and receivers check this before acting.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameList(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Reports false only for PHONE_TYPE_NONE, such as a Wi-Fi-only tablet; setAsSound and the
     * ringtone menu entry depend on it.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Compares with the state string Environment reports when external storage is mounted for
     * reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Before the menu exists refreshMenuItem is null, and startProgressWhenReady then records
        // the request so onCreateOptionsMenu can start it. The flag is saved with the instance
        // state.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh action if the menu exists, and in any case cancels a start that was
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar each time since onStop drops it. With the service on this playlist the
     * bar's range is the track duration and progress and labels follow the service's position;
     * otherwise everything resets to 0:00 and "no track" and the time label stays steady.
     */
    private void updateControls() {
        // The seek bar reference is replaced on each call, which also restarts progress updates
        // after onStart.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing has been shown yet or it reads
                    // no_track, so text already set by the receivers, such as an error message,
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    String timeString = "0:00";
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only changes made by the user seek, and the
                // seek reaches the service only while it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            // The list is redrawn so that rows marked as playing for this list are cleared when
            // the service is elsewhere.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the playlist manager through its static slot before the SAVE
     * intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MivaRia.Audio72332.PlaylistManager.action.SAVE",
                null,
                this,
                Audio72332_PlaylistManager.class);
        intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME",
                "Audio72332_playlist.json");
        Audio72332_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // Made visible right after stopping so the label is not left hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer bound to a position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one track. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track's position, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem itemAt = playlist.getItem(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio72332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, used by the base activity to find possible
     * parent screens.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage permission step continues with the saved code and track;
     * otherwise the pending request is dropped. The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands over the list and starts the current track, or track 0
     * without a list. Previous and next go to the service while it plays this list; otherwise they
     * only move the local cursor and redraw. Shuffle toggles, and repeat cycles off, one track,
     * all tracks, then off again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The TRACK_INDEX extra follows the list's current index, so a track picked
                    // with previous or next while stopped is the one that starts.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MivaRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // For example, a stored mode of ONE_TRACK becomes ALL_TRACKS with the
                    // repeating_all_songs toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decodes the group and item ids set by onCreateItemContextMenu; the item id is a track
     * position. An id of -1 and unknown groups go to the base class, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info goes through dialog 3, whose onPrepareDialog starts the fetch for
        // gettingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    gettingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 go through write-settings first when it is still needed, then through the
        // storage permission, so each set-as-sound request passes both checks.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // The share text comes from describeTrack, with the default label used
                            // only if that text is empty.
                            String description = describeTrack(selected);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ListeningLabels.getLabel(this, appLabelId))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a track and plays it when the download completes. The play intent carries
            // the index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the list. Each PendingIntent gets its own code from
            // RequestCodes.next, so the system treats them as distinct. A bound cache service
            // starts the download directly; otherwise a DOWNLOAD intent starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.MivaRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.MivaRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.MivaRia.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio72332_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MivaRia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio72332_PlaylistManager.createLoadIntent(this,
                                "Audio72332_playlist.json");
                        playIntent.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no auto-play, either through the bound cache service or through
            // a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.MivaRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the service plays this list and the chosen
            // row is its current track, so another track's menu cannot pause playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track on this list, playback seeks to 0 and the cached size is
            // reset. For another track only the cached size is reset, which needs the cache
            // service. The rows are redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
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
            // Deletes the cached copy, through the bound cache service or a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.MivaRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MivaRia.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selected.uri);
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
     * Sets up the layout, restores saved state and obtains the playlist. If the manager is idle,
     * an expandable list is loaded from JSON and a plain list is built from the resource arrays at
     * once. If the manager is busy, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio72332_activity_title);
        // The transport bar is inflated from a stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ListeningLabels.getDefaultLabelId(this);
        }
        boolean infoPending;
        if (bundle != null) {
            infoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoPending;
            lastFailedUrl = bundle.getString("LastBad7Html");
            // A saved gettingTrackItem means an info fetch was cut off by recreation, so the
            // playlist is loaded with no age limit as when a dialog was showing.
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                infoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The service is not bound yet here; refreshList or onServiceConnected acts on this
            // value later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio72332_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72332_track_types,
                    R.array.Audio72332_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // For example, a fresh launch loads with a one-day limit, while a recreation with
                // the info dialog showing passes 0.
                loadPlaylist(!showingTrackInfo && !infoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio72332/playlist_4";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio72332_track_files,
                        R.array.Audio72332_track_titles,
                        R.array.Audio72332_track_descriptions,
                        R.array.Audio72332_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // With no saved state the expandable flag is computed again; with saved state the
            // restored values are kept.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio72332_track_types,
                        R.array.Audio72332_track_files);
            }
            if (Audio72332_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; dialog 3 is an indeterminate progress dialog. Cancelling the
     * progress dialog cancels the running fetch and removes the dialog, so it is rebuilt next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    /**
     * The share action is shown on the bar when enabled and removed otherwise. The refresh item is
     * kept only when needsRefresh, and a refresh animation requested before the menu existed
     * starts here. Items removed from the inflated menu are then passed to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled and references are dropped before the base class tears
     * down the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before expanding, so the rebuilt
     * list scrolls back. The repeat items need a playlist. Items that return false here, including
     * the shuffle items, also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus a shareable URI, then describeTrack of
            // the list's current item, then the default label. For example, with no service track
            // and no current index the text is listening_to with the default label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ListeningLabels.getLabel(this, appLabelId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback summary each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Fills dialog 2 from the stored strings, showing a heading, divider and text only for values
     * that are present, and restoring the scroll after layout. For dialog 3 it starts the fetch
     * that suits the item: stream statistics, asset metadata or remote metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // With no item, for example after a cancelled fetch, the progress dialog is just
            // removed.
            AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live items fetch stream statistics unless their URL equals lastFailedUrl, in which
                // case the dialog opens without statistics.
                if (item.type.isLiveStream()) {
                    if (isNewFailure(item.uri)) {
                        this.gettingTrackItem = item;
                        StreamInfoListener shoutcastListener = new StreamInfoListener() {
                            @Override
                            public void onStreamInfoFetched(FetchResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, FetchResult.empty());
                    return;
                }
                this.gettingTrackItem = item;
                // Shared by the asset and remote tasks; it closes the progress dialog and shows
                // the info dialog with the fetched fields, falling back to the item title when no
                // title was found.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoFetched(String title, String album, String artist, String year) {
                        removeDialog(3);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // For example, folder Audio72332/playlist_4 and uri a.mp3 open the asset
                        // Audio72332/playlist_4/a.mp3; an empty folder opens the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audio72332/playlist_4";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio72332.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the sound for the pending track when the first result is a grant. The
     * pending values are cleared after any result, including denials and codes handled by the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted. The track position comes
                // from the pending field.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For an expandable list, the manager's last status decides: an expanded list is expanded
     * again, and a saved list is reloaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio72332_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance was retained for the coming recreation; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the fetch in progress and the menu flags so onCreate can
     * rebuild them. The dialog's scroll is read from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once unless a bind is already in progress, binds the cache service,
     * and registers receivers that onStop left null. updateControls then shows the idle state
     * until serviceConnection reports the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.MivaRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MivaRia.broadcast.STATE_CHANGED");
            filter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.MivaRia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MivaRia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MivaRia.Audio72332.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Clearing seekBar stops
     * progressUpdater's reposting, and the refresh animation is stopped because the menu item may
     * not survive.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio72332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the transport bar's background unchanged; the foreground colour,
     * which may also be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both recognised actions return without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                return;
            }
            if ("com.MivaRia.SetRingtoneService.ERROR".equals(intentAction)) {
                return;
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * playlist. State changes set the buttons, the time label's blink and the title, and redraw
     * the rows. Position changes move the seek bar, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraValue;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {
                extraValue = intent.getStringExtra("com.MivaRia.extra.STATE");
                intent.getIntExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
                // For example, Paused shows play and starts the blink; Playing and Preparing stop
                // it and show pause.
                switch (AudioService.PlaybackState.valueOf(extraValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop, a real title is cleared to an empty string, while no_track is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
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
                // Empty text shows no_track. Text that arrives while the service is stopped and a
                // real title is shown is replaced by an empty string, matching the Stopped case
                // above.
                extraValue = intent.getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT");
                if (extraValue == null || extraValue.length() == 0) {
                    extraValue = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    extraValue = "";
                }
                setTrackTitle(extraValue);
            } else if ("com.MivaRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.MivaRia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's list, gets
     * the stored modes, is merged with the service's position and shown. A load that fails starts
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: 1 when the service exists and holds no
                // list or the same list as the old local one, so it is handed the new list below.
                int playing = 1;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
                    playing = 0;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio72332_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves the list again; the expanded branch already
                    // asked the manager to save after expanding.
                    savePlaylist();
                    if (playing != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused && titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int playing = 1;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
                    playing = 0;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio72332_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.MivaRia.Audio72332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.MivaRia.Audio72332.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.MivaRia.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Audio72332 activity;

        /**
         * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache
         * state changed. Pinned items lose the flag when the cache is unusable or their file is
         * gone, and downloaded items gain it or drop to NONE. With a service, queued downloads
         * start when allowed, stale playing or streaming marks become STOPPED, and the current
         * track is marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service holds another list, so isSameAs()
                    // still gets an argument.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so a cancel from onStop ends the
                    // pass between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    if (!(cacheUsable && activity.isCacheFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For example, the current track of a service streaming this list is
                            // marked STREAMING; if the service is paused it becomes PAUSED, and if
                            // stopped it keeps its state.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run; no
                    // downloads start and no playing states change.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    if (!(cacheUsable && activity.isCacheFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the UI thread and redraws the rows only when the pass finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
