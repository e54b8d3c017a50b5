/*
 * Builds a borderless dialog in code, without a layout file. Builder collects an icon type and a
 * message, and build assembles a centred vertical box holding an optional spinner and optional
 * text.
 */
package widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dark box with a message: a loading spinner, or, with icon type 4, a tip with no icon.
 */
public class LoadingDialog extends Dialog {

    public static final int ICON_TYPE_LOADING = 1;
    public static final int ICON_TYPE_INFO = 4;

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults to the spinner; any value other than ICON_TYPE_LOADING, not only
         * ICON_TYPE_INFO, leaves it out.
         */
        private int iconType = ICON_TYPE_LOADING;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIconType(int iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            // Must come before setContentView, since Android requires window features to be
            // requested before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            // Converts 16 dp to pixels and truncates: at density 2.0 the padding is 32 px, at 1.5
            // it is 24.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            box.setPadding(padding, padding, padding, padding);
            box.setBackgroundColor(0xE0333333);
            if (iconType == ICON_TYPE_LOADING) {
                box.addView(new ProgressBar(context));
            }
            // A null message adds no text, so a default builder gives a spinner alone.
            if (message != null) {
                TextView text = new TextView(context);
                text.setTextColor(0xFFFFFFFF);
                text.setText(message);
                box.addView(text);
            }
            dialog.setContentView(box);
            if (dialog.getWindow() != null) {
                // A transparent window background lets only the dark box show, without the default
                // dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            return dialog;
        }
    }
}
