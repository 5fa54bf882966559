/*
 * Extends EMVParamKeyCaseA's TLV builder with the tag numbers of an application entry and with an
 * AID type. It also adds accessors for the inherited comment and flagAppendRemoveClear fields.
 * Entries are built by passing these constants to append(int, String), which writes each tag as
 * upper-case hex: 0x9F06 becomes "9F06", and 0xDF20 becomes "DF20".
 */
package com.dorririx.devicebridge.integration.caseA;

/**
 * An EMV application (AID) entry: the TLV text of EMVParamKeyCaseA with its AID type.
 */
public class EMVParamAppCaseA extends EMVParamKeyCaseA {
    /**
     * Has the same value as EMVParamKey.TAG_RID_9F06, so AID and RID text both begin with tag 9F06
     * when it is appended first.
     */
    public static final int TAG_AID_9F06 = 0x9F06;
    public static final int TAG_ASI_DF01 = 0xDF01;
    public static final int TAG_VerNum_9F09 = 0x9F09;
    public static final int TAG_TAC_Default_DF11 = 0xDF11;
    public static final int TAG_TAC_Online_DF12 = 0xDF12;
    public static final int TAG_TAC_Denial_DF13 = 0xDF13;
    public static final int TAG_DefaultDDOL_DF14 = 0xDF14;
    public static final int TAG_Threshold_DF15 = 0xDF15;
    public static final int TAG_MaxTargetPercentage_DF16 = 0xDF16;
    public static final int TAG_TargetPercentage_DF17 = 0xDF17;
    public static final int TAG__DF18 = 0xDF18;
    public static final int TAG_CTLSFloorLimit_DF19 = 0xDF19;
    public static final int TAG_CTLSTransLimit_DF20 = 0xDF20;
    public static final int TAG_CTLSCVMLimit_DF21 = 0xDF21;
    /**
     * Has the same value as EMVParamKey.TAG_Exponent_DF04.
     */
    public static final int TAG__DF04 = 0xDF04;
    public static final int TAG_FloorLimit_9F1B = 0x9F1B;
    public static final int TAG_ECTransLimit_9F7B = 0x9F7B;
    public static final int TAG_CurrencyCodeTerm_5F2A = 0x5F2A;
    public static final int TAG_CountryCodeTerm_9F1A = 0x9F1A;
    public static final int TAG_AppTermCap_9F33 = 0x9F33;
    public static final int TAG_AppTermAddCap_9F40 = 0x9F40;
    public static final int TAG_AppTerminalType_9F35 = 0x9F35;
    public static final int TAG__9F5A = 0x9F5A;
    public static final int TAG__9F66 = 0x9F66;

    /**
     * Held apart from the TLV text; no append call writes it, so callers must read it through
     * getAidType.
     */
    private int aidType;

    public String getComment() {
        // Reads the public field declared in EMVParamKeyCaseA, so direct field writes show up here
        // too.
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getFlagAppendRemoveClear() {
        return flagAppendRemoveClear;
    }

    /**
     * Only stores the number; nothing in the builder acts on it.
     */
    public void setFlagAppendRemoveClear(int flagAppendRemoveClear) {
        this.flagAppendRemoveClear = flagAppendRemoveClear;
    }

    public int getAidType() {
        return aidType;
    }

    public void setAidType(int aidType) {
        this.aidType = aidType;
    }
}
