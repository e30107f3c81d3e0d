package com.welvivan.litllebig;

/**
 * Attribute sets of the app's own views, as aapt generates them into R.styleable.
 */
final class Styleables {
	static final class SlidingPanelStyleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
