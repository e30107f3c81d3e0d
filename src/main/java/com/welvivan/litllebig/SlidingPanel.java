/*
 * Hides a LinearLayout by fading it out and then setting it GONE, and keeps it hidden across
 * saved-state restores. The constructor reads the fade duration from the SlidingPanel XML
 * attributes, applies it to the fade animation loaded from resources, and attaches the listener.
 * hide() sets the hidden flag and starts the animation, and the listener sets GONE when the
 * animation ends. The flag is written to a SavedState parcel as an int, and on restore a hidden
 * panel goes straight to GONE without fading.
 */
package com.welvivan.litllebig;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent; recycle must come after the last read
		// from the array.
		duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
		array.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// setDuration replaces whatever duration the fade resource declares.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out; animationListener makes it GONE at the end.
	 */
	public void hide() {
		// The flag is set before the fade starts, so a state save during the animation already
		// records the panel as hidden.
		hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		// The boolean travels as an int because SavedState parcels it with writeInt: 1 means
		// hidden, 0 means shown.
		state.savedValue = hidden ? 1 : 0;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A state of any other type would throw ClassCastException here.
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		hidden = saved.savedValue != 0;
		if (hidden) {
			// A restored hidden panel is hidden at once, with no fade replayed.
			setVisibility(View.GONE);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	};
	
	static class SavedState extends BaseSavedState {
		int savedValue;
		
		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel source) {
			super(source);
			// The read order must mirror writeToParcel: the superclass data first, then this int.
			savedValue = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedValue);
		}

		// this is used to regenerate the object. All SavedStates should have a
		// CREATOR that implements smth like this.
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
