/*
 * Mirrors the visibility of the view whose id getLabelFor returns, looked up in the same parent.
 * It checks before every frame through a pre-draw listener that stays registered only while the
 * view is attached, and that sibling must exist or the lookup yields null.
 */
package com.lansalix.text.translate.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

/** The word of a button whose art is missing: laid over the button that android:labelFor names, and shown only
 *  while that button is. */
public class ButtonWord extends AppCompatTextView implements ViewTreeObserver.OnPreDrawListener {
    public ButtonWord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        int visibility = ((View) getParent()).findViewById(getLabelFor()).getVisibility();
        // An unchanged visibility lets the frame draw; a change cancels this frame so the next
        // pass draws with the new visibility.
        if (visibility == getVisibility()) return true;
        setVisibility(visibility);
        return false;
    }
}
