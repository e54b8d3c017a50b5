/*
 * Declares operations on separate user profiles, each addressed by an integer user id: checking
 * support, state and activity, reading info, color and icon, renaming, changing the icon, removing
 * a user and listing users. Every method declares RemoteException, so callers must handle a failed
 * cross-process call.
 */
package app.ipc2;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.lansavel.cloner.androidstub.pclable.DualUserInfo;

import java.util.List;

public interface DualUserManager {
    boolean isMultiUserSupported() throws RemoteException;

    int getUserState(int userId) throws RemoteException;

    boolean isUserActive(int userId) throws RemoteException;

    DualUserInfo getUserInfo(int userId) throws RemoteException;

    DualUserInfo getUserInfoByPackage(String packageName, int userId) throws RemoteException;

    List<DualUserInfo> listUsers(boolean isCurrentPid) throws RemoteException;

    int getUserColor(int userId) throws RemoteException;

    Bitmap getUserIcon(int userId) throws RemoteException;

    void setUserName(int userId, String name) throws RemoteException;

    void setUserIcon(int userId, Bitmap icon) throws RemoteException;

    void removeUser(int userId) throws RemoteException;

    void setShowHidden(boolean showHidden) throws RemoteException;
}
