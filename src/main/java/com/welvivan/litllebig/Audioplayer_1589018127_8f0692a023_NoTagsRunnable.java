/*
 * Fills the owner's six track-info fields from the AudioItem alone and opens dialog 2; unlike the
 * info callback, it refreshes the options menu before filling the fields rather than after.
 */
package com.welvivan.litllebig;

/**
 * Shows track info for an item using only its title and description, with every other field
 * blanked.
 */
final class Audioplayer_1589018127_8f0692a023_NoTagsRunnable
	implements Runnable
{

	final Audioplayer_1589018127_8f0692a023 owner;
	final AudioItem item;

	Audioplayer_1589018127_8f0692a023_NoTagsRunnable(Audioplayer_1589018127_8f0692a023 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the other track-info paths.
		owner.removeDialog(3);
		Audioplayer_1589018127_8f0692a023.cancelTrackInfoTimeout(owner);
		Audioplayer_1589018127_8f0692a023.refreshOptionsMenu(owner);
		owner.infoTitle = item.title;
		// Blank strings rather than null, so values from an earlier track do not carry over.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1589018127_8f0692a023.dropTrackInfoDialog(owner);
		// Set before showDialog(2), so isTrackInfoReady() is already true when dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
