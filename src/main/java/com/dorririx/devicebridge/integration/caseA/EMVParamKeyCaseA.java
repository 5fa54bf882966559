package com.dorririx.devicebridge.integration.caseA;

/**
 * An EMV parameter entry built as TLV text: each appended tag in hex, its BER length and its hex
 * value, in append order.
 */
public class EMVParamKeyCaseA {
    public String comment;
    public int flagAppendRemoveClear;
    private final StringBuilder tlv = new StringBuilder();

    public void append(int tag, String value) {
        String tagHex = Integer.toHexString(tag).toUpperCase();
        if (tagHex.length() % 2 != 0) {
            tagHex = "0" + tagHex;
        }
        int len = value.length() / 2;
        String lenHex = String.format("%02X", len);
        if (len > 0xFF) {
            lenHex = String.format("82%04X", len);
        } else if (len > 0x7F) {
            lenHex = "81" + lenHex;
        }
        tlv.append(tagHex).append(lenHex).append(value);
    }

    public void append(String tlvString) {
        tlv.append(tlvString);
    }

    public String getTlvString() {
        return tlv.toString();
    }
}
