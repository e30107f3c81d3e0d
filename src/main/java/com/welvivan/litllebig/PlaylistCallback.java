/*
 * Receives the artist, album and genre tags read from one track.
 */
package com.welvivan.litllebig;

/**
 * Gets the tags read from a track.
 */
public interface PlaylistCallback {
	void onInfoReceived(PlaylistInfo info);
}
