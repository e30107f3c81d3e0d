package com.welvivan.litllebig;

final class AudioplayerActivity$17 implements PlaylistCallback {
        final AudioplayerActivity this$0;
        final AudioItem val$item;

        AudioplayerActivity$17(AudioplayerActivity player, AudioItem clickedAudio) {
            this$0 = player;
            val$item = clickedAudio;
        }

        @Override
        public final void onInfoReceived(PlaylistInfo downloaded) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            this$0.removeDialog(3);
            AudioplayerActivity.access$5300(this$0);
            this$0.trackTitle = val$item.title;
            // Without downloaded info, artist, album and genre become empty strings, never null.
            if (downloaded != null) {
                this$0.trackArtist = downloaded.artist;
                this$0.trackAlbum = downloaded.album;
                this$0.trackGenre = downloaded.genre;
            } else {
                this$0.trackArtist = "";
                this$0.trackAlbum = "";
                this$0.trackGenre = "";
            }
            this$0.trackComment = "";
            this$0.trackPath = val$item.path;
            AudioplayerActivity.access$5100(this$0);
            // Set before access$5500 and showDialog(2), so both see the info as ready.
            this$0.trackInfoReady = true;
            AudioplayerActivity.access$5500(this$0);
            this$0.showDialog(2);
        }
    }
