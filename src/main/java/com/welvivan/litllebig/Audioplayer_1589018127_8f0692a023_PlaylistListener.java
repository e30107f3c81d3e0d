/*
 * Passes playlist results for one AudioItem back to its owning activity: added entries go to
 * insertPlaylistItem(), and some errors are stored in lastError.
 */
package com.welvivan.litllebig;

import com.welvivan.litllebig.PlaylistLoader.PlaylistListener;

/**
 * Per-item listener. Results are passed to the owner together with the AudioItem they were
 * requested for.
 */
final class Audioplayer_1589018127_8f0692a023_PlaylistListener implements PlaylistListener {
	/**
	 * Owner and item are fixed at construction, so each listener reports for exactly one item.
	 */
	final Audioplayer_1589018127_8f0692a023 owner;
	final AudioItem item;

	Audioplayer_1589018127_8f0692a023_PlaylistListener(Audioplayer_1589018127_8f0692a023 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onItemAdded(PlaylistItem playlistitem)
	{
		// The item captured in the constructor goes with each added entry, so the owner knows
		// which request the entry belongs to.
		Audioplayer_1589018127_8f0692a023.insertPlaylistItem(owner, item, playlistitem);
	}

	@Override
	public final void onError(String error, int exceptionKind)
	{
		// Only error codes -3 and -1 are kept as lastError. Other codes are ignored.
		if (exceptionKind == -3 || exceptionKind == -1)
			owner.lastError = error;
	}
}
