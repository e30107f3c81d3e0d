/*
 * Passes its arguments to PlaylistItem's constructor with title and path swapped into that order.
 */
package com.welvivan.litllebig;

/**
 * An item of the soundboard's grid: a sound or a playlist file.
 */
public class AudioItem extends PlaylistItem {
	public AudioItem(String title, String path, String description, String type) {
		super(path, title, description, type);
	}
}
