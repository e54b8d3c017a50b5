/*
 * Logs each broadcast it receives to Events.seen as its action and its "word" extra.
 */
package clone.sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SampleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action or extra shows up as "null" in the logged text.
        Events.seen.add("onReceive " + intent.getAction() + " " + intent.getStringExtra("word"));
    }
}
