/*
 * Plays soundboard audio as an AudioService subclass that supplies its own action strings and
 * dispatches each incoming intent, by action, to the base class's process methods. Audio focus
 * goes through audioFocusHelper and is tracked in the shared audioFocus field. On API 26+ it uses
 * one cached AudioFocusRequest, and older versions use STREAM_MUSIC. onCreate registers a receiver
 * for the audio-becoming-noisy broadcast, and onDestroy unregisters it. That receiver feeds a
 * pause intent back through onStartCommand. A play request that arrives while already playing
 * rewinds to the start first.
 */
package com.welvivan.litllebig;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest focusRequest = null;

	private BroadcastReceiver noisyReceiver= new BroadcastReceiver() {
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent is passed straight to this instance's onStartCommand rather than sent
				// through the system, so its pause action selects the pause branch synchronously.
				Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
				i.putExtra("com.welvivan.litllebig.extra.IGNORE_PAUSE_IF_STOPPED", true);
				SoundboardService.this.onStartCommand(i, 0, 0);
			}
		}
	};

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getRequestCode() {
		return 2;
	}

	/**
	 * onStartCommand compares each incoming action against these strings, and the noisy receiver
	 * reuses the pause action.
	 */
	@Override
	public final String getPlayAction() {
		return "com.welvivan.litllebig.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.welvivan.litllebig.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.welvivan.litllebig.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.welvivan.litllebig.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.welvivan.litllebig.soundboard.action.REWIND";
	}

	@Override
	final void processPlayRequest(Intent intent) {
		// a repeated play request while playing restarts the sound from the beginning
		if (playbackState == AudioService.PlaybackState.Playing) {
			// The rewind happens only when a player control exists and supports seeking; otherwise
			// the base play handling runs unchanged.
			if ((playerControl != null) && (playerControl.supports(PlayerControl.ControlFlag.SEEK_TO))) {
				playerControl.seekTo(0);
			}
		}
		super.processPlayRequest(intent);
	}

	@SuppressLint("NewApi")
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// The request is built once and cached, so abandonAudioFocus passes the same object that
		// was used to request focus; focus changes go to audioFocusHelper.
		if (focusRequest == null) {
			focusRequest= new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper).build();
		}
		
		return focusRequest;
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);

		// With a track titled "Bell", the text becomes "Bell (" + the playing string + ")".
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		updateNotification();
	}

	@Override
	protected final void onPlaybackStopped() {
	}


	@Override
    final void requestAudioFocus() {
    	// No request is made when focus is already held or there is no helper. The state becomes
    	// Focused only if the request succeeds.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		if ((audioFocus != AudioService.FocusState.Focused) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(getAudioFocusRequest()))
    			audioFocus= AudioService.FocusState.Focused;
    		
		} else {
			if ((audioFocus != AudioService.FocusState.Focused) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioService.FocusState.Focused;
		}
    	}
    }

	@Override
	protected final void onPlaybackCompleted() {
	}

	@SuppressLint("NewApi")
	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The state drops to NoFocus only when abandoning succeeds; if it fails, audioFocus
			// stays Focused.
			if ((audioFocus == AudioService.FocusState.Focused) && (audioFocusHelper != null) && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
				audioFocus= AudioService.FocusState.NoFocus;
				
				return;
			}
		} else { 
			if ((audioFocus == AudioService.FocusState.Focused) && (audioFocusHelper != null) && audioFocusHelper.abandonFocus()) {
				audioFocus = AudioService.FocusState.NoFocus;

				return;
			}
		}
	}

	@Override
	protected final void onMetadataChanged(String title, long duration) {
	}

	@Override
	protected final void onStatusChanged(String status) {
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// A null intent and an unrecognised action both do nothing. START_NOT_STICKY tells the
		// system not to recreate the service after it is killed.
		if (i != null) {
			String action = i.getAction();
			if (getPlayAction().equals(action)) {
				processPlayRequest(i);
			} else if (getPauseAction().equals(action)) {
				processPauseRequest(true);
			} else if (getSkipAction().equals(action)) {
				processSkipRequest();
			} else if (getStopAction().equals(action)) {
				processStopRequest();
			} else if (getRewindAction().equals(action)) {
				processRewindRequest();
			} else if ("com.welvivan.litllebig.soundboard.action.URL".equals(action)) {
				processUrlRequest(i);
			} else if ("com.welvivan.litllebig.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				processPauseIfPlayingRequest();
			} else if ("com.welvivan.litllebig.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				processPlayIfPausedRequest(i);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		try
		{
			// The receiver is registered on the application context, so onDestroy unregisters it
			// from the same context. A failure is ignored so that creation still completes.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example if registration failed; that exception is ignored here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}

	}

	@Override
	public IBinder onBind(Intent i) {
		// Each bind returns a new ServiceBinder that holds this service instance.
		return new ServiceBinder<AudioService>(this);
	}
}
