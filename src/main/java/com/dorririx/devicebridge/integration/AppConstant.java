package com.dorririx.devicebridge.integration;

/**
 * Application-wide constants. TAG starts empty, so DeviceApplication derives it from the package
 * name and version on start.
 */
public class AppConstant {
    public static String TAG = "";
}
