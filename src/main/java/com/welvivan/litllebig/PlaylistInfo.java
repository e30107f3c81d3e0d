/*
 * Holds one track's artist, album and genre tags as final fields, each set once by the
 * constructor.
 */
package com.welvivan.litllebig;

/**
 * Tags read from a track.
 */
public class PlaylistInfo {
	public final String artist;
	public final String album;
	public final String genre;

	public PlaylistInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
