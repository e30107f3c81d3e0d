/*
 * Wraps AudioManager focus calls for one AudioService. There is an AudioFocusRequest pair for
 * newer APIs and a stream-type pair that registers this helper as the focus listener. Focus
 * changes write the service's audioFocus field, and losses pause it through processPauseRequest.
 */
package com.welvivan.litllebig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService; losing focus pauses it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	@SuppressLint("NewApi")
	boolean requestFocus(AudioFocusRequest request) {
		// True only for AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed request both give false.
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean requestFocus(int streamType) {
		// Registers this helper as the listener, so onAudioFocusChange below receives the changes
		// for this request.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressLint("NewApi")
	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean abandonFocus() {
		// Unregisters this helper, which must be the same listener passed to requestFocus.
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Regaining focus only records Focused; it does not resume playback. Positive values other
		// than AUDIOFOCUS_GAIN change nothing.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.audioFocus = AudioService.FocusState.Focused;
		} else if (focusChange < 0) {
			// every kind of loss: the focus is gone already, so the pause does not abandon it
			service.audioFocus = AudioService.FocusState.NoFocus;
			service.processPauseRequest(false);
		}
	}
}
