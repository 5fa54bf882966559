package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Bundle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's CheckCardListener, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface CheckCardListener extends IInterface {
    void onCardSwiped(Bundle track) throws RemoteException;

    void onCardPowerUp() throws RemoteException;

    void onCardActivate() throws RemoteException;

    void onTimeout() throws RemoteException;

    void onError(int error, String message) throws RemoteException;

    abstract class Stub extends Binder implements CheckCardListener {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.CheckCardListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CheckCardListener asInterface(IBinder obj) {
            return obj == null ? null : (CheckCardListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
