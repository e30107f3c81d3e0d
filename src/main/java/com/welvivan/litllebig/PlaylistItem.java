/*
 * One playlist entry as four final strings fixed at construction; PlaylistLoader fills path and
 * title from the track file, description with "" and type with "sound".
 */
package com.welvivan.litllebig;

/**
 * One track of a playlist.
 */
public class PlaylistItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public PlaylistItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
