/*
 * An empty activity that the sample clone declares, with no behaviour.
 */
package clone.sample;

import android.app.Activity;

public class SampleActivity extends Activity {
}
