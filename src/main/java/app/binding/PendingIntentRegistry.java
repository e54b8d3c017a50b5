/*
 * Tracks pending-intent records in two ways. binders maps a sender binder to its record, and
 * keyedRecords maps a PendingKey to a weak reference so that a repeated request finds the same
 * record. getOrCreate resolves the PendingIntent flags against keyedRecords. attach ties a record
 * to its binder and PendingIntent and watches the binder, so that its death drops the keyed entry.
 * lock guards keyedRecords, while the binders map is guarded by its own monitor; attach takes lock
 * first and then binders.
 */
package app.binding;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import app.pending.PendingRecord;
import app.pending.PendingRecord.PendingKey;
import common.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class PendingIntentRegistry {

    public static final String TAG = Logger.tagOf(PendingIntentRegistry.class);
    public final Object lock = new Object();
    public final Map<IBinder, PendingRecord> binders = new HashMap<>();
    /**
     * Values are weak, so a record nothing else holds can be collected; a cleared referent is then
     * treated as absent by getOrCreate.
     */
    public final Map<PendingKey, WeakReference<PendingRecord>> keyedRecords = new HashMap<>();

    public PendingIntentRegistry() {
    }

    public final void attach(final PendingRecord pendingRecord, final IBinder binder, PendingIntent pendingIntent) {
        synchronized (lock) {
            try {
                // When the sender's process dies, the keyed entry whose record holds this binder
                // is dropped and the recipient unlinks itself; the binders entry stays.
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        synchronized (lock) {
                            removeByBinder(binder);
                            binder.unlinkToDeath(this, 0);
                        }
                    }
                }, 0);
            } catch (RemoteException ignored) {
            }
            pendingRecord.pendingIntent = pendingIntent;
            pendingRecord.binder = binder;
            // getRecord looks records up by this binder.
            synchronized (binders) {
                binders.put(binder, pendingRecord);
            }

        }
    }

    /**
     * Creates or updates the binders entry for this binder and links a death recipient that
     * removes that entry when the binder dies.
     */
    public final void register(final IBinder binder, String packageName) {
        synchronized (binders) {
            try {
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        binder.unlinkToDeath(this, 0);
                        synchronized (binders) {
                            binders.remove(binder);
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // An existing record, such as one stored by attach, only has its package name
            // replaced.
            PendingRecord pendingRecord = binders.get(binder);
            if (pendingRecord == null) {
                binders.put(binder, new PendingRecord(packageName, binder));
            } else {
                pendingRecord.packageName = packageName;
            }
        }
    }

    public final PendingRecord getRecord(IBinder binder) {
        synchronized (binders) {
            return binders.get(binder);
        }
    }

    public final void removeRecord(IBinder binder) {
        synchronized (binders) {
            binders.remove(binder);
        }
    }

    /**
     * Scans linearly and removes at most the first key whose live record holds this exact binder
     * instance. It takes no lock itself; the death recipient in attach calls it while holding
     * lock.
     */
    public final void removeByBinder(IBinder binder) {
        Map.Entry<PendingKey, WeakReference<PendingRecord>> targetEntry = null;
        for (Map.Entry<PendingKey, WeakReference<PendingRecord>> entry : keyedRecords.entrySet()) {
            PendingRecord record = entry.getValue().get();
            if (record != null && record.binder == binder) {
                targetEntry = entry;
                break;
            }
        }
        if (targetEntry != null) {
            keyedRecords.remove(targetEntry.getKey());
        }
    }

    /**
     * Uses the same scan as removeByBinder, then drops the matching keyed entry and cancels that
     * record's PendingIntent.
     */
    public void cancelByBinder(IBinder binder) {
        synchronized (lock) {
            Map.Entry<PendingKey, WeakReference<PendingRecord>> targetEntry = null;
            for (Map.Entry<PendingKey, WeakReference<PendingRecord>> entry : keyedRecords.entrySet()) {
                PendingRecord record = entry.getValue().get();
                if (record != null && record.binder == binder) {
                    targetEntry = entry;
                    break;
                }
            }
            if (targetEntry != null) {
                // The reference is read before the entry is removed, so the record can still be
                // reached afterwards.
                WeakReference<PendingRecord> recordWeakReference = keyedRecords.get(targetEntry.getKey());
                keyedRecords.remove(targetEntry.getKey());
                PendingRecord pendingRecord = recordWeakReference.get();
                pendingRecord.pendingIntent.cancel();
            }
        }
    }

    public PendingRecord getOrCreate(int type, String packageName, @Nullable String featureId, int callingUid, int userId, IBinder token, String resultWho, int requestCode, Intent[] intents, String[] resolvedTypes, int flags, Bundle options) {
        synchronized (lock) {
            boolean noCreate = (flags & PendingIntent.FLAG_NO_CREATE) != 0;
            boolean cancelCurrent = (flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0;
            boolean updateCurrent = (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0;
            // Strips the three control flags so they are not part of the key. For example,
            // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE gives a key with only FLAG_IMMUTABLE, which
            // matches an earlier request made without the update flag.
            int matchFlags = flags & ~(PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT
                    | PendingIntent.FLAG_UPDATE_CURRENT);
            Logger.debug(TAG," type:", type, " packageName:", packageName, " freatureId:", featureId,
                    " callingUid:", callingUid, " userId:", userId, " token:", token, " resultWho:", resultWho,
                    " requestCode:", requestCode, " intents:", intents, " resolvedTypes:", resolvedTypes,
                    " flags:", matchFlags, " noCreate:", noCreate, " cancelCurrent:", cancelCurrent, ", updateCurrent:", updateCurrent);

            // callingUid and options are not part of the key, so requests that differ only in
            // these resolve to the same record.
            PendingKey pendingKey = new PendingKey(type, packageName, featureId, token, resultWho, requestCode, intents, resolvedTypes, matchFlags, userId);
            WeakReference<PendingRecord> recordWeakReference = keyedRecords.get(pendingKey);
            PendingRecord pendingRecord = recordWeakReference != null ? recordWeakReference.get() : null;
            if (pendingRecord != null) {
                // Without FLAG_CANCEL_CURRENT, the existing record is reused.
                if (!cancelCurrent) {
                    if (updateCurrent) {
                        if (pendingRecord.key.requestIntent != null) {
                            // The stored request intent takes the extras of the newest last
                            // intent. That stored object is then put back as the last element, so
                            // the record keeps its own Intent instance with fresh extras.
                            pendingRecord.key.requestIntent.replaceExtras(intents != null ? intents[intents.length - 1] : null);
                        }
                        if (intents != null) {
                            intents[intents.length - 1] = pendingRecord.key.requestIntent;
                            pendingRecord.key.intents = intents;
                            pendingRecord.key.resolvedTypes = resolvedTypes;
                        } else {
                            pendingRecord.key.intents = null;
                            pendingRecord.key.resolvedTypes = null;
                        }
                    }

                    return pendingRecord;
                }
                // With FLAG_CANCEL_CURRENT, the old entry is dropped and a fresh record is created
                // below, unless FLAG_NO_CREATE is also set.
                keyedRecords.remove(pendingKey);
            }

            // At this point pendingRecord is non-null only if cancelCurrent just removed it; if no
            // live record was found, FLAG_NO_CREATE yields null.
            if (noCreate) {
                return pendingRecord;
            }

            pendingRecord = new PendingRecord(this, pendingKey, callingUid);
            // The map stores the record's own reference field rather than a new WeakReference.
            keyedRecords.put(pendingKey, pendingRecord.reference);
            return pendingRecord;


        }
    }

}
