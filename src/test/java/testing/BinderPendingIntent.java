package testing;

import android.app.PendingIntent;
import android.content.IIntentSender;
import android.os.Binder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Robolectric's PendingIntents hold a sender with no binder; on Android each has one. This shadow
 * gives each PendingIntent its own binder, as the system would.
 */
@Implements(PendingIntent.class)
public class BinderPendingIntent extends ShadowPendingIntent {

    private final Binder binder = new Binder();

    @Implementation
    protected IIntentSender getTarget() {
        return IIntentSender.Stub.asInterface(binder);
    }
}
