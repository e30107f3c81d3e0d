/*
 * Handles tags that were read, on the main thread. It ends the wait, copies the info and the
 * tapped item's title and path into the activity, marks the info ready and shows dialog 2.
 */
package com.welvivan.litllebig;

final class AudioplayerTrackInfoCallback implements PlaylistCallback {
        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerTrackInfoCallback(AudioplayerActivity player, AudioItem clickedAudio) {
            owner = player;
            item = clickedAudio;
        }

        @Override
        public final void onInfoReceived(PlaylistInfo downloaded) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            owner.removeDialog(3);
            // Stops the pending time-out, so no toast follows the result.
            AudioplayerActivity.cancelTrackInfoTimeout(owner);
            // The title always comes from the grid item, not from the file's tags.
            owner.trackTitle = item.title;
            // Without downloaded info, artist, album and genre become empty strings, never null.
            if (downloaded != null) {
                owner.trackArtist = downloaded.artist;
                owner.trackAlbum = downloaded.album;
                owner.trackGenre = downloaded.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // Always empty, because no comment tag is read.
            owner.trackComment = "";
            owner.trackPath = item.path;
            // Runs after the fields are filled, so that dialog 2 is rebuilt from them.
            AudioplayerActivity.dropTrackInfoDialog(owner);
            // Set before refreshOptionsMenu and showDialog(2), so both see the info as ready.
            owner.trackInfoReady = true;
            AudioplayerActivity.refreshOptionsMenu(owner);
            owner.showDialog(2);
        }
    }
