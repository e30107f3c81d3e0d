package com.welvivan.litllebig;

final class AudioplayerActivity$18 implements Runnable {
            final AudioplayerActivity this$0;
            final AudioItem val$item;

            AudioplayerActivity$18(AudioplayerActivity player, AudioItem clickedAudio) {
                this$0 = player;
                val$item = clickedAudio;
            }

            @Override
            public final void run() {
                // Same fields as the no-info case in AudioplayerActivity$17. Here, though,
                // access$5500 runs before trackInfoReady is set.
                this$0.removeDialog(3);
                AudioplayerActivity.access$5300(this$0);
                AudioplayerActivity.access$5500(this$0);
                // Only title and path come from the clicked item. The rest stay empty.
                this$0.trackTitle = val$item.title;
                this$0.trackArtist = "";
                this$0.trackAlbum = "";
                this$0.trackGenre = "";
                this$0.trackComment = "";
                this$0.trackPath = val$item.path;
                AudioplayerActivity.access$5100(this$0);
                this$0.trackInfoReady = true;
                this$0.showDialog(2);
            }
        }
