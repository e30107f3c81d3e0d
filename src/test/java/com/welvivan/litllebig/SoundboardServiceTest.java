/*
 * Robolectric tests that drive SoundboardService only through onStartCommand intents, binding and
 * audio callbacks, then check its playback state, the shadowed MediaPlayer, the foreground
 * notification and audio focus. Before each test, setUp passes null to the static
 * AudioService.onPlaylistLoaded, captures every MediaPlayer the service creates, and builds a
 * fresh service. Each test registers fake media with sound, sends actions with start or playUrl,
 * and advances the main looper so work the service posts has run before the asserts.
 */
package com.welvivan.litllebig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Prefix for the action strings; tests append PLAY, PAUSE, SKIP and so on.
	 */
	private static final String ACTION = "com.welvivan.litllebig.soundboard.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	private SoundboardService service;
	private ShadowAudioManager audioManager;
	/**
	 * The most recently created MediaPlayer, set by the create listener in setUp, so it tracks
	 * whichever player the service made last.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		// AudioService playlist handling is static, so it is called with null before each test.
		AudioService.onPlaylistLoaded(null);
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		service = Robolectric.buildService(SoundboardService.class).create().get();
	}

	/**
	 * Advances the paused main looper clock by millis and runs what falls due; idle(0) runs only
	 * tasks already queued.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * ShadowMediaPlayer only accepts data sources registered here. A duration of -1 models a
	 * stream with no duration, which the seek tests rely on.
	 */
	private Uri sound(String name, int duration) {
		Uri uri = Uri.fromFile(new File(app.getFilesDir(), name));
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		// keeps a stream without a duration (-1) playing
		info.scheduleEventAtOffset(60_000, (mediaPlayer, shadow) -> { });
		// The key must be built from the same uri the service will pass to setDataSource, or the
		// shadow will not find the info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
		return uri;
	}

	/**
	 * Every handled action must answer START_NOT_STICKY.
	 */
	private void start(String action) {
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + action), 0, 1));
		idle(0);
	}

	private void playUrl(int duration) {
		// Carries the sound's uri as intent data, and unlike start does not check the return
		// value.
		service.onStartCommand(new Intent(ACTION + "URL", sound("bell.ogg", duration)), 0, 1);
		idle(0);
	}

	@Test
	public void urlPlaysInTheForegroundWithFocus() {
		playUrl(10_000);
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertTrue(shadowOf(player).isReallyPlaying());
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("bell.ogg (playing)", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertSame(service.focusRequest, audioManager.getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, service.focusRequest.getFocusGain());
		assertEquals(AudioService.FocusState.Focused, service.audioFocus);
	}

	@Test
	public void pauseAndResume() {
		playUrl(10_000);
		start("PAUSE");
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertFalse(shadowOf(player).isReallyPlaying());
		start("PLAY");
		assertTrue(shadowOf(player).isReallyPlaying());
		start("PAUSE_IF_PLAYING");
		assertFalse(shadowOf(player).isReallyPlaying());
		start("PLAY_IF_PAUSED");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertTrue(shadowOf(player).isReallyPlaying());
	}

	@Test
	public void playAgainAndRewindStartOver() {
		playUrl(10_000);
		idle(500);
		start("PLAY");
		// After 500 ms of playback, a second PLAY seeks back to 0 instead of continuing.
		assertEquals(0, player.getCurrentPosition());
		idle(500);
		start("REWIND");
		assertEquals(0, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}

	@Test
	public void playAgainWithoutSeekSupportGoesOn() {
		// With duration -1 there is no seek, so the second PLAY leaves the position at the 500 ms
		// reached while idling.
		playUrl(-1);
		idle(500);
		start("PLAY");
		assertEquals(500, player.getCurrentPosition());
	}

	@Test
	public void stopReleasesEverything() {
		playUrl(10_000);
		// Kept so the released player can still be checked after STOP.
		MediaPlayer played = player;
		start("STOP");
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertSame(service.focusRequest, audioManager.getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.FocusState.NoFocus, service.audioFocus);
	}

	@Test
	public void playAndSkipThroughThePlaylist() {
		Playlist playlist = new Playlist("p", "n");
		playlist.tracks.add(new PlaylistItem("bell.ogg", "Bell", "", "sound"));
		playlist.tracks.add(new PlaylistItem("drum.ogg", "Drum", "", "sound"));
		// Both sounds must be registered even though only drum's uri is compared.
		sound("bell.ogg", 10_000);
		Uri drum = sound("drum.ogg", 10_000);
		AudioService.onPlaylistExpanded(playlist);
		start("PLAY");
		assertEquals("Bell", service.getTrackTitle());
		assertTrue(player.isPlaying());
		start("SKIP");
		assertEquals("Drum", service.getTrackTitle());
		assertEquals(drum, shadowOf(player).getSourceUri());
		assertTrue(player.isPlaying());
	}

	@Test
	public void focusRefusedOrLost() {
		// The next focus request fails, yet the URL is still played.
		audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		playUrl(10_000);
		assertEquals(AudioService.FocusState.NoFocus, service.audioFocus);
		start("PAUSE");
		audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		start("PLAY");
		assertEquals(AudioService.FocusState.Focused, service.audioFocus);
		// Called directly to stand for the system taking focus away; the service reacts by pausing
		// and dropping focus.
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(AudioService.FocusState.NoFocus, service.audioFocus);
	}

	@Test
	public void unpluggedHeadphonesPause() {
		playUrl(10_000);
		// Idling afterwards lets the registered receiver run on the main looper.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void bindingHandsBackTheService() {
		// onBind returns a ServiceBinder whose getService hands back this very instance.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
	}

	@Test
	public void nullOrUnknownIntentsAreIgnored() {
		playUrl(10_000);
		// A null intent and an unknown action must both be ignored, leaving playback running.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
		start("SHUFFLE");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
	}
}
