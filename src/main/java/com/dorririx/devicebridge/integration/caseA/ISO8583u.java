package com.dorririx.devicebridge.integration.caseA;

/**
 * Base of the ISO 8583 message formats: each format sets its header and reports its length.
 */
public abstract class ISO8583u {
    protected String header;

    protected abstract int getHeaderLen();
}
