/*
 * Runs terminal setup in two steps: runUpdates first writes EMV AID and RID entries through
 * EmvSetAidRid on the shared DeviceApplication device service, then hands that service to a
 * RemoteKeyHandler, which downloads and injects keys. A RemoteException in the AID/RID step is
 * only printed, so the key download still runs.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.dorririx.devicebridge.integration.DeviceApplication;
import com.dorririx.devicebridge.integration.usecase.EmvSetAidRid;

public class InitializeUpdates {

    private Context mContext;
    private RemoteKeyHandler keyHandler;

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    public InitializeUpdates(Context context) {
        mContext = context;
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    public void runUpdates() {
        updateAIDRID();
        // Dialogs are off here. Passing false as the automatic flag makes
        // KeyDownloadStatus.getStatus return false in every case, so keys are fetched on each
        // call.
        keyHandler = new RemoteKeyHandler(mContext, false);
        keyHandler.connectService(DeviceApplication.getInstance().deviceService, false);
    }

    public void updateAIDRID() {
        try {
            EmvSetAidRid setAidRid = new EmvSetAidRid(DeviceApplication.getInstance().deviceService.getEMV());
            setAidRid.setAID(1);
            setAidRid.setRID(1);
        } catch (RemoteException exp) {
            exp.printStackTrace();
        }
        Log.e("FirstRun", "This is the first run");
    }
}
