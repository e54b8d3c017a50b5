/*
 * Pads every grid cell by the same pixel amount on all four sides.
 */
package app.ui.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same space around every cell of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(Context context, int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Neighbouring cells both pad, so spacing 8 gives 16 pixels between cells but 8 at the
        // outer edges.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
