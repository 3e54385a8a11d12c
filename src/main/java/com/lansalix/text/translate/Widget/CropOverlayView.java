/*
 * A draggable text box over an image, placed in the image's pixel coordinates. It starts centred,
 * follows the finger while kept inside the image, and reports the release through CropListener. It
 * shows the found text, then that text with an ellipsis line while loading, then the translation
 * once one is set.
 */
package com.lansalix.text.translate.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The crop box over the photo: the user drags it over the text to translate, and letting go crops. It shows the
 * text found in the box, then a loading mark, then the translation.
 */
public class CropOverlayView extends TextView {
    public interface CropListener {
        void onCrop();
    }

    private final int imageWidth;
    private final int imageHeight;
    private CropListener listener;
    private String sourceText = "";
    private String targetText;
    private boolean loading;
    private float lastX;
    private float lastY;

    public CropOverlayView(Context context, int imageWidth, int imageHeight) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Starts half as wide and a quarter as tall as the image, centred: for 800 by 1200 that is
        // 400 by 300 at left 200, top 450.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth / 2, imageHeight / 4);
        params.leftMargin = imageWidth / 4;
        params.topMargin = imageHeight * 3 / 8;
        setLayoutParams(params);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0x33000000);
        frame.setStroke(4, Color.WHITE);
        setBackground(frame);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setOnTouchCropListener(CropListener listener) {
        this.listener = listener;
    }

    public void setSourceText(String text) {
        sourceText = text;
        // A new source text drops the old translation, so the box never pairs new text with an
        // earlier result.
        targetText = null;
        show();
    }

    public void setTargetText(String text) {
        targetText = text;
        show();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        show();
    }

    private void show() {
        // Loading wins over everything, then the translation, then the source text.
        setText(loading ? sourceText + "\n\u2026" : targetText != null ? targetText : sourceText);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because they do not shift as the box itself
                // moves under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Returning true on down keeps the move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(getLeft() + Math.round(event.getRawX() - lastX), getTop() + Math.round(event.getRawY() - lastY));
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // With no listener set, letting go does nothing.
                    listener.onCrop();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the box, kept inside the image. */
    private void moveTo(int left, int top) {
        // For an 800 wide image and a 400 wide box, a left of 500 becomes 400 and -20 becomes 0.
        left = Math.max(0, Math.min(left, imageWidth - getWidth()));
        top = Math.max(0, Math.min(top, imageHeight - getHeight()));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // The new margins keep the position through the next layout pass, while layout moves the
        // box at once.
        params.leftMargin = left;
        params.topMargin = top;
        layout(left, top, left + getWidth(), top + getHeight());
    }
}
