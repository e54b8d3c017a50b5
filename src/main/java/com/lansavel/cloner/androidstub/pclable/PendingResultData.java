package com.lansavel.cloner.androidstub.pclable;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.binding.PluginServiceManager;

/**
 * The result of one broadcast delivered to a clone's receiver; the token names it to
 * PendingRegistry from the stub process.
 */
public class PendingResultData implements Parcelable {

    public final IBinder token;

    public PendingResultData() {
        token = new Binder();
    }

    private PendingResultData(Parcel in) {
        token = in.readStrongBinder();
    }

    /**
     * Tells the engine that the receiver is done with this broadcast.
     */
    public void finish() {
        PluginServiceManager.getInstance().finishReceiver(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PendingResultData> CREATOR = new Parcelable.Creator<PendingResultData>() {
        @Override
        public PendingResultData createFromParcel(Parcel in) {
            return new PendingResultData(in);
        }

        @Override
        public PendingResultData[] newArray(int size) {
            return new PendingResultData[size];
        }
    };
}
