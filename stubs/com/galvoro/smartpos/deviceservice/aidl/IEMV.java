/*
 * EMV kernel calls the library makes, with an in-process Binder Stub.
 */
package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Bundle;

import java.util.List;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device-service SDK's IEMV, shaped as the AIDL compiler shapes it, in process
 * only: asInterface answers the local object. Only the members the library calls are declared.
 */
public interface IEMV extends IInterface {
    void checkCard(Bundle cardOption, int timeout, CheckCardListener listener) throws RemoteException;

    void stopCheckCard() throws RemoteException;

    void setEMVData(List<String> tlvList) throws RemoteException;

    void startEMV(int processType, Bundle intent, EMVHandler handler) throws RemoteException;

    void importAppSelection(int index) throws RemoteException;

    byte[] getCardData(String tagName) throws RemoteException;

    void importCardConfirmResult(boolean pass) throws RemoteException;

    void abortEMV() throws RemoteException;

    void importPin(int option, byte[] pin) throws RemoteException;

    void importCertConfirmResult(int option) throws RemoteException;

    boolean updateAID(int operation, int aidType, String aid) throws RemoteException;

    boolean updateRID(int operation, String rid) throws RemoteException;

    abstract class Stub extends Binder implements IEMV {
        private static final String DESCRIPTOR = "com.galvoro.smartpos.deviceservice.aidl.IEMV";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A non-local binder gives null here; AIDL-generated code would wrap it in a Proxy.
         */
        public static IEMV asInterface(IBinder obj) {
            return obj == null ? null : (IEMV) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
