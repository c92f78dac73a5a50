/*
 * Provides a LinearLayout that hides itself by playing the fade animation and turning GONE when
 * the animation ends. The constructor reads the duration and attaches SlidingPanelListener to the
 * loaded animation. hide() applies the duration and starts the animation, and onAnimationEnd
 * completes the hide. Only the visibility survives saved instance state, through SavedState.
 */
package com.PRIVETRA.chahdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The duration comes from the SlidingPanel duration attribute and stays 300 when the attribute
 * is absent.
 */
public class SlidingPanel extends LinearLayout {
	/**
	 * Stores the visibility after the superclass state; the Parcel constructor must read fields in
	 * the same order that writeToParcel writes them.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
	       super(in);
	       visibility = in.readInt();
		}

		@Override
	    public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
	    	out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
	
	private int duration = 300;
	/**
	 * Set by hide() and never cleared in this class, so each panel fades out at most once; it is
	 * not part of the saved state.
	 */
	private boolean hidden = false;
	private Animation animation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		// SlidingPanelListener is already non-null here because field initializers run right after
		// super() and before the rest of the constructor body.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		animation.setAnimationListener(SlidingPanelListener);
	}

	/**
	 * Fades the panel out for duration ms; it is then GONE.
	 */
	public void hide() {
		if (!hidden) {
			hidden = true;
			// The duration set here replaces any duration declared in the fade resource.
			animation.setDuration(duration);
			startAnimation(animation);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		setVisibility(saved.visibility);
	}

	Animation.AnimationListener SlidingPanelListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
        	setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {}
        @Override
        public final void onAnimationStart(Animation animation) {}
    };
}
