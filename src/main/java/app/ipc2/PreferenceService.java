/*
 * Declares string values and boolean flags stored by name for each user id, plus a check on
 * whether a name is set; every call may throw RemoteException.
 */
package app.ipc2;

import android.os.RemoteException;

public interface PreferenceService {
    void setPreferenceValue(String name, int userId, String value) throws RemoteException;

    String getPreferenceValue(String name, int userId) throws RemoteException;

    void setPreferenceFlag(String name, int userId, boolean flag) throws RemoteException;

    boolean isPreferenceSet(String name, int userId) throws RemoteException;
}
