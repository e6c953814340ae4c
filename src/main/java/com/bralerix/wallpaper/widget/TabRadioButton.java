package com.bralerix.wallpaper.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A bottom tab: a RadioButton without the round button, its text centred.
 */
public class TabRadioButton extends RadioButton {

    public TabRadioButton(Context context) {
        this(context, null);
    }

    public TabRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast selects the Drawable overload, which removes the round button.
        setButtonDrawable((Drawable) null);
        setGravity(Gravity.CENTER);
    }
}
