/*
 * Runs one MediaPlayer at a time for the current item of a shared Playlist. Commands arrive as
 * start intents or through the binder. start builds a player and prepares it asynchronously,
 * onPrepared starts it if the state is still Preparing, and onCompletion advances the list and
 * starts the next item or stops. Every state change goes through setState, which mirrors the state
 * into the list, broadcasts it and moves the notification in or out of the foreground. Playlist
 * managers call the static hooks from other threads; these post to the main thread before the held
 * list is swapped.
 */
package com.MivaRia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a {@link Playlist} with MediaPlayer: an asset item from the list's folder, a
 * remote file or a live stream from its URL. The screens bind it to share its list and state, and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every change is sent as a local
 * broadcast, and a foreground notification that reopens the owning screen is shown while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in STATE_CHANGED and saved, and read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.MivaRia.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.MivaRia.audio.action.PAUSE";
    static final String ACTION_STOP = "com.MivaRia.audio.action.STOP";
    static final String ACTION_NEXT = "com.MivaRia.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.MivaRia.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.MivaRia.extra.TRACK_INDEX";
    static final String BROADCAST_STATE_CHANGED = "com.MivaRia.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.MivaRia.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.MivaRia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.MivaRia.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.MivaRia.broadcast.ERROR";
    static final String EXTRA_STATE = "com.MivaRia.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.MivaRia.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.MivaRia.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.MivaRia.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.MivaRia.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One fixed id, so startForeground and the paused notify both update the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The created instance, read by the static hooks on the managers' worker threads. */
    private static volatile AudioService instance;

    /** Offset (ms) the next prepared track starts from; used once. */
    public int startPosition;

    /**
     * When set, a list handed over by setPlaylist while the service is stopped starts playing
     * right away.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared of the current player until releasePlayer; hasTrack and resume
     * depend on it.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Kept for when no list is held; while a list is held, getRepeatMode returns the list's mode
     * instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one, so only a reference to this
        // instance is cleared.
        if (instance == this)
            instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** Any action binds, the START bind as well as the PLAY intent; binding alone plays nothing. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service; no action, or an unknown
        // one, only leaves the service running.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(true);
        else if (ACTION_PREVIOUS.equals(action))
            skip(false);
        // A killed service is not recreated, so playback never resumes by itself.
        return START_NOT_STICKY;
    }

    /**
     * A manager loaded a fresh copy of a list. Callable from any thread and without an instance:
     * a running service holding a list with the same id adopts the copy on the main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        post(loaded);
    }

    /** A manager expanded a list into a new one with its id: taken over as a loaded copy is. */
    public static void onPlaylistExpanded(Playlist expanded) {
        post(expanded);
    }

    private static void post(final Playlist list) {
        // The early check avoids posting when no service exists; it is repeated on the main thread
        // because the service may be destroyed in between.
        if (list == null || instance == null)
            return;
        // Runs takeOver on the main thread, where the service's lifecycle and command callbacks
        // also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.takeOver(list);
            }
        });
    }

    private void takeOver(Playlist list) {
        Playlist own = playlist;
        // Ignored when nothing is held, when the held object itself comes back, or when isSameList
        // says the copy belongs to another list.
        if (own == null || own == list || !own.isSameList(list))
            return;
        // The copy keeps the cursor on the item being played and the held list's modes.
        list.repeatMode = own.repeatMode;
        list.shuffleMode = own.shuffleMode;
        // The copy is shuffled before the cursor is set, so the index below is looked up in its
        // final order.
        if (list.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            list.shuffle();
        // The played item is found by uri through indexOf, so the cursor follows it even if its
        // row moved; with nothing playing, the held list's index is reused. An index the copy
        // rejects leaves the copy's own cursor in place.
        int index = (currentItem != null ? list.indexOf(currentItem) : own.getCurrentIndex());
        if (list.isValidIndex(index))
            list.setCurrentIndex(index);
        list.playbackState = state;
        playlist = list;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the list; playback goes on. With auto-play, a list handed over while stopped plays. */
    public void setPlaylist(Playlist list) {
        // Only a different, non-null list counts: passing the held list again never triggers
        // auto-play, and null keeps the current player going without a list.
        boolean handedOver = (list != null && list != playlist);
        playlist = list;
        if (autoPlay && handedOver && state == PlaybackState.Stopped)
            play(list.getCurrentIndex());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item comes from the network, not from the app's assets. */
    public boolean isStreaming() {
        // True for every type but ASSET, so REMOTE, STREAM and PLAYLIST items all count.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return player != null && prepared;
    }

    public int getDuration() {
        // -1 means there is no prepared track, for both duration and position.
        return (hasTrack() ? player.getDuration() : -1);
    }

    public int getCurrentPosition() {
        return (hasTrack() ? player.getCurrentPosition() : -1);
    }

    /** Seeks the prepared track, or makes a track still preparing start there. */
    public void seekTo(int ms) {
        // While preparing, the offset is saved and applied by onPrepared; with no player at all
        // the call is ignored.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        }
        else if (player != null)
            startPosition = ms;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : repeatMode);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so the mode is still reported when no list is held.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * These getters hand out the start actions, so callers can build intents without the
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays row index of the list (-1: its current row, or 0); resumes the item paused on. */
    private void play(int index) {
        Playlist list = playlist;
        // Without a list, only a paused item can continue.
        if (list == null) {
            resume();
            return;
        }
        // Example: play(-1) with the cursor on row 3 plays row 3; if the cursor is invalid, row 0
        // plays.
        if (!list.isValidIndex(index))
            index = (list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0);
        AudioItem item = list.getItem(index);
        // If the list returns no item, the state and the player stay as they were.
        if (item == null)
            return;
        list.setCurrentIndex(index);
        // Choosing the item already loaded does not restart it: resume continues it from Paused
        // and leaves Playing or Preparing alone.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem))
            resume();
        else
            start(item);
    }

    /** Moves through the list by its modes (a user's move), then plays; stops past the last track. */
    private void skip(boolean forward) {
        Playlist list = playlist;
        if (list == null)
            return;
        if (forward)
            list.next(Playlist.AdvanceReason.MANUAL);
        else
            list.previous();
        AudioItem item = list.getCurrentItem();
        if (item != null)
            start(item);
        else
            stop();
    }

    private void start(AudioItem item) {
        // The old player is released first; its late callbacks are then dropped by the mp !=
        // player checks.
        releasePlayer();
        // Compared before currentItem is replaced, so TRACK_CHANGED goes out only for a new uri,
        // not when the same track restarts.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        // An item without a title shows its uri.
        nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Preparing is set before prepareAsync, so onPrepared starts playback unless a pause comes
        // first.
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(text);
        if (changed)
            send(new Intent(BROADCAST_TRACK_CHANGED));
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are resolved against the list's folder; start is only reached while a
                // list is held.
                AssetFileDescriptor afd = getAssets().openFd(
                        Playlist.assetPath(playlist.folder, item.uri));
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps what it needs once setDataSource returns, so the descriptor
                    // is closed either way.
                    afd.close();
                }
            }
            else
                mp.setDataSource(item.uri);
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void pause() {
        // Only a playing player is paused and has its position broadcast; a track still preparing
        // is just marked Paused, so onPrepared will not start it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            send(intent);
        }
        else if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    private void resume() {
        // Only Paused resumes; a track paused before it finished preparing goes back to Preparing
        // and starts in onPrepared.
        if (state != PlaybackState.Paused)
            return;
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            setState(PlaybackState.Preparing);
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes the next play start the item afresh instead of resuming it.
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(text);
        // stopSelf ends the started state; a bound service stays alive until its clients unbind.
        stopSelf();
    }

    private void fail() {
        // The title is saved first because stop clears nowPlayingText.
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player)
            return;
        prepared = true;
        // Example: seekTo(30000) during preparation makes the track begin at 30 s; the offset is
        // then cleared, so the next track starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        // Paused here means a pause came during preparation; the track stays ready and resume
        // starts it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The list moves on by its modes: ONE_TRACK plays the track again, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        Playlist list = playlist;
        if (list != null)
            list.next(Playlist.AdvanceReason.COMPLETED);
        AudioItem item = (list != null ? list.getCurrentItem() : null);
        if (item != null)
            start(item);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so hasTrack is false after every release.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is sent as its enum ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal());
        send(intent);
        // Stopped drops the notification. Paused leaves the foreground but posts the notification
        // again with the pause icon and not ongoing, so the user can dismiss it. Preparing and
        // Playing keep the service in the foreground.
        if (newState == PlaybackState.Stopped)
            stopForeground(true);
        else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }
        else
            startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void send(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent must
        // appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the now-playing text; a tap reopens the list's owning screen with fromNotification. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does nothing, so this can run on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ?
                        android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        String owner = (playlist != null ? playlist.ownerClassName : null);
        // Without an owner class, the notification has no tap action.
        if (owner != null && !owner.isEmpty()) {
            Intent open = new Intent().setClassName(this, owner)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; FLAG_IMMUTABLE is only available from Android M.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
