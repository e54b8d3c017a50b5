package app.mirror.app;

import android.app.PendingIntent;

import app.mirror.MethodMirror;

/**
 * PendingIntent's hidden members: getTarget gives the IIntentSender that the PendingIntent holds.
 */
public class ProxyPendingIntent {

    public static final MethodMirror getTarget = new MethodMirror(PendingIntent.class, "getTarget");
}
