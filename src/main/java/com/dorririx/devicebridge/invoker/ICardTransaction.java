/*
 * Declares the two calls a card transaction invoker exposes: one hands over the transaction data
 * and reader settings, and the other runs the transaction.
 */
package com.dorririx.devicebridge.invoker;

import java.util.HashMap;

public interface ICardTransaction {
   void prepareTranData(
           HashMap<String, String> TranData,
           String ReaderMode,
           Boolean isPinRequest, int pinLength,
           String endPoint, Boolean sendToSwitch, Class responseDao
   );
    void doTransaction();
}
