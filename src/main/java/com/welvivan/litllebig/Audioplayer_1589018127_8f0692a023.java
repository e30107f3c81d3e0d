/*
 * Subclass of AudioplayerActivity that swaps in its own playlist listener, track-info callback,
 * no-tags runnable and timeout, each built with this activity as its owner. Those helpers write
 * lastError and the info fields directly, and getTrackInfo() hands the fields back in a fixed
 * order of six.
 */
package com.welvivan.litllebig;

/**
 * The audio player screen under its other name: it keeps the playlist error and the track info in
 * fields of its own and lists the item's description where AudioplayerActivity lists its path.
 */
public class Audioplayer_1589018127_8f0692a023 extends AudioplayerActivity {
	String lastError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Set true by the track-info callback and the no-tags runnable just before they show dialog 2,
	 * and returned by isTrackInfoReady().
	 */
	boolean showingTrackInfo;

	@Override
	PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
		return new Audioplayer_1589018127_8f0692a023_PlaylistListener(this, item);
	}

	@Override
	PlaylistCallback createInfoCallback(AudioItem item) {
		return new Audioplayer_1589018127_8f0692a023_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Audioplayer_1589018127_8f0692a023_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createTimeout() {
		return new Audioplayer_1589018127_8f0692a023_TrackInfoTimeout(this);
	}

	@Override
	CharSequence[] getTrackInfo() {
		// The order is title, artist, album, genre, comment, description; a field that no helper
		// has filled yet is null here.
		return new CharSequence[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	@Override
	boolean isTrackInfoReady() {
		return showingTrackInfo;
	}
}
