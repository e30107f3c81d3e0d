/*
 * Callback that turns received playlist info into the owner's track-info fields, then marks the
 * info ready, refreshes the menu and opens dialog 2.
 */
package com.welvivan.litllebig;

/**
 * Fills the owner's track-info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1589018127_8f0692a023_TrackInfoCallback implements PlaylistCallback {
	final Audioplayer_1589018127_8f0692a023 owner;
	final AudioItem item;

	Audioplayer_1589018127_8f0692a023_TrackInfoCallback(Audioplayer_1589018127_8f0692a023 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(PlaylistInfo playlistinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1589018127_8f0692a023.cancelTrackInfoTimeout(owner);
		// Title and description always come from the AudioItem, never from playlistinfo.
		owner.infoTitle = item.title;
		 // With no playlist info, artist, album and genre are blanked so values from a previously
		 // shown track do not remain.
		 if (playlistinfo != null)
		 {
			 owner.infoArtist = playlistinfo.artist;
			 owner.infoAlbum = playlistinfo.album;
			 owner.infoGenre = playlistinfo.genre;
		 } else
		 {
			 owner.infoArtist = "";
			 owner.infoAlbum = "";
			 owner.infoGenre = "";
		 }
		// Comment is blank on both branches, even when playlist info is present.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1589018127_8f0692a023.dropTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		// The menu is refreshed after showingTrackInfo is set true here, whereas the no-tags
		// runnable refreshes it before setting the flag.
		Audioplayer_1589018127_8f0692a023.refreshOptionsMenu(owner);
		// All info fields are assigned before this call.
		owner.showDialog(2);
	}
}
