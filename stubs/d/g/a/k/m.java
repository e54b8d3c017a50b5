/*
 * Stand-in for the QMUI library's status bar helper (its short name as the app calls it), which
 * no registry here serves.
 */
package d.g.a.k;

import android.app.Activity;

public class m {

    /**
     * Colours the activity's status bar.
     */
    public static void v(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
