/*
 * Keeps the EMV, PIN pad, printer and beeper handles of the bound device service in static fields,
 * so any class can reach them without a reference to the application. initDevices fills all four
 * from DeviceApplication's service, and reset sets them back to null. Code that reads a field
 * before initDevices has run, or after reset, gets null.
 */
package com.dorririx.devicebridge.integration;

import android.os.RemoteException;

import com.galvoro.smartpos.deviceservice.aidl.IBeeper;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;
import com.galvoro.smartpos.deviceservice.aidl.IEMV;
import com.galvoro.smartpos.deviceservice.aidl.IPinpad;
import com.galvoro.smartpos.deviceservice.aidl.IPrinter;

/**
 * Holds the device handles taken from the application's bound device service.
 */
public class DeviceHelper {
    public static IEMV emv;
    public static IPinpad pinpad;
    public static IPrinter printer;
    public static IBeeper beeper;

    /**
     * Called with no service bound, this leaves every handle null.
     */
    public static void reset() {
        emv = null;
        pinpad = null;
        printer = null;
        beeper = null;
    }

    /**
     * When no service is bound, this throws before touching any field, so the earlier handles stay
     * as they were.
     */
    public static void initDevices(DeviceApplication app) throws RemoteException, DeviceSecurityException {
        IDeviceService service = app.getDeviceService();
        if (service == null) {
            throw new DeviceSecurityException("device service is not bound");
        }
        emv = service.getEMV();
        pinpad = service.getPinpad(1);
        printer = service.getPrinter();
        beeper = service.getBeeper();
    }
}
