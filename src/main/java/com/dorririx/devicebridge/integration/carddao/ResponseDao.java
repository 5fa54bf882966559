/*
 * Callback contract delivering the switch reply with an IPrinter handle, a string-to-string
 * printRequest map and an Android context.
 */
package com.dorririx.devicebridge.integration.carddao;

import android.content.Context;

import com.galvoro.smartpos.deviceservice.aidl.IPrinter;

import java.util.HashMap;

public interface ResponseDao {
    void transactionResponse(IPrinter printer, String responseFromSwitch, HashMap<String, String> printRequest, Context context);
}
