/*
 * While its text can scroll up or down, asks the parent not to intercept each touch, except the
 * final up, which hands control back. When the text fits, the parent scrolls as usual.
 */
package com.lansalix.text.translate.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/** An EditText inside a scrolling parent: while its own text can scroll, it keeps the touch to itself. */
public class NestedEditText extends AppCompatEditText {
    public NestedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null && (canScrollVertically(1) || canScrollVertically(-1))) {
            getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
        }
        return super.onTouchEvent(event);
    }
}
