/*
 * A one-line label that measures its text with a copy of its paint, so trial sizes never touch
 * what is drawn. It starts each time from the size captured at construction and steps down until
 * the text fits. It re-fits whenever its size or text changes.
 */
package com.zentazo.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks from the size set in the layout until it fits the view.
 */
public class AutoResizeTextView extends TextView {
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so text can grow back to this size after a shorter string replaces a long
        // one.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitText(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    private void fitText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the first layout, width and height are 0, so the method returns before
        // maxTextSize is used.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time and stops at 1 px even if the text still does not fit; the
        // height test uses font spacing, that is, one line.
        while (size > 1 && (paint.measureText(text) > availableWidth || paint.getFontSpacing() > availableHeight)) {
            size--;
            paint.setTextSize(size);
        }
        // Setting the same size again would request another layout for nothing.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
