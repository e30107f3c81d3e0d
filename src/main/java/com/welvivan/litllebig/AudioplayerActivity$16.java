package com.welvivan.litllebig;

final class AudioplayerActivity$16 implements PlaylistLoader.PlaylistListener {
            final AudioplayerActivity this$0;
            final AudioItem val$item;

            AudioplayerActivity$16(AudioplayerActivity player, AudioItem clickedAudio) {
                this$0 = player;
                val$item = clickedAudio;
            }

            @Override
            public final void onItemAdded(PlaylistItem added) {
                // Called once per added entry, together with the item that was clicked.
                AudioplayerActivity.access$3300(this$0, val$item, added);
            }

            @Override
            public final void onError(String error, int exceptionKind) {
                // Only kinds -3 and -1 record the message. Other kinds are ignored.
                if (exceptionKind == -3 || exceptionKind == -1) {
                    this$0.errorMessage = error;
                }
            }
        }
