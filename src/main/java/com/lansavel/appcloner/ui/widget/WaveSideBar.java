/*
 * Draws the labels of LETTERS evenly down the view and maps a touch to a label by its vertical
 * position. onDraw and onTouchEvent split the height into the same equal rows. The listener hears
 * only when the touched row changes, and lifting or cancelling the touch resets that, so the next
 * touch reports again even on the same letter.
 */
package com.lansavel.appcloner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The index letters down the side of a list; touching one tells the listener.
 */
public class WaveSideBar extends View {

    /**
     * The array order fixes both the drawing rows and the touch mapping, with "#" in row 0.
     */
    public static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public interface OnLetterChangeListener {
        void onLetterChange(String letter);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener listener;
    /**
     * -1 means no letter has been reported since the last touch ended.
     */
    private int current = -1;

    public WaveSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF757575);
        paint.setTextAlign(Paint.Align.CENTER);
        // 11 is scaled by scaledDensity, so the text follows the user's font size setting.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // The baseline sits three quarters down each row: with a height of 540, rows are 20
            // high and "A" in row 1 is drawn at 35.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 0.75f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            current = -1;
            return true;
        }
        // With a height of 540, y = 45 gives 45 / 540 * 27 = 2.25, truncated to 2, which is "B";
        // touches above or below the view are clamped on the next line.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // Moving within one row reports nothing new.
        if (index != current) {
            current = index;
            if (listener != null) {
                listener.onLetterChange(LETTERS[index]);
            }
        }
        // Every event is consumed, so move events keep arriving after the down.
        return true;
    }
}
