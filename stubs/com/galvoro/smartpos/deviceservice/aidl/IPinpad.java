package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Bundle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's IPinpad, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface IPinpad extends IInterface {
    void startPinInput(int keyId, Bundle param, Bundle globalParam, PinInputListener listener) throws RemoteException;

    boolean loadTEK(int keyId, byte[] key, byte[] checkValue) throws RemoteException;

    boolean loadMainKey(int keyId, byte[] key, byte[] checkValue) throws RemoteException;

    boolean loadWorkKey(int keyType, int mkId, int wkId, byte[] key, byte[] checkValue) throws RemoteException;

    boolean loadDukptKey(int keyId, byte[] ksn, byte[] key, byte[] checkValue) throws RemoteException;

    abstract class Stub extends Binder implements IPinpad {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.IPinpad";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPinpad asInterface(IBinder obj) {
            return obj == null ? null : (IPinpad) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
