package com.welvivan.litllebig;

import android.app.Service;

/**
 * Base of the playback services.
 */
public abstract class AudioService extends Service {
    /**
     * Playlist that PLAY and SKIP go through, handed over by the playlist managers.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
