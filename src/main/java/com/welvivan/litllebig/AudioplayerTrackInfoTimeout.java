/*
 * Ends a track-info wait that took too long or failed by closing the progress dialog and showing a
 * toast.
 */
package com.welvivan.litllebig;

import android.widget.Toast;

final class AudioplayerTrackInfoTimeout implements Runnable {
                final AudioplayerActivity owner;

                AudioplayerTrackInfoTimeout(AudioplayerActivity player) {
                    owner = player;
                }

                @Override
                public final void run() {
                    // Leaves trackInfoReady and the track fields as they were, so info shown
                    // earlier stays available.
                    owner.removeDialog(3);
                    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
