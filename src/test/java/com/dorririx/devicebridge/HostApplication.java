package com.dorririx.devicebridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.dorririx.devicebridge.integration.DeviceApplication;

import standin.DeviceServiceStandIn;

/**
 * The host's part in tests and the example: registers a new stand-in device service as the
 * service bound for the component DeviceApplication names, before DeviceApplication binds it.
 */
public class HostApplication extends DeviceApplication {
    public static DeviceServiceStandIn device;

    @Override
    public void onCreate() {
        device = new DeviceServiceStandIn();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(
                "com.galvoro.smartpos.deviceservice", "com.verifone.smartpos.service.VerifoneDeviceService"), device);
        super.onCreate();
    }
}
