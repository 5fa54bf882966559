/*
 * Loads EMV application (AID) parameters and public-key (RID) records into a payment device
 * service through the IEMV interface held by this object, or clears them. setAID and setRID each
 * take a flag: 3 sends a clear request and returns, and any other value builds the hard-coded
 * records and pushes them one by one. Each record is collected as tag and value pairs in an
 * EMVParamAppCaseA or EMVParamKeyCaseA, serialised with getTlvString and passed to updateAID or
 * updateRID. Results are only logged, since both methods are void. Clearing and reloading
 * therefore takes two calls, with flag 3 first and then any other value.
 */
package com.dorririx.devicebridge.integration.usecase;

import android.os.RemoteException;
import android.util.Log;

import com.dorririx.devicebridge.integration.basic.EMVParamKey;
import com.dorririx.devicebridge.integration.caseA.EMVParamAppCaseA;
import com.dorririx.devicebridge.integration.caseA.EMVParamKeyCaseA;
import com.galvoro.smartpos.deviceservice.aidl.IEMV;

public class EmvSetAidRid {

    /**
     * The single service handle shared by setAID and setRID. Every device call goes through it,
     * and nothing here reassigns it after construction.
     */
    IEMV iemv;

    /**
     * Log tag for the TLV dumps built in setAID and for the push results in setRID.
     */
    private static final String TAG = "EMV-SetAidRid";

    /**
     * Stores the handle without checking it. If it is null, the first call in either method throws
     * NullPointerException, and that exception is not caught because both methods catch only
     * RemoteException.
     */
    public EmvSetAidRid(IEMV iemv) {
        this.iemv = iemv;
    }

