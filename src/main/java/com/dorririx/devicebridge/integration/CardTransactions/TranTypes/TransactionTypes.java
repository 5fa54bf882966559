/*
 * Turns a two-character code into a transaction type name: each tranType call refills the
 * instance's HashMap with five fixed pairs, then returns the entry for the code, or null when the
 * code is unknown.
 */
package com.dorririx.devicebridge.integration.CardTransactions.TranTypes;

import java.util.HashMap;

public class TransactionTypes {
    HashMap<String,String> tranTypes = new HashMap<>();

    public String tranType(String trantype){
        setTranTypes();
        return tranTypes.get(trantype);
    }

    // Maps processing codes to transaction type names
    private void setTranTypes(){
        tranTypes.put("31", "T_BALANCE");
        tranTypes.put("01", "T_WITHDRAW");
        tranTypes.put("48", "T_MINISTATEMENT");
        tranTypes.put("00", "T_PURCHASE");
        tranTypes.put("50", "T_PAYEMENT");
    }
}
