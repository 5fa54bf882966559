package com.dorririx.devicebridge.integration.Utils;

/**
 * Hex conversions for card data, PIN blocks and keys.
 */
public class Utility {

    // Upper-case hex of the bytes; null gives "".
    public static String byte2HexStr(byte[] data) {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    public static byte[] hexStr2Byte(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
