/*
 * Declares one method for sending a card transaction with its request fields, card read mode, PIN
 * options, endpoint, switch flag and response class.
 */
package com.dorririx.devicebridge.integration.Interfaces;

import android.view.View;

import java.util.HashMap;

public interface CardTransactionInterface {
    void SendCardTransaction(View view, HashMap<String,String> request, String cardReadMode, Boolean isPinRequired, int pinLength, String endPoint, Boolean sendToSwitch, Class<?> responseClass);
}
