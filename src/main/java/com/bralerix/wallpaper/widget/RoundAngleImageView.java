/*
 * Image view that clips its drawing to a rounded rectangle. The corner radius is fixed at 8dp,
 * converted once from the density.
 */
package com.bralerix.wallpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture is clipped to a rounded rectangle (8dp corners).
 */
public class RoundAngleImageView extends AppCompatImageView {

    public float radius;
    public Path path = new Path();

    public RoundAngleImageView(Context context) {
        this(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // The path is rebuilt from the current size on every draw, so resizes need no extra
        // handling. At density 3 the corners are 24px.
        path.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
