/*
 * Wraps two resource lookups so callers need only a Context; because the values come from
 * resources, they can differ with the resource qualifiers of the device.
 */
package com.welvivan.litllebig;

import android.content.Context;

/**
 * Layout values that depend on the screen, read from the app's resources.
 */
final class DisplayUtils {
	/**
	 * true when grids fit their column count to the width of their view.
	 */
	static boolean isAdaptiveLayout(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_layout);
	}

	/**
	 * Width in pixels that the default column count fills: 360dp, so 720 at xhdpi.
	 */
	static int getReferenceWidth(Context context) {
		// getDimensionPixelSize() converts the dimension to pixels and rounds it to a whole
		// number.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
