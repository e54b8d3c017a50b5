/*
 * Declares storage and lookup of mock location data, mostly keyed by a user id and package name
 * pair: lists of MockLocationCell entries, a single cell, their count, a flag and a MockLocation
 * for that pair. Some methods take no key, adding or replacing cells and setting or reading a
 * current location from the objects passed alone. Every method declares RemoteException.
 */
package app.ipc2;

import android.os.RemoteException;

import com.lansavel.cloner.androidstub.pclable.mockLocation.MockLocation;
import com.lansavel.cloner.androidstub.pclable.mockLocation.MockLocationCell;

import java.util.List;

public interface MockLocationService {
    List<MockLocationCell> loadMockCells(int userId, String packageName) throws RemoteException;

    List<MockLocationCell> listMockCells(int userId, String packageName) throws RemoteException;

    MockLocationCell getMockCell(int userId, String packageName) throws RemoteException;

    void putMockCell(int userId, String packageName, MockLocationCell cell) throws RemoteException;

    MockLocation getMockLocation(int userId, String packageName) throws RemoteException;

    int getMockCellCount(int userId, String packageName) throws RemoteException;

    void addMockCell(MockLocationCell mockLocationCell) throws RemoteException;

    void addMockCells(List<MockLocationCell> mockLocationCellList) throws RemoteException;

    void setMockLocation(MockLocation mockLocation) throws RemoteException;

    /**
     * Takes no key, unlike getMockLocation, which reads the location for one user id and package
     * name.
     */
    MockLocation getCurrentMockLocation() throws RemoteException;

    void updateMockLocation(int userId, String packageName, MockLocation location) throws RemoteException;

    void replaceMockCells(List<MockLocationCell> mockLocationCellList) throws RemoteException;

    void setMockCellFlag(int userId, String packageName, int flag) throws RemoteException;

    void writeMockCells(int userId, String packageName, List<MockLocationCell> mockCellList) throws RemoteException;

    void saveMockCells(int userId, String packageName, List<MockLocationCell> mockCellList) throws RemoteException;
}
