/*
 * Receives broadcasts but ignores each one, because its onReceive body is empty.
 */
package com.welvivan.litllebig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
