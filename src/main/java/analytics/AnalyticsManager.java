/*
 * Holds one process-wide FirebaseAnalytics handle behind a lazily created singleton. getInstance
 * builds the manager on first call, and init must then run before analytics is read, because the
 * field stays null until init assigns it.
 */
package analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {

    public FirebaseAnalytics analytics;

    public static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (null == instance) {
            synchronized (AnalyticsManager.class) {
                if (null == instance) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * A later call keeps the first handle, so the context passed to any later call is ignored.
     */
    public void init(Context context) {
        if (null == analytics) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
    }
}
