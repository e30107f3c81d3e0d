package com.welvivan.litllebig;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
                final AudioplayerActivity this$0;

                AudioplayerActivity$19(AudioplayerActivity player) {
                    this$0 = player;
                }

                @Override
                public final void run() {
                    this$0.removeDialog(3);
                    // Duration 1 equals Toast.LENGTH_LONG.
                    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
                }
            }
