/*
 * Handles a file whose tags are all empty, on the main thread, by closing the progress dialog,
 * cancelling the time-out and showing dialog 2 with only the title and path.
 */
package com.welvivan.litllebig;

final class AudioplayerNoTagsRunnable implements Runnable {
            final AudioplayerActivity owner;
            final AudioItem item;

            AudioplayerNoTagsRunnable(AudioplayerActivity player, AudioItem clickedAudio) {
                owner = player;
                item = clickedAudio;
            }

            @Override
            public final void run() {
                // Same fields as the no-info case in AudioplayerTrackInfoCallback. Here, though,
                // refreshOptionsMenu runs before trackInfoReady is set.
                owner.removeDialog(3);
                // Without this, the pending time-out would still close the dialog and show its
                // toast later.
                AudioplayerActivity.cancelTrackInfoTimeout(owner);
                AudioplayerActivity.refreshOptionsMenu(owner);
                // Only title and path come from the clicked item. The rest stay empty.
                owner.trackTitle = item.title;
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
                owner.trackComment = "";
                owner.trackPath = item.path;
                // Runs after the fields are set, so that showDialog rebuilds dialog 2 from them.
                AudioplayerActivity.dropTrackInfoDialog(owner);
                owner.trackInfoReady = true;
                // Shows the freshly built dialog with the empty tag fields.
                owner.showDialog(2);
            }
        }
