package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's IBeeper, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface IBeeper extends IInterface {
    void startBeep(int msec) throws RemoteException;

    abstract class Stub extends Binder implements IBeeper {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.IBeeper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBeeper asInterface(IBinder obj) {
            return obj == null ? null : (IBeeper) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
