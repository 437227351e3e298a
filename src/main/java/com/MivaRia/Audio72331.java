/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound AudioService
 * and keeps each track's offline state in step with a bound AudioCacheService. onCreate gets a
 * list in one of three ways: it builds it straight from resource arrays, asks
 * Audio72331_PlaylistManager to load or expand it (the answer arrives as local broadcasts), or
 * waits for a load or expand the manager is already running. onStart binds both services and
 * registers three receivers, and onStop undoes those binds and registrations. When the audio
 * service connects, the activity either adopts the service's copy of the same list or hands over
 * its own, then plays any pending autoplay track. Shuffle and repeat modes live in a named
 * preferences file. Track info, sound settings and sharing come from each row's context menu, and
 * pendingPermissionType and pendingPermissionTrack carry a sound request through the permission
 * steps.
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

public class Audio72331 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker
            parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color other than -1; onToolbarSwatchReady paints the music_controls bar
     * with it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * and the Stopped and text-changed broadcasts compare it with the no_track string, and it
     * survives recreation through the bundle.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so it outlives an unbind.
     * Each use checks it for null except the prev and next paths, which first pass
     * isPlaylistPlaying, and that already requires it to be non-null.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so each start cycle registers one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache service connects. Download and delete actions fall back to startService
     * intents while it is null, cancel is skipped, and CacheSyncTask reads it from its background
     * thread.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created fresh each time the cache service connects and cancelled in onStop, so a pass
     * started during one start cycle stops at its next cancellation check once the activity is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, both skipping the work while it is null.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled just before TRACK_INFO_DIALOG is shown,
     * written to the bundle in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The TRACK_INFO context entry sets it before showing
     * GETTING_TRACK_INFO_DIALOG, onPrepareDialog starts the fetch from it, and the completion,
     * failure and cancel paths set it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri whose last info fetch came back null or empty. isNewFailure returns false for it,
     * so asking again for the same stream opens an empty info dialog instead of querying. Being
     * volatile, a write here is seen by any thread that reads it later.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays describe a list that Playlist.isExpandable accepts. Such
     * lists are loaded or expanded by Audio72331_PlaylistManager, saved in onStop and checked for
     * freshness in onRestart.
     */
    private boolean playlistExpandable;

    // Autoplay when activity is launched from the main Audio72331 list activity or when
    // the playlist has no saved copy
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate and dereferenced without a null check by playTrackAt, updateSeekBar and
     * several other methods, so those may run only after onCreate has found the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu has no refresh entry or is not yet built;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed, so onCreateOptionsMenu calls
     * showRefreshAction again once the item is found. It survives recreation through the bundle,
     * and hideRefreshAction clears it.
     */
    private boolean refreshProgressActive;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is filled and shown until its OK button or a cancel
     * clears it; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. The service's copy can replace it when the service connects,
     * and so can a list handed over by Audio72331_PlaylistManager after a load or expand
     * broadcast.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Looked up again by every updateSeekBar call and cleared in onStop; progressUpdater and the
     * position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cached title view. playTrackAt and onStop clear it, which makes setTrackTitle look it up
     * again and makes updateSeekBar rewrite the title from the service.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * ListeningLabels label id used in the generic share text; -1 until onCreate asks
     * ListeningLabels for the default.
     */
    int labelId = -1;
    /**
     * Sound request code (ringtone, notification or alarm) and playlist index waiting on a
     * permission; -1 in both means nothing is pending. They carry the request across the system
     * settings screen and the runtime permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a second message replaces the text of the first instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Icon and text colors. applyToolbarTheme replaces these starting values from the toolbar
     * foreground color and theme; accentColor marks active controls and secondaryColor the
     * inactive mode indicators.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * bindRequested marks a bindService call whose connection has not arrived yet, so onStart and
     * playTrackAt do not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the toolbar share item; the context menu checks
     * them both when the menu is built and when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Visibility that the next blink tick will apply to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity and bound to its thread's looper; info fetch callbacks
     * post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // Autoplay a specific track
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on each connection of the audio service. It refreshes the seek bar, starts the
        // pause blink when the service is paused on this list, reconciles the two playlists and
        // only then plays any pending autoplay track, since playTrackAt needs audioService set.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // service.get() can leave audioService null. Every step below checks for
            // that, and updateSeekBar shows the idle state in that case.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Called before the null check, so the controls show the idle state when the binder
            // yields no service.
            updateSeekBar();

            if(audioService != null)
            {
                if(isPlaylistPlaying())
                {
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Service is in paused state and will not send any status update.
                        // Show static playback indicator.
                        startBlinking();
                    }
                }
            }

            if(playlist != null)
            {
                if(audioService != null)
                {
                    // A non-empty service list that isSameList with ours replaces our copy, so the
                    // current index and state shown come from the service. An empty or absent
                    // service list is replaced by ours. A non-empty different list is left alone
                    // and our list stays separate.
                    Playlist otherList = audioService.getPlaylist();
                    if(otherList != null && otherList.size() != 0)
                    {
                        if(playlist.isSameList(otherList))
                        {
                            // Use the service's copy of the playlist
                            playlist = otherList;
                            audioService.startPosition = 0; // play from the start
                            audioService.setAutoPlay(false); // don't play by itself
                            // Update the adapter
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.setPlaylist(otherList);
                            }
                        }
                    }
                    else
                    {
                        // Service has no playlist or has an empty one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // play from the start
                        audioService.setAutoPlay(false); // don't play by itself
                    }

                    // An AutoPlayTrack index from the launching intent takes priority over
                    // autoPlayPending. Both are cleared once used, so a later reconnect does not
                    // restart playback; for example AutoPlayTrack 2 plays index 2 and leaves
                    // autoPlayTrack at -1.
                    if(autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if(autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Repaints the shuffle and repeat icons, whose fallback values can come from the
            // service now that it is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The service's current file is set before this activity's cache file is merged into
            // it, and the sync pass is started after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile(sCacheFilename);
            // A new task per connection. owner must be set before execute because doInBackground
            // reads every activity field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio72331.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheSession change here; audioCacheService keeps its reference,
            // so methods that test it for null still see the old service.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible and then flips it. With blinkVisible false the tick
            // hides the time and sets it true, so the next tick shows it again; resetTrackTimer
            // stops the timer and forces the text visible.
            if(currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress update timer
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once per run and reposts itself after 1000 ms while the service
            // reports playing. The chain therefore ends by itself on pause or stop, and when
            // onStop has cleared seekBar; updateSeekBar and the Playing broadcast start it again.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    // Otherwise a position of 75000 moves the bar to 75000 against a max that
                    // updateSeekBar set to the duration, and TimeFormatter formats the same value
                    // for the label.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing. For this activity, leaving does not imply destroying
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio72331_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // No. We need the color for the recycler view background
        return false;
    }

    private static String analyticsEventName()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, repaints the icon,
     * stores the mode under PLAYLIST_MODE and shows toastMessage when it is non-empty. Each list
     * is shuffled at most once per call, and the service's list is not shuffled when its order
     * already matches ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist otherList = null;
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Shuffle on/off causes one immediate shuffle
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list may be a different object from ours, or not the same list at all; its
        // mode is set either way.
        if(audioService != null)
        {
            otherList = audioService.getPlaylist();
        }

        if(otherList != null)
        {
            otherList.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle list on service only if different from our copy.
                // This avoids shuffling again if the list has already been shuffled.
                if(playlist == null || !otherList.hasSameOrder(playlist))
                {
                    otherList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so loadShufflePreference, which getShuffleMode consults
        // first, returns the new mode right after this call.
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null)
        {
            if(toastMessage.length() > 0)
            {
                showToast(toastMessage);
            }
        }
    }

    /**
     * SHUFFLE only recolors the icon with accentColor. SEQUENTIAL and any other value also reset
     * the drawable to the plain shuffle icon and use secondaryColor. A missing view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                {
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Returns the stored name converted with valueOf, or SEQUENTIAL when nothing is stored.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant, and null comes back only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShufflePreference()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * The stored preference wins. The list's mode, then the service's, then SEQUENTIAL are used
     * only when loadShufflePreference returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same steps as setShuffleMode, but the service gets the mode through setRepeatMode rather
     * than by editing its list, and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null)
        {
            if(toastMessage.length() > 0)
            {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in secondaryColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            switch(repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same scheme as loadShufflePreference: OFF when nothing is stored, valueOf on the stored name
     * otherwise, and null only without preferences.
     */
    private Playlist.RepeatMode loadRepeatPreference()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Preference first, then the list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads both modes through the getters, so the icons follow the stored preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. List position and player state
     * go to getPreferences, a separate file private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.MivaRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Ignores null and empty messages. The Toast is created on first use with empty text; each
     * call then sets the new text and shows it again.
     */
    private void showToast(String message)
    {
        if(message != null)
        {
            if(message.length() > 0)
            {
                if(toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value survives even while the
     * title view is absent; the view is looked up once and cached.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * Sets accentColor and secondaryColor and paints the music controls. A foregroundColor of -1
     * takes the color from the toolbar_theme attribute, and if that attribute resolves to 0
     * accentColor keeps its previous value. secondaryColor starts as the accent and is replaced by
     * the theme's secondary color when a theme is found.
     */
    private void applyToolbarTheme(int foregroundColor)
    {
        if(foregroundColor == -1)
        {
            // Retrieve a foreground color based on the toolbar background and toolbar theme
            int themeResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResid != 0)
            {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResid));

                accentColor = foregroundColor;
            }
        }
        else
        {
            // Use the foreground color provided by the toolbar
            accentColor = foregroundColor;
        }

        // Secondary icons use a secondary color based on the accent color and toolbar theme
        secondaryColor = accentColor;
        int themeResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResid != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResid), accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take accentColor. The shuffle
        // and repeat indicators take secondaryColor here, and updateShuffleIndicator and
        // updateRepeatIndicator later recolor whichever mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A swatchColor of -1 leaves the controls background unchanged; the foreground color, -1 or
     * not, goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * Binds the playlist to the recycler view, restores the saved scroll position and, when the
     * service is bound, consumes any pending autoplay. The first call creates the adapter and
     * later calls swap the list into it.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return; // we're not in list view mode
        }
        else if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio72331));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by saveListPosition, so a list that was reloaded or expanded
        // comes back at the same place.
        restoreListPosition();

        if(playlist != null)
        {
            // Without a bound service the autoplay fields are kept, and onServiceConnected plays
            // them once it connects.
            if(audioService != null)
            {
                // A stopped service plays the requested track. A paused service plays it only when
                // it holds some other list, so a paused track of this same list is not restarted;
                // a playing service is left alone. Example: AutoPlayTrack 3 with the service
                // paused on this list plays nothing, and autoPlayTrack still goes back to -1.
                if(autoPlayTrack >= 0)
                {
                    // Play the item at the requested index.
                    Playlist otherList = audioService.getPlaylist();
                    boolean isSameList = playlist.isSameList(otherList);
                    if(audioService.isStopped())
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    else if(audioService.isPaused())
                    {
                        // service is using a different list
                        if(!isSameList)
                        {
                            playTrackAt(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                }
                else if(autoPlayPending)
                {
                    // Autoplay track 0.
                    Playlist otherList = audioService.getPlaylist();
                    boolean isSameList = playlist.isSameList(otherList);
                    if(audioService.isStopped())
                    {
                        playTrackAt(0);
                    }
                    else if(audioService.isPaused())
                    {
                        // service is using a different list
                        if(!isSameList)
                        {
                            playTrackAt(0);
                        }
                    }
                }
                // Cleared whenever the service is bound, whether or not anything played.
                autoPlayPending = false;
            }
        }
    }

    // Request a playlist expansion to read all asset files.
    private void requestPlaylistExpand()
    {
        // Asks Audio72331_PlaylistManager to build the full list from the four resource arrays and
        // save it to PLAYLIST_FILENAME. PlaylistManagerReceiver gets the outcome as an EXPANDED or
        // ERROR broadcast, swaps in the new list and stops the refresh indicator.
        Intent intent = new Intent(
                PLAYLIST_ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio72331_PlaylistManager.class);

        // For convenience, use a playlist expander to fill in the parameters.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key that onCreate uses when it builds a list directly, and the folder that
        // onPrepareDialog falls back on.
        expander.key = "Audio72331/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built list travels through a static setter on the manager class rather than in the
        // intent, so it is set before startService is called.
        Playlist tmpList = expander.build();
        Audio72331_PlaylistManager.setCurrentPlaylist(tmpList);

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio72331_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio72331_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio72331_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio72331_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // The progress indicator stays up until the EXPANDED broadcast or an ERROR_EXPANDING
        // status arrives.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with toleranceMilliseconds as the
     * maximum age. A LOADED broadcast installs the list and NOT_LOADED triggers a full expand.
     * Callers pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylistFile(long toleranceMilliseconds)
    {
        Intent loadIntent = new Intent(
                PLAYLIST_ACTION_LOAD,
                null,
                this,
                Audio72331_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, toleranceMilliseconds);
        startService(loadIntent);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file that the
     * service maps it to exists. CacheSyncTask calls this from its background thread.
     */
    private boolean fileExists(String path)
    {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Selects index in our list, hands the list to the service and sends its play action with that
     * index. Nothing is sent when the adapter is missing, has no item at index, or the service is
     * unbound, yet the local current index is still changed in those cases.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null)
        {
            track = adapter.getItem(index);
        }

        if(track != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Forces updateSeekBar to rewrite the title from the service's now-playing text,
                // since it does so only when this view is null or the title shows no_track.
                trackTitleText = null;
                // When no connection exists yet, the same play intent is also used to bind, and
                // onServiceConnected finishes the refresh.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if(index < 0)
        {
            return;
        }

        playTrackAt(index);

        // Log the event in the background.
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its option as the group id and the row position as the item id, and
     * onContextItemSelected reads both back. A position outside the list adds nothing. Track info
     * appears only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if(item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set as ringtone not possible on Wi-Fi only devices
                if(showRingtoneOption && isTelephonyActive())
                {
                    contextMenu.add(RINGTONE_OPTION, position, 0, R.string.audio_context_menu_ringtone);
                }

                if(showNotificationOption)
                {
                    contextMenu.add(NOTIFICATION_OPTION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if(showAlarmOption)
                {
                    contextMenu.add(ALARM_OPTION, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(showShareOption)
                {
                    contextMenu.add(SHARE_OPTION, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // set as ringtone not possible on devices without a mobile telephony network
    private boolean isTelephonyActive()
    {
        // A device without a TelephonyManager counts as active; otherwise only PHONE_TYPE_NONE
        // counts as no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position stored by onCreateItemContextMenu. An id of -1 goes to the
        // superclass unhandled.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Set by group 11 once its download request is sent and by groups 14 and 15.
        boolean logEvent = false;
        switch(item.getGroupId())
        {
            // The three sound options share one flow. Without WRITE_SETTINGS access a dialog first
            // leads to the system settings screen and onActivityResult resumes from there; with
            // it, requestRingtonePermission checks the storage permission next.
            case RINGTONE_OPTION:
            {
                if(showRingtoneOption)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }

                break;
            }

            case NOTIFICATION_OPTION:
            {
                if(showNotificationOption)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                    }
                }

                break;
            }

            case ALARM_OPTION:
            {
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                    }
                }

                break;
            }

            case SHARE_OPTION:
            {
                if(showShareOption)
                {
                    // Shares describeTrack's text for the chosen row as plain text; a missing list
                    // or item shows an error toast and nothing is started.
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if(track != null)
                        {
                            String shareText = describeTrack(track);
                            if(shareText.length() == 0)
                            {
                                // Create a generic 'listening to X' text
                                shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId));
                            }

                            // Send a text message containing the title.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case TRACK_INFO:
            {
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if(track != null)
                    {
                        // onPrepareDialog for GETTING_TRACK_INFO_DIALOG reads this field to start
                        // the fetch.
                        pendingTrackItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Group 11 downloads the row's track and plays it when done. Live streams and tracks
            // that are not downloadable are skipped.
            case 11:
            {
                // Download the file and play it as soon as the download ends.
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras count as the same. With flags
                        // 0, a reused code would hand back an older intent still carrying its old
                        // track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = track.title;
                        Intent resultIntent = new Intent(
                                ACTION_AUDIO_PLAY,
                                null,
                                this,
                                AudioService.class);
                        resultIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        resultIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if(currentList != null)
                        {
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, currentList.id);
                        }
                        resultIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio72331_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            resultIntent.putExtra(EXTRA_TITLE, title);
                        }

                        // The play intent carries, as an extra, a PendingIntent that asks the
                        // playlist manager to load PLAYLIST_FILENAME; that inner PendingIntent
                        // takes its own request code from RequestCodes.
                        Intent loadPlaylistIntent = Audio72331_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        resultIntent.putExtra(
                                EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, requestCode, resultIntent, 0);
                        if(result != null)
                        {
                            if(audioCacheService != null)
                            {
                                // The service is available, request the download directly.
                                audioCacheService.startDownload(track.uri, false, true, result);
                            }
                            else
                            {
                                // The service is not connected.
                                // Request the download from an intent instead.
                                Intent serviceIntent = new Intent(
                                        CACHE_ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, result);
                                startService(serviceIntent);
                            }
                            // Logged whether the download went straight to the bound service or
                            // through an intent.
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Group 12 downloads without playing: straight through the bound cache service, or
            // through an intent with EXTRA_AUTOPLAY false.
            case 12:
            {
                // Download
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if(audioCacheService == null)
                        {
                            // The service is not connected.
                            // Send the download command with an intent.
                            Intent serviceIntent = new Intent(
                                    CACHE_ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, track.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            // The service is connected. Send the download command directly.
                            audioCacheService.download(track.uri);
                        }
                    }
                }

                break;
            }

            // Group 13 cancels a download only while the cache service is bound; there is no
            // intent path.
            case 13:
            {
                // Cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if(track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
            {
                playTrackAt(index);
                logEvent = true;
                break;
            }

            // Groups 16 and 17 pause or stop only when the service holds this list and the row is
            // its current track; for any other row nothing is sent.
            case 16:
            {
                // Pause
                if(audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            case 17:
            {
                // Stop
                if(audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            // Group 18 sets the row's cache item size to 0 through the cache service. When the row
            // is the service's current track of this list, it also seeks the player to 0. Rows are
            // redrawn only if something changed, and nothing happens without a bound audio
            // service.
            case 18:
            {
                // Reset playback position
                boolean listChanged = false;
                if(audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if(isPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false); // don't play by itself
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                        }
                        listChanged = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                        listChanged = true;
                    }

                    if(listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Group 19 deletes the row's offline copy, either straight through the bound service
            // or with a CACHE_ACTION_DELETE intent.
            case 19:
            {
                // Remove offline copy
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if(track != null)
                    {
                        if(audioCacheService == null)
                        {
                            // The service is not connected.
                            // Send the delete command with an intent.
                            Intent serviceIntent = new Intent(
                                    CACHE_ACTION_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            // The service is connected. Send the delete command directly.
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }

                break;
            }

            default:
            {
                // Unknown groups go to the superclass. Every known group returns true, even when
                // its option switch is off.
                return super.onContextItemSelected(item);
            }
        }

        if(logEvent)
        {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    private void restoreListPosition()
    {
        // getPreferences is private to this activity class; the index defaults to 0, the top of
        // the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // Example: with row 7 the first fully visible row, 7 is stored. A row taller than the
            // list gives -1, which is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
            {
                // either the list is empty, or the first item is bigger than the list height
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);

                    // Save player state and current track
                    if(playlist != null)
                    {
                        // The playback state name and current index go in the same commit as the
                        // list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the views and restores state, then gets a playlist: a load request when the list is
     * expandable, a direct build from resource arrays when it is not, or a wait for the manager's
     * broadcast when it is already busy. Services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio72331_activity_title);

        // Inflates music_controls into the stub; NO_ID keeps the id that the inflated layout
        // carries. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(labelId == -1)
        {
            labelId = ListeningLabels.getDefaultLabelId(this);
        }

        // True when track info is being shown or fetched
        boolean trackInfoPending;
        // Restores the track info dialog text, the pending info item, the last failed stream uri,
        // the title text and the refresh flags saved by onSaveInstanceState.
        if(bundle != null)
        {
            trackInfoPending = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = bundle.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item also counts as track info in progress, which changes the load
            // tolerance below.
            if(pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressActive = bundle.getBoolean(STATE_REFRESH_START_PROGRESS);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra; a valid index is played
            // once the service is bound and the list is shown.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle the list is requested or built now; if it is busy, its pending
        // broadcast delivers the list to PlaylistManagerReceiver.
        if(!Audio72331_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio72331_track_types,
                    R.array.Audio72331_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is pending
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Not expandable: the list comes straight from the four resource arrays with the
                // stored modes, and refreshPlaylistView shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio72331/playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio72331_track_files,
                        R.array.Audio72331_track_titles,
                        R.array.Audio72331_track_descriptions,
                        R.array.Audio72331_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the flags were already restored from the bundle; on a fresh start
            // they are recomputed from the resource arrays.
            if(bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio72331_track_types,
                        R.array.Audio72331_track_files);
            }
            // Shows progress for an expand that is already running.
            if(Audio72331_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady delivers a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class's delayed load step.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save current list position, state and current track before exiting
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable lists are checked. An EXPANDED status leads to a fresh expand and a SAVED
     * status reloads the file if it is at most a day old; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check if the playlist is outdated and retrieve an update.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio72331_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                // Reload a saved playlist up to one day old
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and refreshProgressActive ends up
     * false. Before the menu exists, only refreshProgressActive is set to true, and
     * onCreateOptionsMenu calls back here once the item is found.
     */
    private void showRefreshAction()
    {
        boolean showProgress = false;

        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            showProgress = true;
        }

        refreshProgressActive = showProgress;
    }

    /**
     * Clears the flag whether or not the menu item exists.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareMenuItem set, the share item is kept as an always-shown action with the
        // share icon; otherwise it is removed.
        if(showShareMenuItem)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is assigned before showRefreshAction runs, so a refresh that began
        // before the menu existed now shows its indicator.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Keep the progress indicator active if a refresh is still running
            if(refreshProgressActive)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                // This entry answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // With a service track, the text is listening_to around the now-playing title,
                // unless that title is empty or equals no_track, followed by a space and the track
                // uri when the item is shareable. Without one, the list's current item goes
                // through describeTrack, and an empty result falls back to the generic label.
                String shareText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if(track != null && track.isShareableUri())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + track.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    // Create a generic 'listening to X' text
                    shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId));
                }

                // Send a text message containing the link.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // Save the list position so we can return to the same position once the
                // playlist has been reloaded and list view refreshed.
                saveListPosition();

                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so they also reach
            // super.onOptionsItemSelected after the mode is set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items are handled only when a list exists; otherwise they pass to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatType = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatType = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatType = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }

                break;
            }

            // Sends the stop action if the service is bound; the item counts as handled either
            // way.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
            }

            default:
                handled = false;
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the item matching this activity's current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();
            if(sub != null)
            {
                // Get the shuffle mode
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = sub.findItem(itemId);
                if(shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Check the item matching this activity's current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();
            if(sub != null)
            {
                // Get the repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch(currentMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatItem = sub.findItem(itemId);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change; onPause
        // clears it.
        retainingInstance =  true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // pendingTrackItem is written only when set, and onCreate treats its presence as track
        // info in progress.
        if(pendingTrackItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        state.putString(STATE_LAST_BAD_7_HTML, lastFailedUrl);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_REFRESH_START_PROGRESS, refreshProgressActive);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Retrieve the audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound)
        {
            // bindRequested keeps a second bind from starting while the first connection is
            // pending. onStop resets it, connected or not.
            if(!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent(
                        ACTION_AUDIO_START,
                        null,
                        this,
                        AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                // BIND_AUTO_CREATE creates the service if needed; the ACTION_AUDIO_START action
                // and the player type extra travel with the bind intent.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start without a guard flag, and onStop unbinds it on
        // every stop, so the two calls pair up.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create receivers and register
        if(audioServiceReceiver == null)
        {
            // The filter is rebuilt each start cycle because onStop drops the receiver; receivers
            // registered through LocalBroadcastManager get only broadcasts sent within this app.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            // Set the intent category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);

            // Set the intent category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);

            // Set the intent category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the controls' state before the connection arrives: idle, or the current state if
        // audioService is still held from an earlier start.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so this save
        // does not overlap one in progress.
        if(playlistExpandable && !Audio72331_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling ends the sync pass at its next isCancelled check, and a cancelled AsyncTask
        // does not reach onPostExecute.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also counts, so a bind still waiting for its connection is undone.
        if(serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next start look them up again; clearing seekBar also ends
        // the progressUpdater chain at its next tick.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled, and the pending item and service reference are
        // dropped before the base class is destroyed.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Return from the system write-settings screen. With access granted, the stored sound
        // request goes on to the storage permission check; without it, the request is dropped.
        if(requestCode == SET_SYSTEM_PREFERENCES_PERMISSION_REQUEST)
        {
            if(canWriteSettings())
            {
                // Set a ringtone, notification sound or system alarm sound
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            // Play hands our list to the service and plays our current index, or 0 when there is
            // no list.
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // play from the start
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    // Log the event in the background.
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service holds this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                boolean playlistPlaying = isPlaylistPlaying();
                if(playlistPlaying)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                boolean playlistPlaying = isPlaylistPlaying();
                if(playlistPlaying)
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turn shuffle mode on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turn shuffle mode off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Rotate between 'repeat off', 'repeat current' and 'repeat all'
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        // Turn on 'repeat current song'
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        // Turn on 'repeat all songs'
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        // Turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and shows one of two states. When the service holds this list,
     * the bar gets the duration as max, the position and times, a title if none is shown yet, a
     * seek listener and, while playing, the polling chain. Otherwise the controls go to 0:00 and
     * no_track and the rows are redrawn.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null)
            {
                if(isPlaylistPlaying())
                {
                    seekBar.setEnabled(true);
                    // Without a loaded track the bar stays enabled at 0.
                    if(audioService.hasTrack())
                    {
                        seekBar.setMax(audioService.getDuration());
                        if(trackTitleText == null || statusText == null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        else if(statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int position = audioService.getCurrentPosition();
                        String time;
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            time = TimeFormatter.format(position);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            time = "0:00";
                        }

                        setCurrentTimeText(time);

                        int total = audioService.getDuration();
                        // A duration of -1 shows 0:00.
                        setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                        if(audioService.isPlaying())
                        {
                            // Schedule next update
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    // A new listener is set on each call. Only user drags seek, and only while the
                    // service still holds this list; the time label follows the drag either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if(fromUser && audioService != null)
                            {
                                if(isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            // do nothing
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // do nothing
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                }
                else
                {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetTrackTimer();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackTimer();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking only once the time label is known, then forces it visible, so a stop during a
     * hidden phase does not leave it hidden.
     */
    private void resetTrackTimer()
    {
        if(blinkTimer != null)
        {
            if(currentTimeText != null)
            {
                // Make sure the current time is solid
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The label is looked up once and cached; setTotalTimeText does the same for the total label.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this list; otherwise play shows.
     * Once both views are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = false;

        if(playing && isPlaylistPlaying())
        {
            showPause = true;
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showPause)
            {
                // Play button is hidden
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Pause button is hidden
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the two dialogs this activity shows through showDialog; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // rows.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the dialog, so the next showDialog builds a new one. With no task
                // running, a cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * TRACK_INFO_DIALOG is filled from the trackInfo fields; GETTING_TRACK_INFO_DIALOG starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                // A null or empty title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description each hide their heading, line and
                // text together when the value is null or empty, so an empty section leaves no
                // gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null)
                        {
                            // The scroll is posted so it runs after this preparation has set the
                            // text. Example: a saved offset of 240 scrolls back to 240 after
                            // recreation, while a fresh fetch sets the offset to 0 first.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == GETTING_TRACK_INFO_DIALOG)
        {
            // Picks the fetch by track kind: streams use StreamInfoTask, assets use
            // AssetInfoTask, and everything else uses RemoteInfoTask. Each path ends by removing
            // this progress dialog and, when info was read, showing TRACK_INFO_DIALOG.
            final AudioItem track = pendingTrackItem;
            if(track != null)
            {
                if(track.type.isLiveStream())
                {
                    // A stream is queried only when its uri is non-null and differs from
                    // lastFailedUrl. Otherwise the info dialog opens with an empty result.
                    if(isNewFailure(track.uri))
                    {
                        pendingTrackItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener()
                        {
                            @Override
                            public void onStreamInfoFetched(FetchResult result)
                            {
                                showTrackInfo(track, result);
                            }
                        });
                        // Stored so the progress dialog's cancel can stop it; showTrackInfo clears
                        // it when the result arrives.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }

                    // A null uri or the last failed uri opens the info dialog with an empty
                    // result, which shows only the item's title and description.
                    showTrackInfo(track, FetchResult.empty());
                    return;
                }

                pendingTrackItem = track;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfoFetched(final String title, final String album, final String artist, final String year)
                    {
                        // Cleared as soon as the callback runs. The dialog work is posted to
                        // uiHandler, so it runs on the handler's thread whichever thread the
                        // callback comes from.
                        pendingTrackItem = null;
                        infoTask = null;

                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    // A null or empty fetched title falls back to the track's own
                                    // title, and trackInfoShoutcast is set empty so that section
                                    // is hidden.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Assets are read through an AssetFileDescriptor opened here; any other track that
                // is not a stream goes to RemoteInfoTask with its uri.
                if(track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        // While the list still loads, its key is the folder. For example, folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens the uri alone. openFd throws for assets stored compressed, which
                        // ends in the catch below.
                        String folder = playlist != null ? playlist.folder : "Audio72331/playlist_2";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // On failure the progress dialog is removed and no info dialog is shown.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }

            // Without a pending item the progress dialog is removed right away.
            if(uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null url that differs from lastFailedUrl. A null url is never queried.
     */
    private boolean isNewFailure(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Fills the dialog fields for a stream. With a result, the title is the item title plus, when
     * present, the song title after a blank line. The status section lists online state, listener
     * counts and bitrate on separate lines. Example: item Radio and song Tune give Radio, two line
     * separators, then Tune. Without a result, only the title and description remain.
     */
    private void fillTrackInfo(AudioItem item, FetchResult result)
    {
        String currentInfo;
        if(result != null && result != FetchResult.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + separator + separator + result.getSongTitle() :
                    item.title;

            // online acts as a flag: 0 selects the offline status string and any other value the
            // online one.
            currentInfo = getString(
                    result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    separator +
                    getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners)) +
                    separator +
                    getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) +
                    separator +
                    getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) +
                    separator +
                    getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            currentInfo = "";
        }

        trackInfoShoutcast = currentInfo;
        // Artist, album and year are emptied, so those sections are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Forgets the finished fetch.
    void clearPendingTrackInfo()
    {
        infoTask = null;
        pendingTrackItem = null;
    }

    // Shows the track info dialog from its top.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a stream fetch ends. The pending state is cleared at once and the dialog swap is
     * posted to uiHandler. An empty or null result records the uri in lastFailedUrl, so the next
     * request for that uri skips the network; a non-empty result leaves lastFailedUrl as it was.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result)
    {
        infoTask = null;
        pendingTrackItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    if(isNewFailure(item.uri) && (result == null || result == FetchResult.empty()))
                    {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service and keeps the service's place in it.
     * Callers have already stored newList in the playlist field, so the matches check compares
     * the service list with the new list. If the service holds some other playlist, nothing
     * changes and the service keeps its own list. If the service has no list, newList is handed
     * over as it is. Nothing happens when the service is unbound or newList is null.
     */
    private void mergePlaylist(Playlist newList)
    {
        if(audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                // When matches is false, the index search below runs; when it is true, the search
                // is skipped and only the playback state is copied before the handover.
                if(!serviceList.matches(playlist))
                {
                    if(!serviceList.isSameList(newList))
                    {
                        return;
                    }

                    // Find the service's current track in the new list
                    int index = serviceList.getCurrentIndex();
                    // Example: the service is on index 4 and its item 4 is its current item, so 4
                    // is kept. If they differ, newList is searched for the current item, then for
                    // the first item with the same uri, and a null current item leaves -1.
                    // setCurrentIndex runs only for an index that isValidIndex accepts.
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null)
                        {
                            index = newList.indexOf(trackItem);
                            if(index == -1)
                            {
                                // Find the first track with the same filename
                                index = newList.indexOfUri(trackItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // newList takes the service's playback state whenever the service has a list.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0; // play from the start
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument; cancelListener
     * covers a dialog dismissed by cancel, such as with the back key.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean writeOk = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeOk = Settings.System.canWrite(this);
        }

        return writeOk;
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks whether to open the system
     * write-settings screen. The negative button, any other button and a cancel all clear the
     * stored request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        String permissionText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this package.
                        intent.setData(Uri.parse("package:com.MivaRia"));
                        startActivityForResult(intent, SET_SYSTEM_PREFERENCES_PERMISSION_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // cancel the permission request process
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // cancel the permission request process
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(
                permissionText,
                okListener,
                cancelListener);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. With it granted, the sound is set at
     * once and the request cleared. Without it, a rationale dialog or the system prompt follows,
     * and the requestPermissions request code is the type itself (1, 2 or 3), which
     * onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        boolean havePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ==
                        PackageManager.PERMISSION_GRANTED;
        if(!havePermission)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionName = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio72331.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // cancel the permission request process
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // cancel the permission request process
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(permissionName, okListener, cancelListener);
                return;
            }

            // request the permission
            ActivityCompat.requestPermissions(Audio72331.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Types other than the three request codes set nothing.
        switch(type)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_SOUND_PERMISSION_REQUEST:
            {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        // We have the permission. Clear the permission request process.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Matches the sound request codes and sets the stored track when the permission was granted.
     * The stored request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int type)
    {
        int resID;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resID = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resID = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resID = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resID);
    }

    /**
     * Checks before handing off: external storage must be mounted, a list must exist, index must
     * be valid, the track must not be a live stream and, for a ringtone, telephony must be
     * present. Each failed check shows its own toast. On success SetRingtoneService gets the item,
     * the list's folder and the type.
     */
    private void setAsSound(int index, int type)
    {
        AudioItem item = null;
        boolean validItem = false;
        boolean externalStorageReady = isExternalStorageMounted();

        if(externalStorageReady)
        {
            if(playlist != null)
            {
                validItem = playlist.isValidIndex(index);
                if(validItem)
                {
                    item = playlist.getItem(index);
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // soundTypeLabel fills the sound name into the message, for example the
                        // ringtone string for TYPE_RINGTONE.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean telephonyActive = isTelephonyActive();
                        if(!telephonyActive && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the current list to the playlist manager through the same static slot used for
     * expansion and asks it to write PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent(
                PLAYLIST_ACTION_SAVE,
                null,
                this,
                Audio72331_PlaylistManager.class);
        savePlaylistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Pass the playlist via a static member
        Audio72331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * True only when the service is bound, our list exists and the service holds the same list; it
     * says nothing about whether audio is audible.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null ?
                playlist != null ?
                        playlist.isSameList(audioService.getPlaylist()) :
                        false :
                false;
    }

    /**
     * Builds the listening_to text for a track. A titled track gives the title, then artist, album
     * and year in parentheses joined by commas with empty ones skipped, then the uri if shareable.
     * Example: title Song, artist A and year 1999 give Song (A, 1999); Song and album B give Song
     * (B). An untitled track uses its uri, and a null track an empty title.
     */
    private String describeTrack(AudioItem track)
    {
        String title = "";

        if(track != null)
        {
            String trackTitle = track.title;
            String artist = "";
            String album = "";
            String year = "";

            if(trackTitle != null && trackTitle.length() > 0)
            {
                title = trackTitle;
                artist = track.artist;
                album = track.album;
                year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if(hasArtist)
                    {
                        title += artist;

                        if(hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else // no artist
                    {
                        if(hasAlbum)
                        {
                            title += album;

                            if(hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if(hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if(track.isShareableUri())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
            else
            {
                // use URL instead
                String url = track.uri;
                if(url != null)
                {
                    if(url.length() > 0)
                    {
                        title = track.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!RINGTONE_BROADCAST_SET.equals(action))
            {
                RINGTONE_BROADCAST_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the handed-over list
     * with the current modes, merge it into the service and refresh the screen. NOT_LOADED starts
     * an expand, and an ERROR with ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(PLAYLIST_BROADCAST_LOADED.equals(action))
            {
                // True if the service uses no playlist or the same one as this activity
                boolean newListIsSame = true;
                // Computed against the old list before it is replaced. Example: an unbound service
                // gives false, a service with no list gives true, and a service holding a list
                // that is not isSameList with ours gives false.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                {
                    newListIsSame = false;
                }

                // Save the old repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through its static getter; a null result
                // leaves everything unchanged.
                Playlist audioListFromBroadcast = Audio72331_PlaylistManager.getCurrentPlaylist();

                if(audioListFromBroadcast != null)
                {
                    playlist = audioListFromBroadcast;
                    // The modes read before the swap are applied to the new list, so modes stored
                    // in the loaded list are replaced by the current ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A loaded list is written back right away through savePlaylist.
                    savePlaylist();

                    // newListIsSame can be true only with a bound service, so audioService is
                    // non-null here.
                    if(newListIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // play from the start
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Service is in paused state and will not send any status update.
                        // Show static playback indicator.
                        startBlinking();
                    }
                }
            }
            else if(PLAYLIST_BROADCAST_NOT_LOADED.equals(action))
            {
                // There's no saved playlist yet. Expand the list of tracks.
                requestPlaylistExpand();
            }
            else if(PLAYLIST_BROADCAST_EXPANDED.equals(action))
            {
                // True if the service uses no playlist or the same one as this activity
                boolean newListIsSame = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                {
                    newListIsSame = false;
                }

                // Save the old repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioListFromBroadcast = Audio72331_PlaylistManager.getCurrentPlaylist();

                if(audioListFromBroadcast != null)
                {
                    playlist = audioListFromBroadcast;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView(); // restores displayed list position
                    updateModeIndicators();

                    if(newListIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // play from the start
                    }
                }

                // Expansion ended, with or without a list, so the indicator stops.
                hideRefreshAction();
            }
            else if(PLAYLIST_BROADCAST_SAVED.equals(action))
            {
                // Nothing to do.
            }
            else if(PLAYLIST_BROADCAST_ERROR.equals(action))
            {
                // The playlist manager reported an error while processing a playlist request.
                String playlistStatus = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if(playlistStatus != null)
                {
                    // The status extra must be a PlaylistStatus constant name for valueOf; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. All of them are ignored while the
     * service holds a list other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If this not the active playlist, do nothing
            if(!isPlaylistPlaying())
            {
                return;
            }

            if(BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // stateName must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // Preparing shows the new title, the pause button, a solid 0:00 and a zeroed
                    // bar before the track starts.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinker
                        resetTrackTimer();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped zeroes progress, shows play and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);

                        // stop blinker
                        resetTrackTimer();

                        if(statusText != null)
                        {
                            if(!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }

                    // Playing goes through updateSeekBar, which also restarts the position
                    // polling.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinker
                        resetTrackTimer();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        startBlinking();

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The bar and label jump to the broadcast position, or 0 when the extra is
                // missing.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // An empty text shows no_track. Any other text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if(title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // If stopped, blank the text unless it already shows 'no track'
                    if(audioService != null)
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if(statusText != null)
                            {
                                if(!statusText.equals(getString(R.string.no_track)))
                                {
                                    // set text blank
                                    title = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if(BROADCAST_TRACK_CHANGED.equals(action))
            {
                // Nothing to do.
            }
            else if(BROADCAST_ERROR.equals(action))
            {
                // A non-null error message replaces the title text.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with this list. doInBackground
     * reads the activity's fields through owner and returns whether anything changed;
     * onPostExecute then redraws the rows. The pass stops early once cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio72331 owner;

        @Override
        protected Object doInBackground(Object[] unused)
        {
            boolean changed = false;

            if(owner.playlist != null && owner.audioCacheService != null)
            {
                // Both NetworkPolicy answers are read once and used for every item of the pass.
                boolean storageAvailable = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if(owner.audioService != null)
                {
                    // With a bound service, the pass also fixes playing states and requests queued
                    // downloads again. nowPlaying is the service's current item, or
                    // AudioItem.empty() when the service holds another list.
                    boolean playlistIsPlaying = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = playlistIsPlaying ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int last = owner.playlist.size();
                    boolean isNowPlaying;
                    for(int i = 0; i < last && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;
                            isNowPlaying = item.isSameAs(nowPlaying);
                            if(owner.audioCacheService.isItemAvailable(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                // A pinned entry loses its flag when storage is unavailable or its
                                // file is gone. An unpinned DOWNLOADED entry drops to NONE in that
                                // case and otherwise gets the flag; both outcomes count as a
                                // change.
                                if(cacheItem.pinned)
                                {
                                    if(!storageAvailable || !owner.fileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(!storageAvailable || !owner.fileExists(cacheItem.fileName))
                                        {
                                            owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemFlag(itemUri, true);
                                        }

                                        changed = true;
                                    }
                                }

                                // Request queued downloads again when downloads are allowed.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded again when the policy allows,
                                // except live streams and tracks that are not downloadable. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track of this list is set to STOPPED.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // not stream
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if(!playlistIsPlaying || !isNowPlaying)
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of this list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state leaves it
                            // as it is.
                            if(playlistIsPlaying && isNowPlaying)
                            {
                                // Update now playing item in playlist list
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync to local file cache, don't queue new downloads
                    int last = owner.playlist.size();
                    // Same file checks as the bound branch, without touching playing states or
                    // downloads.
                    for(int i = 0; i < last && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;
                            if(owner.audioCacheService.isItemAvailable(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if(cacheItem.pinned)
                                {
                                    if(!storageAvailable || !owner.fileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(!storageAvailable || !owner.fileExists(cacheItem.fileName))
                                        {
                                            owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemFlag(itemUri, true);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object changed)
        {
            if(!isCancelled())
            {
                // doInBackground returns a boxed boolean on every path, so the cast holds; the
                // redraw is skipped when the recycler view is missing.
                if((Boolean) changed)
                {
                    if(owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Bundle key for pendingTrackItem; the other STATE_ keys below are written by
     * onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys in getPrefs' file that hold ShuffleMode and RepeatMode constant names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on this one and
     * GETTING_TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Bundle key for lastFailedUrl.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for refreshProgressActive.
     */
    private static final String STATE_REFRESH_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * File name passed to mergeFile when the cache service connects.
     */
    private static final String sCacheFilename = "Audio72331_cache.dat";

    /**
     * File that the playlist manager loads and saves for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio72331_playlist.json";
    /**
     * Intent actions this activity sends to Audio72331_PlaylistManager, followed by the broadcasts
     * that PlaylistManagerReceiver listens for.
     */
    private static final String PLAYLIST_ACTION_EXPAND = "com.MivaRia.Audio72331.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.MivaRia.Audio72331.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_ACTION_LOAD = "com.MivaRia.Audio72331.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_BROADCAST_LOADED = "com.MivaRia.Audio72331.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.MivaRia.Audio72331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED = "com.MivaRia.Audio72331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.MivaRia.Audio72331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = "com.MivaRia.Audio72331.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for playlist manager intents; the resource-id extras carry array ids, not the arrays
     * themselves.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.MivaRia.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.MivaRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.MivaRia.PlaylistManager.extra.STATUS";

    /**
     * Audio service actions and extras, plus the local broadcasts that AudioServiceReceiver
     * registers for.
     */
    private static final String ACTION_AUDIO_START = "com.MivaRia.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.MivaRia.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.MivaRia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.MivaRia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.MivaRia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.MivaRia.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MivaRia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.MivaRia.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.MivaRia.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.MivaRia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.MivaRia.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.MivaRia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.MivaRia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.MivaRia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.MivaRia.broadcast.ERROR";

    /**
     * Cache service actions and extras, used when the cache service is not bound.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.MivaRia.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.MivaRia.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.MivaRia.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.MivaRia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.MivaRia.extra.AUTOPLAY_INTENT";

    /**
     * Broadcasts and extras exchanged with SetRingtoneService.
     */
    private static final String RINGTONE_BROADCAST_SET = "com.MivaRia.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.MivaRia.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.MivaRia.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.MivaRia.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.MivaRia.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sound request codes, used both as the requestPermissions request code and as the type that
     * requestRingtonePermission switches on.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int SET_SYSTEM_PREFERENCES_PERMISSION_REQUEST = 50;
    /**
     * Context menu group ids. onCreateItemContextMenu adds items under them and onContextItemSelected
     * switches on them.
     */
    private static final int RINGTONE_OPTION = 1;
    private static final int NOTIFICATION_OPTION = 2;
    private static final int ALARM_OPTION = 3;
    private static final int SHARE_OPTION = 4;
    /**
     * Group id for the track info entry; groups 11 to 19 are handled in onContextItemSelected by
     * their literal values.
     */
    private static final int TRACK_INFO = 6;
}
