/*
 * Reads a device identifier through the Android TelephonyManager, obtained from the Context given
 * at construction; getUniqueId fetches the service on every call and returns its getDeviceId
 * value.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class GetDeviceId {
    private Context myContext;
    TelephonyManager telephonyManager;

    public GetDeviceId(Context context) {
        this.myContext = context;
    }

    public String getUniqueId() {
        telephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        telephonyManager.getSubscriberId();
        return deviceId;
    }
}