    /**
     * Only the value 3 is tested. Every other value, including 0 or negative numbers, runs the
     * same load path. The argument is not forwarded to the service, because each record sets its
     * own append/remove/clear flag of 1.
     */
    public void setAID(int flag) {

        // 3 clears all AIDs
        if (flag == 3) {
            // Sends two clear requests, aid type 1 and then aid type 2, as the log texts pair them
            // with smart and contactless AIDs. A false result from the first call still lets the
            // second run. A RemoteException from the first call skips the second, because both
            // calls share this try block.
            boolean isSuccess = false;
            try {
                isSuccess = iemv.updateAID(3, 1, null);
                Log.d("TAG","Clear AID (smart AID):"+isSuccess);

                isSuccess = iemv.updateAID(3, 2, null);
                Log.d("TAG","Clear AID (CTLS):"+isSuccess);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Returning here keeps a clear request from falling through into the load path below.
            return;
        }

        // The array has 20 slots, but only slots 0 to 7 are filled, and the push loop reads
        // exactly those eight. To add a record, fill the next free slot and raise the loop bound
        // to match. A bound above the last filled slot reaches a null element and throws
        // NullPointerException, which is not caught.
        EMVParamAppCaseA emvParamAppUMSList[] = new EMVParamAppCaseA[20];

        // Every record follows the same pattern: a comment used only in log lines, flag 1, an aid
        // type, then appended tag and value pairs that getTlvString later serialises. This first
        // record is type 1.
        emvParamAppUMSList[0] = new EMVParamAppCaseA();
        emvParamAppUMSList[0].setComment("PBOC credit or debit");
        emvParamAppUMSList[0].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[0].setAidType(1);
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_AID_9F06, "A000000333010106");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        // The tag is passed as a bare integer instead of a named constant. The same tag and value
        // pair recurs in most of the type-1 records and in entries 6 and 7.
        emvParamAppUMSList[0].append(0x9F08, "0020");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "D84000A800");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "D84004F800");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000001");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[0].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");

        // Dumps the serialised record as soon as it is built. The record is only sent later, in
        // the push loop, and nothing changes it in between, so this line shows what updateAID will
        // receive.
        Log.d(TAG, emvParamAppUMSList[0].getTlvString());

        // Registered under aid type 2, the type the clear path pairs with contactless. It carries
        // tags that entry 0 lacks, such as 0xDF1B, 0xDF1A, 9F09, 9F5A, 9F66, DF04, 9F35, 9F40 and
        // 9F33. Its TAC values differ from the later type-1 records.
        emvParamAppUMSList[1] = new EMVParamAppCaseA();
        emvParamAppUMSList[1].setComment("Visa Plus");
        emvParamAppUMSList[1].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[1].setAidType(2);
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000000038010");

        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000000050000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[1].append(0xDF1B, "000000000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "01");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_VerNum_9F09, "0140");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B, "00000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG__9F5A, "A0000000038010");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16, "01");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG__DF04, "000000000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_AppTermCap_9F33, "E040C8");
        emvParamAppUMSList[1].append(0xDF1A, "000000000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_AppTermAddCap_9F40, "FF00F0A001");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG__9F66, "26000080");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_AppTerminalType_9F35, "22");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,"D84004F800");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_Threshold_DF15, "00000000");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_TAC_Default_DF11, "D84004A800");
        emvParamAppUMSList[1].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13, "0010000000");

        Log.d(TAG, emvParamAppUMSList[1].getTlvString());

        // VERVE Ug
        emvParamAppUMSList[2] = new EMVParamAppCaseA();
        // Uses the same tags as entry 0, with different TAC and floor-limit values, and adds the
        // 9F33, 5F2A and 9F1A pairs.
        emvParamAppUMSList[2].setComment("Verve Ug");
        emvParamAppUMSList[2].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[2].setAidType(1);
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000003710001");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[2].append(0x9F08, "0020");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_AppTermCap_9F33, "E040C8");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[2].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");

        Log.d(TAG, emvParamAppUMSList[2].getTlvString());

        // VISA
        emvParamAppUMSList[3] = new EMVParamAppCaseA();
        // Carries the same tags and values as entry 2, with only the AID changed. It is the one
        // record that is not dumped to the log before the push loop.
        emvParamAppUMSList[3].setComment("VISA");
        emvParamAppUMSList[3].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[3].setAidType(1);
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000000031010");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[3].append(0x9F08, "0020");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");
        emvParamAppUMSList[3].append(EMVParamAppCaseA.TAG_AppTermCap_9F33, "E040C8");

        // MASTER CARD
        emvParamAppUMSList[4] = new EMVParamAppCaseA();
        // Another type-1 record whose parameter values match entries 2 and 3. Only the AID and the
        // comment differ.
        emvParamAppUMSList[4].setComment("EXAMPLE BANK MASTER CARD");
        emvParamAppUMSList[4].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[4].setAidType(1);
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_AID_9F06, "D4106412201010");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[4].append(0x9F08, "0020");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");
        emvParamAppUMSList[4].append(EMVParamAppCaseA.TAG_AppTermCap_9F33, "E040C8");

        Log.d(TAG, emvParamAppUMSList[4].getTlvString());

        // MASTER CARD
        emvParamAppUMSList[5] = new EMVParamAppCaseA();
        // Its AID is registered again in entry 6 under aid type 2, so the service gets one record
        // for each type.
        emvParamAppUMSList[5].setComment("MASTER CARD 1");
        emvParamAppUMSList[5].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[5].setAidType(1);
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000000041010");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[5].append(0x9F08, "0020");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");
        emvParamAppUMSList[5].append(EMVParamAppCaseA.TAG_AppTermCap_9F33, "E040C8");

        Log.d(TAG, emvParamAppUMSList[5].getTlvString());


        // MASTER CARD CLESS
        emvParamAppUMSList[6] = new EMVParamAppCaseA();
        // The type-2 copy of entry 5's AID, with the same values except that it has no 9F33 pair.
        emvParamAppUMSList[6].setComment("MASTER CARD CONTACTLESS");
        emvParamAppUMSList[6].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[6].setAidType(2);
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000000041010");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[6].append(0x9F08, "0020");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[6].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");

        Log.d(TAG, emvParamAppUMSList[6].getTlvString());

        // VISA CLESS
        emvParamAppUMSList[7] = new EMVParamAppCaseA();
        // The type-2 copy of entry 3's AID, with entry 3's values except that it has no 9F33 pair.
        emvParamAppUMSList[7].setComment("VISA CONTACTLESS");
        emvParamAppUMSList[7].setFlagAppendRemoveClear(1);
        emvParamAppUMSList[7].setAidType(2);
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_AID_9F06, "A0000000031010");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_ASI_DF01, "00");
        emvParamAppUMSList[7].append(0x9F08, "0020");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_TAC_Default_DF11,  "FCF0E40800");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_TAC_Online_DF12,  "FCF8E4F880");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_TAC_Denial_DF13,  "0010000000");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_FloorLimit_9F1B,  "00000100");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_Threshold_DF15,  "00000000");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_MaxTargetPercentage_DF16,  "99");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_TargetPercentage_DF17, "99");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_DefaultDDOL_DF14, "9F3704");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG__DF18, "01");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_ECTransLimit_9F7B, "000000100000");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_CTLSFloorLimit_DF19, "000000100000");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_CTLSTransLimit_DF20, "000999999999");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_CTLSCVMLimit_DF21, "000000100000");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_CurrencyCodeTerm_5F2A, "0800");
        emvParamAppUMSList[7].append(EMVParamAppCaseA.TAG_CountryCodeTerm_9F1A, "0800");

        Log.d(TAG, emvParamAppUMSList[7].getTlvString());

        // RetValue holds only the latest result. Nothing is returned, so callers cannot tell from
        // this method whether any record was accepted, and the outcome appears only in the log.
        boolean RetValue = false;
        int i;
        // One try block covers the whole loop. A false return is logged and the loop goes on to
        // the next record. A RemoteException ends the loop: for example, if the call for entry 2
        // throws, entries 3 to 7 are never sent.
        try {
            for (i=0; i < 8; i++) {
                // Each call passes the record's own flag, which is 1 for every entry here, its aid
                // type and its serialised TLV string.
                RetValue = iemv.updateAID(emvParamAppUMSList[i].getFlagAppendRemoveClear(),
                        emvParamAppUMSList[i].getAidType(),
                        emvParamAppUMSList[i].getTlvString());
                Log.d("TAG",""+RetValue);
                if (RetValue) {
                    Log.d("TAG","update AID success:"+ emvParamAppUMSList[i].getComment());
                } else {
                    Log.e("TAG","updateAID false:"+ emvParamAppUMSList[i].getComment());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A second loading stage for AIDs given as ready-made strings: the first list is sent as
        // aid type 1, the second as aid type 2.
        String[] AID_SmartCard = new String[]{};
        String[] AID_CTLS_Card = new String[]{};

        // The test reads i2 before decrementing it: 2 > 0 runs a pass, 1 > 0 runs a second, and 0
        // > 0 stops. The loop therefore makes exactly two passes, the first over AID_SmartCard
        // with type 1 and the second over the list chosen at the bottom of the first pass.
        int i2 = 2;
        String[] aidList = AID_SmartCard;
        int aidType = 1;
        while (i2-- > 0) {
            for (String aid: aidList) {
                // Resetting the result to false makes an entry whose call throws log as a failure,
                // instead of repeating the previous entry's result.
                RetValue = false;
                // Empty strings are skipped without a call or a log line. A null element would
                // throw NullPointerException on length(), and it would escape because nothing here
                // catches it.
                if (aid.length() == 0) {
                    continue;
                }

                // Unlike the first stage, each entry has its own try block, so a RemoteException
                // on one string is printed and the loop moves on to the next.
                try {
                    EMVParamAppCaseA emvParamAppUMS = new EMVParamAppCaseA();
                    emvParamAppUMS.setFlagAppendRemoveClear(1);
                    emvParamAppUMS.setAidType(aidType);
                    // The element goes into the record whole, through the one-argument append, not
                    // as a tag and value pair. It is serialised by getTlvString like the records
                    // above.
                    emvParamAppUMS.append(aid);
                    RetValue = iemv.updateAID(emvParamAppUMS.getFlagAppendRemoveClear(),
                            emvParamAppUMS.getAidType(),
                            emvParamAppUMS.getTlvString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                Log.d("TAG",""+RetValue);
                if (RetValue) {
                    Log.d("TAG","update AID success");
                } else {
                    Log.e("TAG","updateAID false");
                }
            }
            // Switches the type and the list only after the first pass. The second pass sets them
            // again, which has no effect because the loop then ends.
            aidType = 2;
            // CTLS
            aidList = AID_CTLS_Card;
        }
    }

    /**
     * Follows the same flag contract as setAID: 3 clears and returns, and any other value builds
     * four key records, each with flag 1, and pushes them in turn. The result is only logged.
     */
    public void setRID(int flag) {
        EMVParamKeyCaseA emvParamKeyUMS;

        // 3 clears all RIDs
        if (flag == 3) {
            // Clearing keys takes a single call with no type argument, where clearing AIDs takes
            // one call for each aid type.
            boolean isSuccess = false;
            try {
                isSuccess = iemv.updateRID(3, null);
                Log.d("TAG","Clear RID :"+isSuccess);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        // Key records are filled through public fields, comment and flagAppendRemoveClear, not
        // setters. The push reads those same fields back. This record carries seven tags: RID,
        // index, expiry date, algorithm, key, exponent and hash.
        emvParamKeyUMS = new EMVParamKeyCaseA();
        emvParamKeyUMS.comment = "PBOC credit or debit";
        emvParamKeyUMS.flagAppendRemoveClear = 1;
        emvParamKeyUMS.append(EMVParamKey.TAG_RID_9F06, "A000000333");
        emvParamKeyUMS.append(EMVParamKey.TAG_Index_9F22, "0B");
        emvParamKeyUMS.append(EMVParamKey.TAG_ExpiryDate_DF05, "3230323931323331");
        emvParamKeyUMS.append(EMVParamKey.TAG_Algorithm_DF07, "01");
        emvParamKeyUMS.append(EMVParamKey.TAG_KEY_DF02, "CF9FDF46B356378E9AF311B0F981B21A" +
                "1F22F250FB11F55C958709E3C7241918" +
                "293483289EAE688A094C02C344E2999F" +
                "315A72841F489E24B1BA0056CFAB3B47" +
                "9D0E826452375DCDBB67E97EC2AA66F4" +
                "601D774FEAEF775ACCC621BFEB65FB00" +
                "53FC5F392AA5E1D4C41A4DE9FFDFDF13" +
                "27C4BB874F1F63A599EE3902FE95E729" +
                "FD78D4234DC7E6CF1ABABAA3F6DB29B7" +
                "F05D1D901D2E76A606A8CBFFFFECBD91" +
                "8FA2D278BDB43B0434F5D45134BE1C27" +
                "81D157D501FF43E5F1C470967CD57CE5" +
                "3B64D82974C8275937C5D8502A1252A8" +
                "A5D6088A259B694F98648D9AF2CB0EFD" +
                "9D943C69F896D49FA39702162ACB5AF2" +
                "9B90BADE005BC157");
        emvParamKeyUMS.append(EMVParamKey.TAG_Exponent_DF04, "03");
        emvParamKeyUMS.append(EMVParamKey.TAG_Hash_DF03, "BD331F9996A490B33C13441066A09AD3" +
                "FEB5F66C");

        // Built with the same seven tags as the first record.
        EMVParamKeyCaseA emvParamKeyUMSVerve = new EMVParamKeyCaseA();
        emvParamKeyUMSVerve.comment = "Verve";
        emvParamKeyUMSVerve.flagAppendRemoveClear = 1;
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_RID_9F06, "A000000371");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_Index_9F22, "04");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_ExpiryDate_DF05, "171231");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_Algorithm_DF07, "01");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_KEY_DF02, "D2DA0134B4DFC93A75EE8960C99896D5" +
                "0A91527B87BA7B16CDB77E5B6FDB750E" +
                "B70B54026CADDA1D562C77A2C6DA541E" +
                "94BC415D43E68489B16980F2E887C09E" +
                "4CF90E2E639B179277BBA0E982CCD1F8" +
                "0521D1457209125B3ABCD309E1B92B5A" +
                "EDA2EB1CBF933BEAD9CE7365E52B7D17" +
                "FCB405AA28E5DE6AA3F08E764F745E70" +
                "859ABCBA41E570A6E4367B3D6FECE723" +
                "B73ABF3EB53DCDE3816E8A813460447" +
                "021509D0DFDF2EEEE74CC35485FB55C2" +
                "6836EB3BF9C7DEBEE6C0B77B7BE05923" +
                "3801CF76B321FCA25FB1E63117AE1865" +
                "E231EC39D7B1FB84256C2BE72BF8EC77" +
                "1548DB9F00BEF77C509FADA15E2B53FF" +
                "950D383F96211D3");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_Exponent_DF04, "03");
        emvParamKeyUMSVerve.append(EMVParamKey.TAG_Hash_DF03, "F5BAB84ECE5F8BD45511E5CA8" +
                "61B80C7E6C51F55");

        // This record carries only the RID tag, with no index, key, exponent or hash. It is built
        // third but pushed last.
        EMVParamKeyCaseA emvParamHFBMasterCard = new EMVParamKeyCaseA();
        emvParamHFBMasterCard.comment = "EXAMPLE BANK MASTER CARD RID";
        emvParamHFBMasterCard.flagAppendRemoveClear = 1;
        emvParamHFBMasterCard.append(EMVParamKey.TAG_RID_9F06, "D410641220");

        // Built with the same seven tags as the first record.
        EMVParamKeyCaseA emvParamKeyUMSVisa = new EMVParamKeyCaseA();
        emvParamKeyUMSVisa.comment = "VISA";
        emvParamKeyUMSVisa.flagAppendRemoveClear = 1;
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_RID_9F06, "A000000003");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_Index_9F22, "04");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_ExpiryDate_DF05, "151231");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_Algorithm_DF07, "01");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_KEY_DF02, "AB9EFC1DF01A2F455EE6AD070DD890F6" +
                "3964CB59D96148FF9FFCDD0BD7B58CA3" +
                "FC105898C8853E9A82DAB83F3A17F0DB" +
                "8F7119D58603608EDAA5A7E874582680" +
                "F9ACEBEF0B6F3B3AA6DFE35B9700C8F8" +
                "30199E5E64FE1F6C4F87E801732B4FF4" +
                "F2E2686E8C4CA21F45B051999EDD48FF" +
                "0FACE5B50D281E60838C380973CB3263");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_Exponent_DF04, "03");
        emvParamKeyUMSVisa.append(EMVParamKey.TAG_Hash_DF03, "50B7B13F6F8370DEE1D4D35F2D" +
                "989C04005DC50E");

        // bRet is reused across the four pushes. Each result is logged straight away and then
        // overwritten.
        boolean bRet;
        // Each push has its own try block, so a RemoteException on one record logs that record's
        // comment and moves on. The four are sent in this order: the first record, Verve, Visa,
        // then the RID-only record.
        try {
            bRet = iemv.updateRID(emvParamKeyUMS.flagAppendRemoveClear, emvParamKeyUMS.getTlvString());
            if (bRet) {
                // Both success and failure messages include the full serialised record, so the key
                // value appears in the log as well.
                Log.d(TAG, "update RID success for " + emvParamKeyUMS.getTlvString());
            } else {
                Log.e(TAG, "update RID fails for " + emvParamKeyUMS.getTlvString());
            }

        } catch (RemoteException e) {
            Log.e(TAG, "update RID for " + emvParamKeyUMS.comment + ", exception!");
            e.printStackTrace();
        }


        try {
            bRet = iemv.updateRID(emvParamKeyUMSVerve.flagAppendRemoveClear, emvParamKeyUMSVerve.getTlvString());
            if (bRet) {
                Log.d(TAG, "update RID success for VERVE " + emvParamKeyUMSVerve.getTlvString());
            } else {
                Log.e(TAG, "update RID fails for VERVE: " + emvParamKeyUMSVerve.getTlvString());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "update RID for " + emvParamKeyUMSVerve.comment + ", exception!");
            e.printStackTrace();
        }


        try {
            bRet = iemv.updateRID(emvParamKeyUMSVisa.flagAppendRemoveClear, emvParamKeyUMSVisa.getTlvString());
            if (bRet) {
                Log.d(TAG, "update RID success for VISA " + emvParamKeyUMSVisa.getTlvString());
            } else {
                Log.e(TAG, "update RID fails for VISA: " + emvParamKeyUMSVisa.getTlvString());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "update RID for " + emvParamKeyUMSVisa.comment + ", exception!");
            e.printStackTrace();
        }

        try {
            // The last push sends the record built at the RID-only step. Its outcome is logged
            // under the same wording as the Visa push above.
            bRet = iemv.updateRID(emvParamHFBMasterCard.flagAppendRemoveClear, emvParamHFBMasterCard.getTlvString());
            if (bRet) {
                Log.d(TAG, "update RID success for VISA " + emvParamHFBMasterCard.getTlvString());
            } else {
                Log.e(TAG, "update RID fails for VISA: " + emvParamHFBMasterCard.getTlvString());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "update RID for " + emvParamHFBMasterCard.comment + ", exception!");
            e.printStackTrace();
        }

    }

}
