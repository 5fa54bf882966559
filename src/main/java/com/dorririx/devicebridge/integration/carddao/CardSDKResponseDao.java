/*
 * Callback contract handing over a card transaction's JSON request, the switch's reply text and an
 * Android context.
 */
package com.dorririx.devicebridge.integration.carddao;

import android.content.Context;

import org.json.simple.JSONObject;

public interface CardSDKResponseDao {
    void transactionResponse(JSONObject request, String responseFromSwitch, Context context);
}
