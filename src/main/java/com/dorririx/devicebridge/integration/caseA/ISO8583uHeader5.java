/*
 * Sets a fixed ten-character header on ISO8583u and reports its header length as five.
 */
package com.dorririx.devicebridge.integration.caseA;

public class ISO8583uHeader5 extends ISO8583u {
    public ISO8583uHeader5() {
        header = "6000800000";
    }

    @Override
    protected int getHeaderLen() {
        return 5;
    }
}
