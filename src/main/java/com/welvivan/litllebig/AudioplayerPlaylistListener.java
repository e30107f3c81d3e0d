/*
 * Links PlaylistLoader to the activity for one tapped playlist. Each loaded entry is inserted
 * below the tapped item, and chosen errors are kept in the activity.
 */
package com.welvivan.litllebig;

final class AudioplayerPlaylistListener implements PlaylistLoader.PlaylistListener {
            final AudioplayerActivity owner;
            final AudioItem item;

            AudioplayerPlaylistListener(AudioplayerActivity player, AudioItem clickedAudio) {
                owner = player;
                item = clickedAudio;
            }

            @Override
            public final void onItemAdded(PlaylistItem added) {
                // Called once per added entry, together with the item that was clicked.
                AudioplayerActivity.insertPlaylistItem(owner, item, added);
            }

            @Override
            public final void onError(String error, int exceptionKind) {
                // Only kinds -3 and -1 record the message. Other kinds are ignored.
                if (exceptionKind == -3 || exceptionKind == -1) {
                    // Overwrites any message recorded earlier.
                    owner.errorMessage = error;
                }
            }
        }
