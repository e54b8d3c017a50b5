package app.mirror.app;

import android.app.PendingIntent;

import app.mirror.MethodMirror;

/**
 * PendingIntent's hidden members: getActivity gives the IIntentSender that the PendingIntent holds.
 */
public class ProxyPendingIntent {

    public static final MethodMirror getActivity = new MethodMirror(PendingIntent.class, "getTarget");
}
