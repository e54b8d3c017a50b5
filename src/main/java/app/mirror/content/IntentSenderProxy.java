package app.mirror.content;

import android.content.IntentSender;

import app.mirror.MethodMirror;

/**
 * IntentSender's hidden members: target gives the IIntentSender that it holds.
 */
public class IntentSenderProxy {

    public static final MethodMirror target = new MethodMirror(IntentSender.class, "getTarget");
}
