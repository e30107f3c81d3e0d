/*
 * Runnable returned by createTimeout() that closes dialog 3 and shows a long toast.
 */
package com.welvivan.litllebig;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1589018127_8f0692a023_TrackInfoTimeout
	implements Runnable
{

	final Audioplayer_1589018127_8f0692a023 owner;

	Audioplayer_1589018127_8f0692a023_TrackInfoTimeout(Audioplayer_1589018127_8f0692a023 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		// Only the dialog and the toast: the info fields and showingTrackInfo are left as they
		// were.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
