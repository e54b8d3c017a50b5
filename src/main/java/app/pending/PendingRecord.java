/*
 * Holds what the engine knows about one PendingIntent: the owning clone package, the host
 * PendingIntent and binder, and the key it was requested with. PendingKey is the lookup identity,
 * with equals and hashCode built from the same request fields, so equal requests give equal keys
 * in hash lookups.
 */
package app.pending;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;

import app.binding.PendingIntentRegistry;

/**
 * A clone's PendingIntent as the engine keeps it: the host PendingIntent that stands for it, its
 * binder, and the key it was asked for with.
 */
public class PendingRecord {

    public PendingIntent pendingIntent;
    public IBinder binder;
    public String packageName;
    public PendingKey key;
    /**
     * Made once per record and pointing back at it, so a holder can refer to the record without
     * keeping it alive.
     */
    public final WeakReference<PendingRecord> reference = new WeakReference<>(this);
    public PendingIntentRegistry registry;
    /**
     * Set only by the key constructor; the other constructor leaves it 0.
     */
    public int callingUid;

    public PendingRecord(String packageName, IBinder binder) {
        this.packageName = packageName;
        this.binder = binder;
    }

    /**
     * Takes packageName from the key, so key must not be null; this path leaves binder and
     * pendingIntent unset.
     */
    public PendingRecord(PendingIntentRegistry registry, PendingKey key, int callingUid) {
        this.registry = registry;
        this.key = key;
        this.callingUid = callingUid;
        this.packageName = key.packageName;
    }

    /**
     * The clone package that the PendingIntent acts for.
     */
    public String getTargetPackage() {
        return packageName;
    }

    /**
     * Two keys match when everything they were asked with matches, the last intent compared by
     * Intent.filterEquals (extras aside), as Android matches PendingIntents.
     */
    public static class PendingKey {
        public final int type;
        public final String packageName;
        public final String featureId;
        public final IBinder token;
        public final String resultWho;
        public final int requestCode;
        public Intent requestIntent;
        public final String requestResolvedType;
        public Intent[] intents;
        public String[] resolvedTypes;
        public final int flags;
        public final int userId;
        private final int hashCode;

        public PendingKey(int type, String packageName, String featureId, IBinder token, String resultWho, int requestCode,
                          Intent[] intents, String[] resolvedTypes, int flags, int userId) {
            this.type = type;
            this.packageName = packageName;
            this.featureId = featureId;
            this.token = token;
            this.resultWho = resultWho;
            this.requestCode = requestCode;
            // Only the last intent and resolved type stand for the request: with three intents,
            // requestIntent is intents[2]; a null or empty array gives null.
            this.requestIntent = intents != null && intents.length > 0 ? intents[intents.length - 1] : null;
            this.requestResolvedType = resolvedTypes != null && resolvedTypes.length > 0 ? resolvedTypes[resolvedTypes.length - 1] : null;
            this.intents = intents;
            this.resolvedTypes = resolvedTypes;
            this.flags = flags;
            this.userId = userId;
            // Computed once here from the fields equals reads, using filterHashCode so intents
            // equal under filterEquals hash alike; a null requestIntent adds 0.
            this.hashCode = Arrays.hashCode(new Object[]{type, packageName, featureId, token, resultWho, requestCode,
                    requestIntent != null ? requestIntent.filterHashCode() : 0, requestResolvedType, flags, userId});
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PendingKey)) {
                return false;
            }
            PendingKey other = (PendingKey) o;
            // token is compared by reference, and the intents and resolvedTypes arrays count only
            // through their last entries.
            return type == other.type && requestCode == other.requestCode && flags == other.flags && userId == other.userId
                    && Objects.equals(packageName, other.packageName) && Objects.equals(featureId, other.featureId)
                    && token == other.token && Objects.equals(resultWho, other.resultWho)
                    && Objects.equals(requestResolvedType, other.requestResolvedType)
                    && (requestIntent == null ? other.requestIntent == null : other.requestIntent != null && requestIntent.filterEquals(other.requestIntent));
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
