/*
 * Plays short show and hide animations on views and supplies a RecyclerView item animator, all
 * timed by ANIM_SHORT. reveal and hide use the circular clip on API 21 and up and an alpha fade
 * below it, and each path leaves the view VISIBLE or INVISIBLE. The Context is needed only to load
 * the shared interpolator resource for view animations.
 */
package com.cybevia.home.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimUtils {
	Context context;
	public static final int ANIM_SHORT = 200;
	public static final int ANIM_INTERPOLATOR = android.R.anim.accelerate_decelerate_interpolator;

	public AnimUtils(Context c) {
		this.context = c;
	}

	public static int getAnimLen() {
		return ANIM_SHORT;
	}

	/**
	 * Only add and remove durations are set; move and change keep the DefaultItemAnimator values.
	 */
	public static DefaultItemAnimator getItemAnimator() {
		DefaultItemAnimator a = new DefaultItemAnimator();
		a.setAddDuration(getAnimLen());
		a.setRemoveDuration(getAnimLen());
		return a;
	}
	public void resize(View v, int endWidth) {
		Animation anim = new ResizeView(v, endWidth);
		anim.setDuration(getAnimLen());
		anim.setInterpolator(context, ANIM_INTERPOLATOR );
		v.startAnimation(anim);
	}

	/**
	 * Only View.INVISIBLE fades out; any other value, GONE included, fades in from 0 to 1. The new
	 * visibility is applied at once, not when the fade ends.
	 */
	public void alphaAnim(View v, int setVisibility) {
		AlphaAnimation anim;
		if(setVisibility==View.INVISIBLE) {
			anim = new AlphaAnimation(1.0f, 0f);
		} else {
			anim = new AlphaAnimation(0f, 1.0f);
		}
		anim.setDuration(calculateSpeed(getAnimLen()));
		anim.setInterpolator(context, ANIM_INTERPOLATOR );
		v.startAnimation(anim);
		v.setVisibility(setVisibility);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void circularReveal(final View v) {
		// Runs only while the view is attached to a window; otherwise nothing changes, visibility
		// included.
		if (v.getWindowToken() != null){
			int cx = v.getWidth() / 2;
			int cy = v.getHeight() / 2;
			// Half the diagonal reaches the corners from the centre: a 200x100 view gives cx 100,
			// cy 50 and a radius of about 111.8.
			float finalRadius = (float) Math.hypot(cx, cy);
			Animator anim = ViewAnimationUtils.createCircularReveal( v, cx, cy, 0, finalRadius);
			anim.setDuration(calculateSpeed(getAnimLen()));
			anim.setInterpolator( new AccelerateDecelerateInterpolator() );
			v.setVisibility(View.VISIBLE);
			anim.start();
		}
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void circularHide(final View v) {
		if (v.getWindowToken() != null){
			int cx = v.getWidth() / 2;
			int cy = v.getHeight() / 2;
			float initialRadius = (float) Math.hypot(cx, cy);
			Animator anim = ViewAnimationUtils.createCircularReveal( v, cx, cy, initialRadius, 0);
			// The view must be visible for the shrinking circle to show; the listener makes it
			// INVISIBLE once the radius reaches 0.
			v.setVisibility(View.VISIBLE);
			anim.setDuration(calculateSpeed(getAnimLen()));
			anim.setInterpolator( new AccelerateDecelerateInterpolator() );

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v.setVisibility(View.INVISIBLE);
				}
			});
			anim.start();
		}
    }

	/**
	 * Returns the given length unchanged, so reveal and hide last ANIM_SHORT ms.
	 */
	private int calculateSpeed(int speed) {
		return speed;
	}

	public void reveal(View v) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			circularReveal(v);
		} else {
			alphaAnim(v, View.VISIBLE);
		}

	}

	public void hide(View v) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			circularHide(v);
		} else {
			alphaAnim(v, View.INVISIBLE);
		}
	}
}
