/*
 * Stand-in for the QMUI library's message dialog (its short names as the app calls them), which
 * no registry here serves: a framework AlertDialog with a title, a message and up to three
 * actions, the last one on the positive button.
 */
package d.g.a.l.e;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends AlertDialog {

    public b_2(Context context, int style) {
        super(context, style);
    }

    /**
     * The dialog's builder.
     */
    public static class h {
        private static final int[] BUTTONS = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};

        private final Context context;
        private int title;
        private CharSequence message;
        private final List<Integer> actionTexts = new ArrayList<>();
        private final List<c_2.b_2> actionListeners = new ArrayList<>();

        public h(Context context) {
            this.context = context;
        }

        /**
         * Sets the title.
         */
        public h F(int titleRes) {
            title = titleRes;
            return this;
        }

        /**
         * Sets the message.
         */
        public h L(CharSequence text) {
            message = text;
            return this;
        }

        /**
         * Adds an action.
         */
        public h d(int textRes, c_2.b_2 listener) {
            actionTexts.add(textRes);
            actionListeners.add(listener);
            return this;
        }

        /**
         * Creates the dialog in the given style.
         */
        public b_2 j(int style) {
            b_2 dialog = new b_2(context, style);
            dialog.setTitle(title);
            dialog.setMessage(message);
            int count = Math.min(actionTexts.size(), BUTTONS.length);
            for (int i = 0; i < count; i++) {
                int index = actionTexts.size() - count + i;
                c_2.b_2 listener = actionListeners.get(index);
                dialog.setButton(BUTTONS[count - 1 - i], context.getString(actionTexts.get(index)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.a(dialog, index);
                    }
                });
            }
            return dialog;
        }
    }
}
