package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Bundle;

import java.util.List;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's EMVHandler, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface EMVHandler extends IInterface {
    void onRequestAmount() throws RemoteException;

    void onSelectApplication(List<Bundle> appList) throws RemoteException;

    void onConfirmCardInfo(Bundle info) throws RemoteException;

    void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException;

    void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;

    void onRequestOnlineProcess(Bundle aaResult) throws RemoteException;

    void onTransactionResult(int result, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements EMVHandler {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.EMVHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static EMVHandler asInterface(IBinder obj) {
            return obj == null ? null : (EMVHandler) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
