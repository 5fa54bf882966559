/*
 * Runs one card transaction per call. SendCardTransaction stores the request settings in fields,
 * builds a TransactionController from them and the shared static handler, then calls
 * doTransaction. doTransaction passes the stored type and status flag to that controller. Messages
 * sent to the handler are only logged.
 */
package com.dorririx.devicebridge.integration.CardTransactions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.dorririx.devicebridge.integration.CardTransactions.transaction_controller.TransactionController;
import com.dorririx.devicebridge.integration.Interfaces.CardTransactionInterface;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;

import java.util.HashMap;

public class CardTransactions implements CardTransactionInterface  {
    private static final String TAG = "CARD_TRAN";

    private static IDeviceService idevice;

    private Context context;
    TransactionController transactionController;
    private JsonObject response = null;
    public HashMap<String,String> tranRequest = null;
    String trantype = null;
    String cardReadMode = null;
    private boolean respStatus = false;
    int pinlength = 4;
    String transactionUrl = null;



    /**
     * The context is not checked here; a null one makes getContext throw later.
     */
    public CardTransactions(Context appContext) {
        this.context = appContext;
    }


    @Override
    public void SendCardTransaction(View view, HashMap<String, String> request, String cardReadMode, Boolean isPinRequired, int pinLength, String endPoint, Boolean sendToSwitch, Class<?> responseClass) {
        this.tranRequest = request;
        this.trantype = trantype;
        this.cardReadMode = cardReadMode;
        this.pinlength = pinLength;
        this.transactionUrl = endPoint;

        // A new controller replaces any earlier one, and doTransaction needs this field set first.
        transactionController = new TransactionController(view, handler, this.context, tranRequest, cardReadMode, isPinRequired, pinlength, transactionUrl, sendToSwitch, responseClass);
        Log.d("TranController", tranRequest.toString());
        doTransaction();
    }


    public Context getContext(){
        if(this.context != null ){
            return this.context;
        }else {
            throw new RuntimeException("Initiate context failed");
        }

    }



    public void doTransaction(){


        if(pinlength == 0){
            this.pinlength = 4;
        }

        // respStatus is only ever false in this class, so the controller always receives false.
        transactionController.doTransaction(this.trantype, this.respStatus);

    }

    /**
     * Static, so all instances share one handler, which logs each message's "msg" bundle string
     * under TAG.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG , msg.getData().getString("msg"));

        }
    };
}
