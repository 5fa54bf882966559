package com.dorririx.devicebridge.integration.callback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dorririx.devicebridge.integration.carddao.CardSDKResponseDao;

import org.json.simple.JSONObject;

/**
 * Holds the last card-SDK result in static fields, so all instances share one slot and each
 * response overwrites the previous one.
 */
public class CardRequestCallBack implements CardSDKResponseDao {
    private Context mContext;
    private Handler dialogHandler;
    static JSONObject cardRequest= null;
    static String responseFromSwitch = null;
    static volatile Boolean isResponseReceived = false;

    @Override
    public void transactionResponse(JSONObject printer, String responseFromSwitch, Context context) {
        // This callback only ever sets the flag to true; clearing it before the next transaction
        // is left to callers of setIsResponseReceived. The flag is set last, so a caller that
        // sees it also sees this request and reply.
        setCardRequest(printer);
        setResponseFromSwitch(responseFromSwitch);
        setIsResponseReceived(true);
        Log.d("CardCallBack", "request of " + printer.size() + " fields");
    }

    public static JSONObject getCardRequest() {
        return cardRequest;
    }

    public static void setCardRequest(JSONObject cardRequest) {
        CardRequestCallBack.cardRequest = cardRequest;
    }

    public static String getResponseFromSwitch() {
        return responseFromSwitch;
    }

    public static void setResponseFromSwitch(String responseFromSwitch) {
        CardRequestCallBack.responseFromSwitch = responseFromSwitch;
    }

    public static Boolean getIsResponseReceived() {
        return isResponseReceived;
    }

    public static void setIsResponseReceived(Boolean isResponseReceived) {
        CardRequestCallBack.isResponseReceived = isResponseReceived;
    }
}
