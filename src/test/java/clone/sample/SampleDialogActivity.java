/*
 * An empty activity for the sample clone; it declares no behaviour.
 */
package clone.sample;

import android.app.Activity;

public class SampleDialogActivity extends Activity {
}
