/*
 * Gives each grid cell offsets so that every column gets the same width and every gap, edges
 * included, equals the margin.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid and around it.
 */
public class VfxMarginItemDecoration extends RecyclerView.ItemDecoration {
    private final int margin;
    private final int spanCount;

    public VfxMarginItemDecoration(int margin, int spanCount) {
        this.margin = margin;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Left and right split the margin by column. With margin 30 and 3 columns, the left/right
        // offsets are 30/10, 20/20 and 10/30, so each inner gap is 30. Only the first row gets a
        // top offset.
        outRect.left = margin - column * margin / spanCount;
        outRect.right = (column + 1) * margin / spanCount;
        outRect.top = position < spanCount ? margin : 0;
        outRect.bottom = margin;
    }
}
