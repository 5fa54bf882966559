package com.dorririx.devicebridge.integration.printer;

/**
 * The folder of the printer's fonts on the device. The device's printer loads them from there.
 */
public class PrinterFonts {
    public static String path = "/system/fonts/";
}
