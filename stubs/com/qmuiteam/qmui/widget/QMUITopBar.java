/*
 * Stand-in for the QMUI library's top bar, which no registry here serves: a plain bar with a
 * centred title, an optional back button on the left and image buttons on the right, under the
 * short method names that the app calls.
 */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QMUITopBar extends RelativeLayout {

    private final TextView title;

    public QMUITopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(title, params);
    }

    /**
     * Sets the title.
     */
    public TextView C(String text) {
        title.setText(text);
        return title;
    }

    /**
     * Adds the back button on the left.
     */
    public View a() {
        Button back = new Button(getContext());
        back.setText("Back");
        back.setTextColor(0xFFFFFFFF);
        back.setBackgroundColor(0);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_START);
        addView(back, params);
        return back;
    }

    /**
     * Adds an image button on the right, with the given id.
     */
    public View g(int drawableRes, int viewId) {
        ImageButton button = new ImageButton(getContext());
        button.setId(viewId);
        button.setImageResource(drawableRes);
        button.setBackgroundColor(0);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_END);
        addView(button, params);
        return button;
    }
}
