/*
 * Drives the audio service directly under Robolectric. setUp fakes media durations and collects
 * every local broadcast the service sends. It then binds by hand to get the service instance,
 * gives it a playlist and turns autoplay off. Each test sends start-command actions through send,
 * which idles the main looper so the queued work and its broadcasts land in received before states
 * and last read them. complete moves the looper clock past the current track's end, so completion
 * handling runs. The controller is destroyed after every test.
 */
package com.MivaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound, handed a list, started with actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The only source the media info provider reports as 9000 ms long, so a 9000 duration shows
     * that the remote track was prepared.
     */
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; it is never cleared within a test, so states and last see
     * the whole history.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // The host's media: the remote file lasts 9 s, every other source 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(REMOTE)) ? 9000 : 5000, 0));
        // One filter listens for the five broadcast actions, each under the com.MivaRia.broadcast
        // prefix.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" })
            filter.addAction("com.MivaRia.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same local
        // manager reach received.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create runs on the controller; onBind is then called by hand, and the service
        // instance is read back through the binder's service field.
        controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent("com.MivaRia.audio.action.START"));
        service = (AudioService) binder.service.get();
        list = buildList();
        service.setPlaylist(list);
        // With autoplay off, the state broadcasts a test sees begin with its own play action.
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Ends the service so the next test builds a new one.
        controller.destroy();
    }

    private Playlist buildList() {
        // The key and ownerClassName set here come back later: ownerClassName is the class the
        // foreground notification opens, as the first test checks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "Audio485977/playlist_1";
        builder.ownerClassName = "com.MivaRia.Audio485977";
        return builder.addTracks(app, R.array.Audio485977_track_files, R.array.Audio485977_track_titles,
                R.array.Audio485977_track_descriptions, R.array.Audio485977_track_types).build();
    }

    /**
     * Builds an explicit intent carrying the track index and calls onStartCommand directly. It
     * then idles the main looper so that preparation and broadcasts posted by the service finish
     * before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.MivaRia.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The STATE extras in order; for example, one play gives Preparing, then Playing.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : received)
            if (i.getAction().endsWith("STATE_CHANGED"))
                states.add(i.getStringExtra("com.MivaRia.extra.STATE"));
        return states;
    }

    /**
     * Returns the latest broadcast whose action ends with the suffix, or null; callers dereference
     * it at once, so a missing broadcast fails with a NullPointerException.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received)
            if (i.getAction().endsWith(action))
                found = i;
        return found;
    }

    /**
     * Advances the looper clock by the current track's duration, 5000 ms or 9000 ms for the remote
     * file, so the fake player reaches its end.
     */
    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
    }

    @Test
    public void playPreparesThenPlaysAndShowsTheNotification() {
        // Row 2 is the remote track: the 9000 ms duration, the streaming flag and the "Audio485977
        // Remote" text all come from it.
        send(service.getPlayAction(), 2);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Audio485977 Remote", last("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.MivaRia.extra.NOW_PLAYING_TEXT"));
        assertEquals(9000, service.getDuration());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        // The notification's content intent targets the owner class from buildList and carries
        // fromNotification true.
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.MivaRia.Audio485977", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void stopReleasesTheTrack() {
        send(service.getPlayAction(), 0);
        // Stop ignores the index, so -1 is sent; afterwards the duration reads -1 and the service
        // has left the foreground and stopped itself.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Trace: track 0 completes and moves to 1, and ONE_TRACK replays 1. Under ALL_TRACKS,
        // completing 3 wraps to 0, which means 3 is the last row. Under OFF, completing 3 stops
        // the service.
        send(service.getPlayAction(), 0);
        complete();
        assertEquals(1, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete();
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        complete();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableItemSendsError() {
        // A one-row list whose asset file is missing; the error text is built from its title,
        // Lost.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio485977/playlist_1", "Gone").addTracks(
                new String[] { "missing.wav" }, new String[] { "Lost" }, new String[] { "" },
                new String[] { "asset" }).build());
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play Lost", last("ERROR").getStringExtra("com.MivaRia.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void managersHandTheirListsToTheService() {
        send(service.getPlayAction(), 1);
        Playlist copy = buildList();
        // onPlaylistLoaded is static, so a manager can call it without a service reference; the
        // swap only takes effect once the looper idles. The new list takes over the current index
        // 1 of the list it replaces.
        AudioService.onPlaylistLoaded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
    }
}
