/*
 * Names the int tag numbers of a CA public key entry, for use with EMVParamKeyCaseA.append.
 */
package com.dorririx.devicebridge.integration.basic;

/**
 * Tags of an EMV CA public key (RID) entry.
 */
public class EMVParamKey {
    public static final int TAG_RID_9F06 = 0x9F06;
    public static final int TAG_Index_9F22 = 0x9F22;
    public static final int TAG_ExpiryDate_DF05 = 0xDF05;
    public static final int TAG_Algorithm_DF07 = 0xDF07;
    /**
     * With a 128-byte value, append writes this tag as DF028180, using the 81 prefix because 0x80
     * > 0x7F.
     */
    public static final int TAG_KEY_DF02 = 0xDF02;
    public static final int TAG_Exponent_DF04 = 0xDF04;
    public static final int TAG_Hash_DF03 = 0xDF03;
}
