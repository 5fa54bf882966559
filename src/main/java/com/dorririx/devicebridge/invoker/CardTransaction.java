/*
 * Adapts the ICardTransaction calls onto a CardTransactions instance built from the caller's
 * Context. At construction it also looks up the device service held by the DeviceApplication
 * singleton.
 */
package com.dorririx.devicebridge.invoker;

import android.content.Context;
import android.os.Handler;

import com.dorririx.devicebridge.integration.CardTransactions.CardTransactions;
import com.dorririx.devicebridge.integration.DeviceApplication;
import com.dorririx.devicebridge.integration.callback.CardRequestCallBack;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;

import java.util.HashMap;

public class CardTransaction implements ICardTransaction {

    private IDeviceService idevice;
    private Handler handler;
    private CardTransactions cardTransactions;


    public CardTransaction(Context context)
    {
        cardTransactions=new CardTransactions(context);
        // The field is still null at this point in every new instance, so the lookup runs once on
        // each construction.
        if(idevice==null)
            connectService();
    }
    @Override
    public void prepareTranData(
             HashMap<String, String> TranData,
            String ReaderMode,
            Boolean isPinRequest, int pinLength,
             String endPoint, Boolean sendToSwitch, Class responseDao
    ) {

        // The other parameters pass through in the same order, with null as the leading argument
        // and CardRequestCallBack.class as the last one.
        cardTransactions.SendCardTransaction(null, TranData, ReaderMode, isPinRequest, pinLength, endPoint, sendToSwitch, CardRequestCallBack.class);

    }

    @Override
    public void doTransaction() {
        cardTransactions.doTransaction();
    }

    private void connectService() {
        try {
            idevice=DeviceApplication.getInstance().deviceService;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
