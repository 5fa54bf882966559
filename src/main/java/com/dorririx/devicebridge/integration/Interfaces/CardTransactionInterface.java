package com.dorririx.devicebridge.integration.Interfaces;

import android.view.View;

import java.util.HashMap;

public interface CardTransactionInterface {
    void SendCardTransaction(View v, HashMap<String,String> cardJsonRequest, String transType, Boolean isManual, int cardTimeout, String baseURL,Boolean preauth,Class<?> mClass);
}
