/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService by starting it with action
 * intents. The playlist is either built at once from string-array resources or, when it is
 * expandable, loaded, expanded and saved by Audio70729_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. Once AudioCacheService connects, CacheSyncTask reconciles each track's cache state with
 * files on disk and with what the service is playing. Long-pressing a row can show a track-info
 * dialog filled by a background metadata task, share the track, or set it as ringtone,
 * notification or alarm sound after a write-settings step and a storage-permission step.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The adapter reports row taps to onItemClick and asks onCreateItemContextMenu to fill long-press
 * menus. Each menu item's id is the row position, which onContextItemSelected reads back with
 * getItemId.
 */
public class Audio70729 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * Request codes for the storage permission request. ensureStorageThenSet passes them to
   * requestPermissions and keeps them in pendingRequestCode, and onRequestPermissionsResult maps
   * each one back to a sound type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen started by requestWriteSettingsThenSet;
   * onActivityResult only acts on this code.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Sound types handed to SetRingtoneService and getSoundTypeName. ALARM_TYPE is 4 while
   * REQUEST_SET_ALARM is 3, so request codes and sound types must not be used in place of each
   * other.
   */
  private static final int RINGTONE_TYPE = 1;
  private static final int NOTIFICATION_TYPE = 2;
  private static final int ALARM_TYPE = 4;
  /**
   * Context-menu group ids. onContextItemSelected switches on the group id and reads the row
   * position from the item id; groups 11 to 19 are handled there as well.
   */
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION_SOUND = 2;
  private static final int ALARM_SOUND = 3;
  private static final int SHARE = 4;
  private static final int TRACKINFO = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM_PLAYBACK = 14;
  private static final int MENU_DOWNLOAD_PLAYBACK = 15;
  private static final int MENU_PAUSE_EXTERNAL_STREAM = 16;
  private static final int MENU_STOP_EXTERNAL_STREAM = 17;
  private static final int MENU_CLEAR_CACHE_ONLY = 18;
  private static final int MENU_DELETE_FILE_AND_CACHE = 19;

  /**
   * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * 86,400,000 ms is 24 hours, the maximum age passed when loading the saved playlist file on a
   * normal start or a restart; onCreate passes 0 instead while track info is showing or being
   * fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate.
   */
  private static final String LAST_BAD_7HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  /**
   * Keys in the activity's own preferences (getPreferences), written by saveListPosition; only
   * LIST_INDEX is read back, by restoreListPosition.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  /**
   * Keys in the shared preferences returned by getPrefs; they hold enum names and are read with
   * valueOf.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  /**
   * Launch-intent extras read in onCreate; AutoPlayTrack is the row to play once the list and
   * service are both ready, -1 when absent.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION = "fromNotification";
  /**
   * FILE_NAME is the playlist file the manager loads, saves and expands into; CACHE_FILE is
   * selected in the cache service as soon as it connects.
   */
  private static final String FILE_NAME = "Audio70729_playlist.json";
  private static final String CACHE_FILE = "Audio70729_cache.dat";

  /*
   * Static members.
   */

  private static boolean firstRun = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about the parent.
   */
  private static AndromoActivity.ParentChecker parentChecker
      = new AndromoActivity.ParentChecker();

  /*
   * General instance members.
   */

  private AudioService audioService;  // if non-null, then the service is active
  /**
   * Set by cacheConnection and null until the cache service binds. Download, delete and cancel
   * actions call it directly when set, and otherwise most of them start the service with an
   * intent.
   */
  private AudioCacheService cacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private String statusText;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both are replaced by applyThemeColors. primaryColor tints play, pause, previous, next and the
   * time and title texts; secondaryColor tints the shuffle and repeat indicators when those modes
   * are off.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private int controlsColor;
  /**
   * bindPending is set when bindService has been called but the connection has not arrived. onStop
   * unbinds when either flag is set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean cacheBound;
  /**
   * These flags decide which context-menu items are added and whether the matching actions run.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareMenu = true;
  private AudioServiceReceiver stateReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private Blinker blinker;
  private boolean blinkVisible = false;
  /**
   * -1 means nothing is pending. They hold the chosen sound action and row across the
   * write-settings screen and the permission dialog, and are cleared once the action runs or is
   * refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there;
   * showTrackInfo relies on this to touch dialogs from task callbacks.
   */
  private final Handler handler = new Handler();
  private Runnable progressUpdater;
  private int displayRotation = -1;
  /**
   * The toolbar refresh item, or null before the menu exists or when it was removed. When it is
   * null, startRefreshSpinner records the request in progressWhenReady instead.
   */
  private MenuItem refreshItem;
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean isRetaining;
  private CacheSession cacheSession;
  /**
   * autoPlayFirst asks for row 0 to be played once the service and playlist are ready;
   * autoPlayTrack names a specific row and takes precedence. Both are cleared once used.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;
  private boolean progressWhenReady;
  private boolean needRefresh;
  private CacheSyncTask cacheTask;
  /**
   * The item whose info is being fetched. It is saved to the bundle, so after recreation onCreate
   * treats the fetch as still needed.
   */
  AudioItem pendingItem;
  TrackInfoTask metadataTask;
  /**
   * The last live-stream URL whose info fetch came back empty; isNewFailure uses it to skip
   * fetching the same URL again. Volatile because it is written in runnables and read from other
   * callbacks.
   */
  volatile String lastFailedUrl;
  /**
   * Track-info dialog state. The text fields are filled before DIALOG_TRACK_INFO is shown, saved
   * in onSaveInstanceState and rendered by onPrepareDialog.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  View trackInfoView;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * -1 until onCreate picks the default; it selects the fallback label used in share text.
   */
  int labelId = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /*
   * AndromoActivity abstract and/or virtual methods that must be implemented.
   */

  /**
   * Returns the class names of this activity's parents.
   * @return The parent class names
   */
  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string-array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    if (swatchColor != -1) {
      controlsColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(swatchTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Decided by the shared static checker for this activity and the given key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio70729_activity_title);
  }

  /*
   * Event handlers.
   */

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service is handed this playlist before the play intent, so it plays the list shown
          // here from its current index. With no playlist the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, Audio70729.this, audioService.getClass());
          final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.MivaRia.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, Audio70729.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, Audio70729.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is playing this very list, previous and next go to the service;
        // otherwise only the local current index moves and the rows are redrawn, with nothing
        // started.
        if (isPlaylistCurrent()) {
          final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio70729.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistCurrent()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, Audio70729.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between two modes: any mode other than SEQUENTIAL turns into SEQUENTIAL.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that set handled consume the event; the rest fall through to super. The two shuffle
    // items change the mode but leave handled false, so super also sees them.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved first because setupAdapter restores it when the expanded list
      // arrives in PlaylistManagerReceiver.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, Audio70729.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      // Share text is built from the service's now-playing text plus the current URI when it is
      // shareable, else from the playlist's current item, else from a generic listening label.
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          final String nowPlaying = audioService.getNowPlayingText();
          // The no_track string is the placeholder updatePlaybackUi shows when nothing plays, so
          // it is kept out of the share text.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareableUri()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          title = buildTrackLabel(playlist.getCurrentItem());
        }
        // An empty title, for example when the service has a track with no now-playing text and a
        // non-shareable URI, falls back to the label chosen by labelId.
        final String text = title.length() == 0
            ? getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId))
            : title;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions, such as a row that no longer has an adapter position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The configuration is built here but passed to the manager through its static shared playlist,
   * not through the intent. The intent carries only resource ids, the file name and a save flag;
   * the result arrives later as PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.MivaRia.Audio70729.PlaylistManager.action.EXPAND", null, Audio70729.this.getApplicationContext(), Audio70729_PlaylistManager.class);
    final Playlist.PlaylistExpander configuration = new Playlist.PlaylistExpander(Audio70729.this);
    configuration.key = "Audio70729/playlist_0";
    configuration.expandMode = Playlist.ExpandMode.AUTOMATIC;
    configuration.shuffleMode = getShuffleMode();
    configuration.repeatMode = getRepeatMode();
    configuration.ownerClassName = getClass().getName();
    Audio70729_PlaylistManager.setSharedPlaylist(configuration.build());
    intent.putExtra("com.MivaRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70729_track_files);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70729_track_titles);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70729_track_descriptions);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70729_track_types);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", FILE_NAME);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Like expandPlaylist, the list itself is handed over through the manager's static shared
   * playlist; the intent only names the file.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.MivaRia.Audio70729.PlaylistManager.action.SAVE", null, this, Audio70729_PlaylistManager.class);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", FILE_NAME);
    Audio70729_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * A successful load arrives as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes
   * PlaylistManagerReceiver expand the list from resources instead.
   */
  private void loadPlaylist(long maxAge) {
    final Intent intent = new Intent("com.MivaRia.Audio70729.PlaylistManager.action.LOAD", null, this, Audio70729_PlaylistManager.class);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.FILENAME", FILE_NAME);
    intent.putExtra("com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACKINFO, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        if (hasPhoneService()) {
          menu.add(RINGTONE, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(NOTIFICATION_SOUND, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(ALARM_SOUND, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(SHARE, position, ContextMenu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean doSuper = false;
    boolean doAnalytics = false;
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case TRACKINFO:
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              pendingItem = playlistItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case RINGTONE:
          // Setting a sound runs in three steps: write-settings access, then the storage
          // permission in ensureStorageThenSet, then setAsSound. When write access is missing the
          // settings screen comes first and onActivityResult resumes the chain.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              ensureStorageThenSet(REQUEST_SET_RINGTONE, position);
            } else {
              requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, position);
            }
          }
          break;
        case NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              ensureStorageThenSet(REQUEST_SET_NOTIFICATION, position);
            } else {
              requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, position);
            }
          }
          break;
        case ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              ensureStorageThenSet(REQUEST_SET_ALARM, position);
            } else {
              requestWriteSettingsThenSet(REQUEST_SET_ALARM, position);
            }
          }
          break;
        case SHARE:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem playlistItem = playlist.getItem(position);
              if (playlistItem != null) {
                final String title = buildTrackLabel(playlistItem);
                final String text = title.length() == 0
                    ? getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId))
                    : title;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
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
        // Only downloadable, non-live items qualify. The auto-play PendingIntent lets the download
        // start playback when done; the bound cache service is called directly, otherwise the same
        // request goes through an intent.
        case MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              final PendingIntent autoPlayIntent = createTrackAutoPlayPendingIntent(position, playlistItem.title);
              if (autoPlayIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(playlistItem.uri, false, true, autoPlayIntent);
                } else {
                  final Intent intent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
                  intent.putExtra("com.MivaRia.extra.AUTOPLAY", true);
                  intent.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                doAnalytics = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case MENU_DOWNLOAD:
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              if (cacheService == null) {
                final Intent intent = new Intent("com.MivaRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
                intent.putExtra("com.MivaRia.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.download(playlistItem.uri);
              }
            }
          }
          break;
        case MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              cacheService.cancelDownload(playlistItem.uri);
            }
          }
          break;
        case MENU_STREAM_PLAYBACK:
        case MENU_DOWNLOAD_PLAYBACK:
          playTrack(position);
          doAnalytics = true;
          break;
        // Pause and stop only act when this row is the current track of the list the service is
        // playing; auto-play is switched off first so the track is not restarted.
        case MENU_PAUSE_EXTERNAL_STREAM:
          if (audioService != null && playlist != null
              && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null, Audio70729.this, audioService.getClass());
            startService(intent);
          }
          break;
        case MENU_STOP_EXTERNAL_STREAM:
          if (audioService != null && playlist != null
              && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(), null, Audio70729.this, audioService.getClass());
            startService(intent);
          }
          break;
        // Clearing sets the cached item size to 0 and redraws the rows. For the playing row the
        // service is also rewound to 0. This branch needs the audio service even for rows that are
        // not playing.
        case MENU_CLEAR_CACHE_ONLY:
          if (audioService != null && playlist != null) {
            boolean notify = false;
            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getItemKey(position), 0);
              }
              notify = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getItemKey(position), 0);
              notify = true;
            }
            if (notify) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_DELETE_FILE_AND_CACHE:
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              if (cacheService == null) {
                final Intent intent = new Intent("com.MivaRia.AudioCache.action.DELETE", null, Audio70729.this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.MivaRia.extra.FROM_URI", playlistItem.uri);
                startService(intent);
              } else {
                cacheService.deleteItem(playlistItem.uri);
              }
            }
          }
          break;
        default:
          doSuper = true;
          break;
      }
    } else {
      doSuper = true;
    }
    if (doAnalytics) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    // Analytics helpers run only for the download-and-play and playback actions.
    return doSuper ? super.onContextItemSelected(item) : true;
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;
      final Intent intent = new Intent("com.MivaRia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (stateReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.MivaRia.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.MivaRia.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.MivaRia.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.MivaRia.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      if (stateReceiver != null) {
        broadcastManager.registerReceiver(stateReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.MivaRia.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.MivaRia.Audio70729.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs before the service connection may have arrived, so it usually shows the no-track state;
    // onServiceConnected runs it again.
    updatePlaybackUi();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu) {
      final MenuItem item = menu.findItem(R.id.share);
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
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Audio70729_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    isRetaining = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio70729_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindPending) {
      // Unbinding also covers a bind still pending; clearing both flags lets the next onStart bind
      // again.
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    if (stateReceiver != null) {
      broadcastManager.unregisterReceiver(stateReceiver);
      stateReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
              ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem subMenuItem = subMenu.findItem(resId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(LAST_BAD_7HTML, lastFailedUrl);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
        }
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackTitle);
    outState.putString(TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackArtist);
    outState.putString(TRACK_INFO_YEAR, trackYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // An empty or null title shows the track_has_no_title string instead.
            titleTextView.setText(trackTitle != null && trackTitle.length() > 0
                  ? trackTitle : getString(R.string.track_has_no_title));
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the description text has been laid out;
                // trackInfoScrollY is 0 after a fresh fetch and the saved offset after recreation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams fetch stream info, assets read a local file descriptor, and anything else
        // is fetched remotely; each task is stored in metadataTask so cancelling the dialog can
        // stop it.
        if (item.type.isLiveStream()) {
          // If this URL already failed last time, for example lastFailedUrl equals item.uri, the
          // dialog shows the title-only result at once without a new fetch.
          if (isNewFailure(item.uri)) {
            pendingItem = item;
            final StreamInfoListener listener = new StreamInfoListener() {
              @Override
              public void onStreamInfoFetched(FetchResult result) {
                showTrackInfo(item, result);
              }
            };
            final StreamInfoTask task = new StreamInfoTask(listener);
            metadataTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, FetchResult.empty());
          }
        } else {
          pendingItem = item;
          final TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfoFetched(String title, String album, String artist, String year) {
              new Audio70729_TrackInfoListener(Audio70729.this, item).onTrackInfoFetched(title, album, artist, year);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            metadataTask = task;
            try {
              final String path;
              String url = item.uri;
              // Example: folder "Audio70729/playlist_0" and uri "a.mp3" open
              // "Audio70729/playlist_0/a.mp3"; a null or empty folder opens the uri alone.
              String folder = playlist != null ? playlist.folder : "Audio70729/playlist_0";
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + url;
              } else {
                path = url;
              }
              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            metadataTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // No pending item means nothing to fetch, as when no item was set before showDialog; the
        // progress dialog is removed on the next loop pass.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              showingTrackInfo = false;
            }
          });
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        final LayoutInflater factory = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can read
        // its scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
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
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RINGTONE_TYPE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
        }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, ALARM_TYPE);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio70729_activity_title);

    // The controls layout is inflated from its stub; if inflation yields nothing the stub is
    // hidden.
    final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps its own root ID instead of taking one from the
      // stub.
      musicControls.setInflatedId(View.NO_ID);
      final View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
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

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // labelId stays -1 until this point; it selects the fallback label used for sharing.
    if (labelId == -1) {
      labelId = ListeningLabels.getDefaultLabelId(this);
    }
    // True when the dialog was showing or a fetch was still pending at save time.
    boolean needTrackInfo;
    if (savedInstanceState != null) {
      needTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = needTrackInfo;
      lastFailedUrl = savedInstanceState.getString(LAST_BAD_7HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        needTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        // Restores the last title text, such as an error message, before the service reports
        // anything.
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      needTrackInfo = false;
    }

    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }
    autoPlayFirst = false;

    // When the manager is idle an expandable list is loaded asynchronously, with the refresh
    // action enabled; a fixed list is built from resources at once and shown. When the manager is
    // busy the result arrives by broadcast, and only a fresh start recomputes the expandable
    // flags.
    if (!Audio70729_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio70729_track_types, R.array.Audio70729_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        long maxAge;
        // Example: with no track info showing or pending the saved file may be up to 24 hours old;
        // otherwise 0 is passed as the maximum age.
        if (!showingTrackInfo && !needTrackInfo) {
          maxAge = PLAYLIST_MAX_AGE_MILLIS;
        } else {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        final Playlist.PlaylistExpander configuration = new Playlist.PlaylistExpander(this);
        configuration.key = "Audio70729/playlist_0";
        final Playlist.PlaylistExpander resourceConfiguration = configuration.addTracks(this,
            R.array.Audio70729_track_files, R.array.Audio70729_track_titles,
            R.array.Audio70729_track_descriptions, R.array.Audio70729_track_types);
        resourceConfiguration.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceConfiguration.shuffleMode = getShuffleMode();
        resourceConfiguration.repeatMode = getRepeatMode();
        resourceConfiguration.ownerClassName = getClass().getName();
        playlist = resourceConfiguration.build();
        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio70729_track_types, R.array.Audio70729_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio70729_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      // Stores the display rotation at creation time.
      displayRotation = display.getRotation();
    }

    // We always get theme values here, without waiting for a swatch.
    applyThemeColors(-1);
  }

  /**
   * A text colour of -1 means resolve it from the toolbar theme; if the theme attribute does not
   * resolve, primaryColor keeps its previous value. secondaryColor is derived from the theme and
   * primaryColor, or equals primaryColor when there is no theme.
   */
  private void applyThemeColors(int swatchTextColor) {
    if (swatchTextColor == -1) {
      final int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resourceId != 0) {
        swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resourceId));
        primaryColor = swatchTextColor;
      }
    } else {
      primaryColor = swatchTextColor;
    }
    secondaryColor = primaryColor;
    final int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resourceId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resourceId), primaryColor);
    }

    final ImageView playIndicator = (ImageView) findViewById(R.id.play);
    if (playIndicator != null) {
      playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
    if (pauseIndicator != null) {
      pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }
    final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    final ImageView previousIndicator = (ImageView) findViewById(R.id.prev);
    if (previousIndicator != null) {
      previousIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextIndicator = (ImageView) findViewById(R.id.next);
    if (nextIndicator != null) {
      nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  /** Forgets the finished fetch. */
  void clearTrackInfo() {
    metadataTask = null;
    pendingItem = null;
  }

  /** Shows the track info dialog from its top. */
  void resetTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * May be called from a task callback, so the dialog work is posted to the main-thread handler.
   * An empty result shows only the item title; otherwise the song title is added after two line
   * separators, and a multi-line block of online status, listeners, peak, maximum and bitrate
   * fills trackShoutcast.
   */
  void showTrackInfo(final AudioItem item, final FetchResult result) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (result == null || result == FetchResult.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
          } else {
            final String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            final StringBuilder sb = new StringBuilder();
            sb.append(getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackShoutcast = sb.toString();
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // Only an empty result for a URL not already recorded updates lastFailedUrl, which makes
          // the next request for that stream skip the fetch.
          if (isNewFailure(item.uri) && (result == null || result == FetchResult.empty())) {
            lastFailedUrl = item.uri;
          }
        }
      });
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
   * phone for ringtones; each failure shows its own toast. The work itself goes to
   * SetRingtoneService with the item, folder and type, whose result broadcasts reach
   * SetRingtoneReceiver.
   */
  private void setAsSound(int position, final int soundType) {
    final boolean mounted = isStorageMounted();
    if (mounted) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (!hasPhoneService() && soundType == RINGTONE_TYPE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three sound types are accepted; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    final int resId;
    switch (soundType) {
      case RINGTONE_TYPE:
        resId = R.string.ringtone;
        break;

      case NOTIFICATION_TYPE:
        resId = R.string.notification_sound;
        break;

      case ALARM_TYPE:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  /**
   * The pending fields are set first because the rationale dialog and onRequestPermissionsResult
   * read them later. With the permission already granted the action runs at once and the pending
   * fields are cleared.
   */
  private void ensureStorageThenSet(final int actionCode, final int position) {
    pendingRequestCode = actionCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int result) {
            switch (result) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the pending code at click time, so the result maps back to the chosen
                // action in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio70729.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionCode);
      }
    } else {
      switch (actionCode) {
        case REQUEST_SET_RINGTONE:
          setAsSound(position, RINGTONE_TYPE);
          break;

        case REQUEST_SET_NOTIFICATION:
          setAsSound(position, NOTIFICATION_TYPE);
          break;

        case REQUEST_SET_ALARM:
          setAsSound(position, ALARM_TYPE);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The positive button opens the system write-settings screen for this app's package; the outcome
   * returns through onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsThenSet(final int actionCode, final int position) {
    pendingRequestCode = actionCode;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int result) {
        switch (result) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.MivaRia"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One listener serves both buttons and tells them apart by the button id it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private static boolean isStorageMounted() {
    final String state = Environment.getExternalStorageState();
    final boolean mounted;
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      mounted = true;
    } else {
      mounted = false;
    }
    return mounted;
  }

  /**
   * Reports a phone when the telephony service is unavailable; otherwise a phone type other than
   * NONE counts.
   */
  private boolean hasPhoneService() {
    boolean hasPhone = true;
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * Before API 23 write access to system settings comes with the install-time permission, so true
   * is returned.
   */
  private boolean canWriteSettings() {
    final boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * The adapter is created on first use and otherwise only handed the new playlist, then the saved
   * scroll position is restored. When both the playlist and the service exist, a pending auto-play
   * request is tried here; otherwise onServiceConnected handles it.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio70729));
    } else {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      // The check reads as written, because && binds tighter than ||. The track plays when the
      // service is stopped, or when it is paused on a list with a different identity. The request
      // index is cleared either way, so it is tried only once.
      if (autoPlayTrack >= 0) {
        final boolean sameById = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameById) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no specific track and no first-track request there is nothing to play.
        if (!autoPlayFirst) {
          return;
        }
        final boolean sameById = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameById) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Also records the playlist's playback state name and current index next to the scroll index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, and it is saved as 0. commit writes
      // synchronously.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the saved index, or to the top when none was saved.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * The local list is reshuffled each time SHUFFLE is chosen; the service's list gets the mode and
   * is reshuffled only as the inner check allows. The mode name is persisted with commit and shown
   * in a toast when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when there is no local list or its order differs
        // from the local list's.
        if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
          audioServicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is showing and only changes the tint to primaryColor;
   * SEQUENTIAL resets the drawable and tints it with secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      final int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;

        case SHUFFLE:
          color = primaryColor;
          break;

        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Defaults to SEQUENTIAL when nothing is stored, so getShuffleMode only falls back to the
   * playlist or service when getPrefs returns null. A stored name that is not a mode makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Order of sources: saved preference, local playlist, service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
   * Defaults to OFF when nothing is stored; a stored name that is not a mode makes valueOf throw.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Same order of sources as getShuffleMode, ending with OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.MivaRia.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * OFF is tinted with secondaryColor; ONE_TRACK swaps to the repeat-one drawable; for ALL_TRACKS
   * the tint applied last is primaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      final int color;
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * True only when the service is bound and holds a list with the same identity as the one shown
   * here.
   */
  private boolean isPlaylistCurrent() {
    return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
  }

  /**
   * The local index is set before the lookup so the adapter and service agree on the current row.
   * The play intent also serves as the bind intent when the service is not bound yet; titleView is
   * nulled so updatePlaybackUi looks the title view up again.
   */
  private void playTrack(final int playIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(playIndex);
    }
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(playIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, Audio70729.this, audioService.getClass());
      intent.putExtra("com.MivaRia.extra.TRACK_INDEX", playIndex);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  // Hands the new playlist to the audio service, carrying over the current track where the lists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service's list does not match the local one but has the new list's identity,
        // its current track is carried into the new list. Example: the service is on row 3 of the
        // old expansion; if row 3 still holds the playing item, row 3 becomes current in the new
        // list.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          int position = servicePlaylist.getCurrentIndex();
          // If the service's index does not point at the item it is playing, the item is searched
          // in the new list, first as an item and then by URI; -1 leaves the index alone.
          if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              position = newPlaylist.indexOf(item);
              if (position == -1) {
                position = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              position = -1;
            }
          }
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // The playback state is copied whenever the service has a list, and the new list is then
        // handed to the service either way.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Applies the mode to both the service and the local list, updates the icon, persists the name
   * with commit and shows an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The view is looked up lazily, since onStop does not null this one but it may not exist before
   * the controls are inflated.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Rewinds the bar and shows 0:00; used when the service reports Stopped.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The seek bar is looked up again on every call. It is enabled only when the service is playing
   * this list; the maximum is the track duration in ms, and a position or duration of -1 shows
   * 0:00. While playing, progressUpdater is scheduled one second later.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistCurrent()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached yet, or the title is empty or
          // the no-track placeholder, so a custom status text is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }
          final int position = audioService.getCurrentPosition();
          String text;
          if (position != -1) {
            seekBar.setProgress(position);
            text = formatTime(position);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          final int duration = audioService.getDuration();
          if (duration != -1) {
            text = formatTime(duration);
          } else {
            text = "0:00";
          }
          setTotalTime(text);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each call. Only user drags seek, and only while this list
        // is current, so programmatic setProgress calls never move playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * statusText mirrors the shown title so it can be saved in the bundle and compared against the
   * placeholder.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Before the menu exists the request is remembered in progressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Exactly one of the two buttons is visible: pause only when playing and this list is the
   * service's list, play otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean current = isPlaying && isPlaylistCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (current) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (current) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Blinking toggles the current-time text while paused.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops only when the time view is known, and leaves the text visible so it is not stuck hidden
   * mid-blink.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * A null URL never counts as new, so it is neither fetched as a stream nor recorded.
   */
  private boolean isNewFailure(final String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path exists.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private String formatTime(int ms) {
    return TimeFormatter.format(ms);
  }

  /**
   * Builds "title (artist, album, year)" from the parts present. Example: title "Song", artist
   * "A", no album, year "1999" gives "Song (A, 1999)"; a shareable URI is appended after a space.
   * With no title the URI alone is used, and the result is wrapped in the listening_to format.
   */
  private String buildTrackLabel(final AudioItem item) {
    String title = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        title = item.title;
        if (hasArtist || hasAlbum || hasYear) {
          StringBuilder sb = new StringBuilder();
          sb.append(title);
          sb.append(" (");
          if (hasArtist) {
            sb.append(artist);
            if (hasAlbum) {
              sb.append(", ");
              sb.append(album);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else {
            if (hasAlbum) {
              sb.append(album);
              if (hasYear) {
                sb.append(", ");
                sb.append(year);
              }
            } else if (hasYear) {
              sb.append(year);
            }
          }
          sb.append(")");
          title = sb.toString();
        }
        if (item.isShareableUri()) {
          final StringBuilder sb = new StringBuilder();
          if (title.length() > 0) {
            sb.append(title);
            sb.append(" ");
          }
          title = sb.toString() + item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        title = item.uri;
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * One Toast is reused, so a new message replaces the one showing instead of queueing behind it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A fresh request code from RequestCodes keeps this PendingIntent distinct from earlier ones.
   */
  private PendingIntent createPlaylistLoadPendingIntent() {
    final Intent loadIntent = Audio70729_PlaylistManager.buildLoadIntent(this, FILE_NAME);
    return PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
  }

  /**
   * The play intent carries the row index, playlist id, manager prefix, an optional title and a
   * nested PendingIntent that starts the manager's load action for FILE_NAME. It is built for the
   * download path in onContextItemSelected.
   */
  private PendingIntent createTrackAutoPlayPendingIntent(int index, String title) {
    final int requestCode = RequestCodes.next();
    final Playlist playlist = this.playlist;
    final Intent intent = new Intent("com.MivaRia.audio.action.PLAY", null, Audio70729.this, AudioService.class);
    intent.putExtra("com.MivaRia.extra.TRACK_INDEX", index);
    intent.putExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
    if (playlist != null) {
      intent.putExtra("com.MivaRia.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.MivaRia.extra.PLAYLIST_MANAGER_PREFIX", Audio70729_PlaylistManager.getPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.MivaRia.extra.TITLE", title);
    }
    intent.putExtra("com.MivaRia.extra.PLAYLIST_LOAD_INTENT", createPlaylistLoadPendingIntent());
    return PendingIntent.getService(this, requestCode, intent, 0);
  }

  /*
   * Classes.
   */

  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio70729 activity;

    @Override
    protected final void onPostExecute(Object result) {
      if (!isCancelled()) {
        boolean updated = (Boolean) result;
        if (updated) {
          if (activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object... args) {
      boolean updated = false;

      // Needs both a playlist and a bound cache service; otherwise nothing changes and false is
      // returned.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
        final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
        if (activity.audioService != null) {
          final boolean isPlaylistCurrent = activity.playlist.isSameList(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item is compared against, so no row
          // counts as the current track.
          final AudioItem current = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int length = activity.playlist.size();

          for (int i = 0; i < length && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String key = item.uri;
              final boolean isSame = item.isSameAs(current);
              if (activity.cacheService.isItemAvailable(key)) {
                final CacheItem cacheItem = activity.cacheService.getItem(key);
                // A pinned item whose file is missing, or any pinned item when the cache is
                // unavailable, loses its flag. A DOWNLOADED item is flagged when its file exists
                // and reset to NONE when it does not.
                if (cacheItem.pinned) {
                  boolean isCached = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                  if (!isCached) {
                    activity.cacheService.setItemFlag(key, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                  if (isCached) {
                    activity.cacheService.setItemFlag(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // Queued downloadable, non-live items are restarted when downloads are allowed;
                // rows marked PLAYING or STREAMING that are not the service's current track are
                // set to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable()) {
                    if (!item.type.isLiveStream()) {
                      activity.cacheService.download(item.uri);
                    }
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylistCurrent || !isSame) {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, left as is otherwise.
              if (isPlaylistCurrent && isSame) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without the service only the file checks run; a pinned item whose file exists is
          // skipped and does not count as an update.
          final int length = activity.playlist.size();
          for (int i = 0; i < length && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String key = item.uri;
              if (activity.cacheService.isItemAvailable(key)) {
                final CacheItem cacheItem = activity.cacheService.getItem(key);
                if (cacheItem.pinned) {
                  boolean isCached = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                  if (!isCached) {
                    activity.cacheService.setItemFlag(key, false);
                  } else {
                    continue;
                  }
                  updated = true;
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                  if (isCached) {
                    activity.cacheService.setItemFlag(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }

      return updated;
    }
  }

  /*
   * Inner classes.
   */

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlaylistCurrent()) {
        return;
      }
      if ("com.MivaRia.broadcast.STATE_CHANGED".equals(action)) {
        final String stateText = intent.getStringExtra("com.MivaRia.extra.STATE");
        intent.getIntExtra("com.MivaRia.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw. Every handled state redraws the
        // rows afterwards.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // Stopped clears the title unless it already shows the no-track placeholder.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused starts blinking the current time; Playing stops it and refreshes the whole bar.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.MivaRia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.MivaRia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
      } else if ("com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          // While the service is stopped a new now-playing text blanks the title, unless the title
          // is already the placeholder.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTitleText(text);
      } else if (!"com.MivaRia.broadcast.TRACK_CHANGED".equals(action)
          && "com.MivaRia.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Adopts the service's list when it has the same identity, so both share one object; when the
   * service has no list or an empty one it gets this one. Then a pending auto-play request runs,
   * track index first.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlaylistCurrent()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameList(serviceList)) {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Icons are refreshed here because the mode getters may fall back to the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service comes from the binder's reference.
      cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;
      // setCurrentFile selects this activity's cache file before the shared file is merged into it.
      cacheService.setCurrentFile(CACHE_FILE);
      cacheService.mergeFile("audio_cache.dat");
      // The task starts after the file merge, so it reconciles against the merged cache.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio70729.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the session together with the binding.
      cacheSession = null;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.MivaRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.MivaRia.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's shared playlist, keep the current shuffle and
   * repeat modes, sync the service and rebuild the adapter. NOT_LOADED falls back to expanding
   * from resources. Of the ERROR statuses, only ERROR_EXPANDING acts, stopping the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local list is replaced, so it compares the service's list with the
        // old list: true when the service has no list or is on this one.
        final boolean replaceServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio70729_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The freshly loaded list is saved back to the file.
          savePlaylist();
          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistCurrent()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean replaceServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist expandedPlaylist = Audio70729_PlaylistManager.getSharedPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // After expansion the manager was asked to save the list itself, so there is no
          // savePlaylist call here.
          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
      } else if (!"com.MivaRia.Audio70729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.MivaRia.Audio70729.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusName = intent.getStringExtra("com.MivaRia.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /*
   * Runnables.
   */

  {
    // An instance initializer, so blinker exists before onCreate. Each run flips the time text
    // between visible and invisible.
    blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  }

  {

    // Reschedules itself every 1000 ms while the service is playing; the loop ends when playback
    // stops, the service is gone or onStop nulls seekBar. A position of -1 is passed to the bar
    // and shows 0:00.
    progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(formatTime(position));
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
  }
}
