package com.welvivan.litllebig;

import com.welvivan.litllebig.PlaylistLoader.PlaylistListener;

/**
 * Per-item listener. Results are passed to the owner together with the AudioItem they were
 * requested for.
 */
final class Audioplayer_1589018127_8f0692a023$16 implements PlaylistListener {
	final Audioplayer_1589018127_8f0692a023 owner;
	final AudioItem item;

	Audioplayer_1589018127_8f0692a023$16(Audioplayer_1589018127_8f0692a023 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onItemAdded(PlaylistItem playlistitem)
	{
		Audioplayer_1589018127_8f0692a023.access$3300(owner, item, playlistitem);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 are kept as lastError. Other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastError = s;
	}
}
