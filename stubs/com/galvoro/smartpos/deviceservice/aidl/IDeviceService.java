package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's IDeviceService, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface IDeviceService extends IInterface {
    IEMV getEMV() throws RemoteException;

    IPinpad getPinpad(int kapId) throws RemoteException;

    IBeeper getBeeper() throws RemoteException;

    IPrinter getPrinter() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceService asInterface(IBinder obj) {
            return obj == null ? null : (IDeviceService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
