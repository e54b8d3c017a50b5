/*
 * Puts a shaded header strip, labelled with the index letter, above each app whose letter differs
 * from the one before it. getItemOffsets reserves the strip's height above those children and
 * onDraw fills that space; both read the apps list given here, which must match the adapter's
 * positions.
 */
package app.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import model.AppInfo;

/**
 * A header with the index letter above the first app of each letter.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final ArrayList<AppInfo> apps;
    private final int headerHeight;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ListDividerDecoration(Context context, ArrayList<AppInfo> apps) {
        this.apps = apps;
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes scale with density: at density 2 the header is 48 pixels tall and the text 28.
        headerHeight = (int) (24 * density);
        background.setColor(0xFFF0F0F0);
        text.setColor(0xFF555555);
        text.setTextSize(14 * density);
    }

    /**
     * True where the app starts a new letter.
     */
    private boolean isFirstOfLetter(int position) {
        // Letters are compared only with the previous app, so the list must be grouped by letter
        // or a letter gets more than one header.
        return position == 0 || !apps.get(position).indexLetter.equals(apps.get(position - 1).indexLetter);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // getChildAdapterPosition gives NO_POSITION for a view being removed, so positions outside
        // apps get no header.
        if (position >= 0 && position < apps.size() && isFirstOfLetter(position)) {
            outRect.set(0, headerHeight, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < apps.size() && isFirstOfLetter(position)) {
                int top = child.getTop() - headerHeight;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), child.getTop(), background);
                // The baseline sits a third of the header above the child, 16 pixels up for a
                // 48-pixel header, inset half a header from the left padding.
                c.drawText(apps.get(position).indexLetter, parent.getPaddingLeft() + headerHeight / 2f, child.getTop() - headerHeight / 3f, text);
            }
        }
    }
}
