/*
 * Custom-drawn on/off switch whose whole state is the checked flag. performClick flips it, redraws
 * and notifies the listener, and onDraw paints from it.
 */
package com.bralerix.wallpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch: a rounded track (grey off, pink on) and a white thumb.
 * A click flips it and tells the listener; setChecked does not.
 */
public class SwitchView extends View {

    public boolean checked;
    public OnClickCheckedListener listener;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, taps would not reach performClick.
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 50x28dp is only a preference: resolveSize lets an exact size from the parent win and
        // caps the size at an at-most limit.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor(checked ? Color.parseColor("#FF5A8C") : Color.parseColor("#CCCCCC"));
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // The track's ends are half-circles of radius r. The thumb, of radius r-3px, sits r from
        // the left edge when off and r from the right edge when on. Example: h=84 and w=150 give
        // r=42, so the thumb has radius 39 and is centred at x=42 or x=108.
        canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
    }

    @Override
    public boolean performClick() {
        // Flipped before super.performClick, so any plain click listener already sees the new
        // state.
        checked = !checked;
        invalidate();
        if (listener != null) {
            listener.onClickChecked(checked);
        }
        return super.performClick();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setOnClickCheckedListener(OnClickCheckedListener listener) {
        this.listener = listener;
    }

    public interface OnClickCheckedListener {
        void onClickChecked(boolean checked);
    }
}
