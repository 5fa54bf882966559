package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's PinInputListener, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface PinInputListener extends IInterface {
    void onInput(int len, int key) throws RemoteException;

    void onConfirm(byte[] data, boolean isNonePin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements PinInputListener {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.PinInputListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PinInputListener asInterface(IBinder obj) {
            return obj == null ? null : (PinInputListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
