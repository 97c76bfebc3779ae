package com.cybevia.home.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Takes a view's width from what it is when the animation is made to the given width.
 */
public class ResizeView extends Animation {
    View view;
    int startWidth;
    int endWidth;

    public ResizeView(View v, int endWidth) {
        this.view = v;
        this.startWidth = v.getWidth();
        this.endWidth = endWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().width = (int) (startWidth + (endWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
