/*
 * Loads keys into a remote pinpad from hex strings: each method converts its input with
 * Utility.hexStr2Byte, calls the matching IPinpad load method, logs the outcome and returns the
 * success flag. The master key goes into slot masterKeyID. setWorkKey names that same slot as the
 * parent of the work key in slot workKeyId, which matches RemoteKeyHandler's order of master key
 * first, then work key. The latest result is held in the shared bRet field.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.galvoro.smartpos.deviceservice.aidl.IPinpad;

public class KeyInjection {

    private IPinpad ipinpad_;
    private boolean bRet = false;
    private Context context_;
    private int masterKeyID = 0x61;
    private int workKeyId = 1;
    private String TEK = "";

    public KeyInjection(Context context, IPinpad ipinpad) {
        context_ = context;
        ipinpad_ = ipinpad;
    }

    public boolean loadTEK(){
        try {
            bRet = ipinpad_.loadTEK(0, Utility.hexStr2Byte(TEK), null);
            if(bRet){
                Log.d("loadTEKKey", "successful");
            } else {
                Log.d("loadTEKKey", "Failed");
            }
        } catch (RemoteException e) {
            Log.d("LoadTEKException", e.getMessage());
            return false;
        }
        return bRet;
    }

    public boolean loadMasterKey(String tmk) {
        try {
            bRet = ipinpad_.loadMainKey(masterKeyID, Utility.hexStr2Byte(tmk), null);
            if(bRet){
                Log.d("LoadMasterKey", "successful");
            } else {
                Log.d("LoadMasterKey", "Failed");
            }
        } catch (RemoteException e) {
            Log.d("LoadMasterKeyException", e.getMessage());
            return false;
        }
        return bRet;
    }

    public boolean setWorkKey(String tpk) {
        // Resetting bRet here makes a RemoteException below return false instead of whatever an
        // earlier load left in the shared field.
        bRet = false;
        try {
            bRet = ipinpad_.loadWorkKey(2, masterKeyID, workKeyId, Utility.hexStr2Byte(tpk), null);
            if(bRet){
                Log.d("loadWorkKey", "successful");
            } else {
                Log.d("loadWorkKey", "Failed");
            }
        } catch (RemoteException e) {
            Log.d("LoadWorkKeyException", e.getMessage());
            return bRet;
        }
        return bRet;
    }

    public boolean loadDukpt(String dukptKey_, String initialKsn) {
        int dukKeyID_ = 1;
        try {
            Bundle bd = new Bundle();
            bd.putBoolean("isPlainKey", true);
            // The KSN bytes come before the key bytes in this call, so swapping the two string
            // arguments would load the wrong values.
            bRet = ipinpad_.loadDukptKey(dukKeyID_, Utility.hexStr2Byte(initialKsn), Utility.hexStr2Byte(dukptKey_), null);
            if (bRet) {
                Log.d("loadDukptKey", "successful");
            } else {
                Log.d("loadDukptKey", "Failed");
            }
        } catch (RemoteException e) {
            Log.d("LoadDukptKeyException", e.getMessage());
        }
        return bRet;
    }
}
