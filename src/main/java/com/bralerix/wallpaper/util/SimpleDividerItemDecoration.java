/*
 * Adds a fixed 4dp margin on all four sides of every item, converted to pixels once from the
 * screen density.
 */
package com.bralerix.wallpaper.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin gap (4dp) around each keyword chip.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    public int gap;

    public SimpleDividerItemDecoration(Context context) {
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Neighbours therefore sit 8dp apart, twice the outer edge gap. At density 2.5 the gap is
        // 10px.
        outRect.set(gap, gap, gap, gap);
    }
}
