/*
 * Thin wrapper over a MediaPlayer that answers which controls apply to the current track and
 * forwards seeks.
 */
package com.welvivan.litllebig;

import android.media.MediaPlayer;

/**
 * What the player of the current track can do.
 */
class PlayerControl {
	enum ControlFlag { SEEK_TO }

	private final MediaPlayer player;

	PlayerControl(MediaPlayer player) {
		this.player = player;
	}

	/**
	 * Seeking needs a known duration, which a live stream does not have.
	 */
	boolean supports(ControlFlag flag) {
		return flag == ControlFlag.SEEK_TO && player.getDuration() > 0;
	}

	void seekTo(int millis) {
		// Milliseconds from the start; supports(SEEK_TO) is not checked here, so callers must
		// check it first.
		player.seekTo(millis);
	}
}
