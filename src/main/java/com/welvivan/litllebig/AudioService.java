/*
 * Holds the shared playback logic of the service subclasses. The static playlist and trackIndex
 * pick the track to play, play builds a fresh MediaPlayer that is prepared asynchronously, and
 * setPlaybackState drives the player and reports every change to the subclass hooks. The process
 * methods map requests to transitions: play, pause, skip, rewind, stop and URL. A finished track
 * or a failed data source ends in processStopRequest, which releases everything and stops the
 * service.
 */
package com.welvivan.litllebig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Base of the playback services: plays one track at a time through a MediaPlayer, in the
 * foreground while it plays. Subclasses name the actions and handle audio focus.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	/**
	 * Preparing lasts from play until the prepared callback moves the state on.
	 */
	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	/**
	 * Playlist that PLAY and SKIP go through, handed over by the playlist managers, and the index
	 * of its current track.
	 */
	static volatile Playlist playlist;
	/**
	 * Both handlers below replace the playlist and reset trackIndex to 0, so the next play request
	 * starts from the first track.
	 */
	static volatile int trackIndex;

	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState audioFocus = FocusState.NoFocus;
	PlayerControl playerControl;
	AudioFocusHelper audioFocusHelper;
	/**
	 * Null whenever nothing is loaded; releasePlayer clears it together with playerControl.
	 */
	private MediaPlayer player;
	private String trackTitle = "";
	private String notificationText = "";

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
		trackIndex = 0;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
		trackIndex = 0;
	}

	abstract int getNotificationId();

	abstract int getRequestCode();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract AudioFocusRequest getAudioFocusRequest();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	protected abstract void onPlaybackStarted();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackCompleted();

	protected abstract void onMetadataChanged(String title, long duration);

	protected abstract void onStatusChanged(String status);

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		// Notification channels exist only from API 26, and updateNotification posts on this
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// Frees the MediaPlayer before the service goes away.
		releasePlayer();
		super.onDestroy();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/**
	 * Playing starts the player and Paused pauses it; each change goes to the hooks.
	 */
	void setPlaybackState(PlaybackState state) {
		// Playing and Paused call the player, so they require a player to be set. Preparing and
		// Stopped only record and report.
		playbackState = state;
		if (state == PlaybackState.Playing) {
			player.start();
			onMetadataChanged(trackTitle, player.getDuration());
			onPlaybackStarted();
		} else if (state == PlaybackState.Paused) {
			player.pause();
			onPlaybackPaused();
		} else if (state == PlaybackState.Stopped) {
			onPlaybackStopped();
		}
		// Subclasses receive the enum name, for example "Paused".
		onStatusChanged(state.name());
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	String getTrackTitle() {
		return trackTitle;
	}

	/**
	 * Shows the notification text and keeps the service in the foreground; tapping it opens the app.
	 */
	void updateNotification() {
		Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
		// The subclass's request code keeps the pending intents of different services apart.
		PendingIntent content = PendingIntent.getActivity(this, getRequestCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		startForeground(getNotificationId(), new NotificationCompat.Builder(this, "audio_playback")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setContentIntent(content)
				.setOngoing(true)
				.build());
	}

	/**
	 * Resumes a paused track; with nothing playing, plays the current track of the playlist.
	 */
	void processPlayRequest(Intent intent) {
		// Paused resumes. Stopped plays the track at trackIndex when it is in range, so with 3
		// tracks and trackIndex 3 nothing happens. Preparing and Playing ignore the request.
		if (playbackState == PlaybackState.Paused) {
			requestAudioFocus();
			setPlaybackState(PlaybackState.Playing);
		} else if (playbackState == PlaybackState.Stopped && playlist != null && trackIndex < playlist.tracks.size()) {
			playTrack();
		}
	}

	/**
	 * A pause on request also gives up audio focus; one for a lost focus does not need to.
	 */
	void processPauseRequest(boolean abandonFocus) {
		if (playbackState == PlaybackState.Playing) {
			setPlaybackState(PlaybackState.Paused);
		}
		// Focus is given up even when nothing was playing.
		if (abandonFocus) {
			abandonAudioFocus();
		}
	}

	void processPauseIfPlayingRequest() {
		if (playbackState == PlaybackState.Playing) {
			// Unlike a direct pause request, this gives up focus only when something was actually
			// playing.
			processPauseRequest(true);
		}
	}

	void processPlayIfPausedRequest(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			processPlayRequest(intent);
		}
	}

	/**
	 * Plays the next track of the playlist; past its last track nothing changes.
	 */
	void processSkipRequest() {
		// Works in any state. With 3 tracks, trackIndex 1 moves to 2 and plays it, while
		// trackIndex 2 stays put.
		if (playlist != null && trackIndex + 1 < playlist.tracks.size()) {
			trackIndex++;
			playTrack();
		}
	}

	void processRewindRequest() {
		if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
				&& playerControl.supports(PlayerControl.ControlFlag.SEEK_TO)) {
			// Seeking is done only through PlayerControl and only when it reports SEEK_TO support.
			playerControl.seekTo(0);
		}
	}

	void processStopRequest() {
		// The player is released and focus given up before the Stopped hooks run; the service then
		// leaves the foreground and stops itself.
		releasePlayer();
		abandonAudioFocus();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Plays the intent's data Uri.
	 */
	void processUrlRequest(Intent intent) {
		Uri uri = intent.getData();
		// The track title is the Uri's last path segment, and getData must not be null.
		play(uri, uri.getLastPathSegment());
	}

	/**
	 * A track's path is a file name in the app's files folder.
	 */
	private void playTrack() {
		PlaylistItem track = playlist.tracks.get(trackIndex);
		// The track's path is taken relative to the app's files folder.
		play(Uri.fromFile(new File(getFilesDir(), track.path)), track.title);
	}

	/**
	 * Prepares a new player for the uri; onPrepared starts it.
	 */
	private void play(Uri uri, String title) {
		// Only one player exists at a time, and focus is requested before the new one is prepared.
		releasePlayer();
		requestAudioFocus();
		trackTitle = title;
		player = new MediaPlayer();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(getAudioAttributes());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished track stops the whole service; the next track is not started here.
				onPlaybackCompleted();
				processStopRequest();
			}
		});
		try {
			player.setDataSource(this, uri);
		} catch (IOException e) {
			// An unreadable Uri stops the service right away, and nothing is prepared.
			processStopRequest();
			return;
		}
		playerControl = new PlayerControl(player);
		// The state becomes Preparing before prepareAsync, so a play request in the meantime is
		// ignored.
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			playerControl = null;
		}
	}
}
