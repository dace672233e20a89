/*
 * Darkens a linked ImageView while this button is pressed. Press changes arrive through
 * drawableStateChanged, which puts a translucent black filter on the linked view or removes it.
 * Nothing happens until setImageView has been called.
 */
package com.briviria.apcp.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * An ImageButton that darkens the image it is given while it is pressed
 */
public class TintableImageButton extends ImageButton {
    /**
     * Black at alpha 96 of 255, about 38 percent. With SRC_ATOP only the image's opaque pixels
     * darken.
     */
    private static final int PRESSED_TINT = Color.argb(96, 0, 0, 0);

    private ImageView mImageView;

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // With no linked view the button acts as a plain ImageButton.
        if (mImageView == null) return;
        if (isPressed()) {
            mImageView.setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
        } else {
            mImageView.clearColorFilter();
        }
    }
}
