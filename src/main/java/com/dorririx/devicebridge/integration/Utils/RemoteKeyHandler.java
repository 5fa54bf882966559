/*
 * Fetches key material from a key server over HTTPS and injects it into the device pinpad.
 * connectService or connectPinPad sets the static pinpad reference, then downloadTmkTpk consults
 * KeyDownloadStatus. When a download is due, it runs downloadTMK and then downloadTPK on a
 * background thread. Each download goes through sendKeyRequest, which posts the device id and an
 * encrypted token as JSON, and then injectKey, which parses the reply with Gson, decrypts or
 * assembles the key and hands it to KeyInjection. Optional progress and result dialogs are posted
 * to the main looper through dialogHandler.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;
import com.galvoro.smartpos.deviceservice.aidl.IPinpad;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeyHandler {
    //This class downloads the keys and injects them.
    //Call connectService or connectPinPad to download and inject the TMK and TPK into the device.
    private static IDeviceService idevice;
    /**
     * Static, so every RemoteKeyHandler instance shares one pinpad; the most recent connectService
     * or connectPinPad call decides which pinpad injectKey loads keys into.
     */
    private static IPinpad ipinpad;
    private String BASE_URL;
    private KeyInjection keyInjection;
    private Context context;
    private RemoteKeyUtility rku;
    private String tmk = null;
    private String tpk = null;
    private String keyResponse = null;
    private boolean isTekLoaded = false;
    private boolean isTmkLoaded = false;
    private boolean isTpkLoaded = false;
    private boolean isDukptLoaded = false;
    private boolean remoteKeyResp = false;
    private ProgressDialog progressDialog;
    private Handler dialogHandler;
    private KeyDownloadStatus keyDownloadStatus;
    private String close = "Close";
    /**
     * This is unboxed in downloadTmkTpk, so it must not be null.
     */
    private Boolean showDialog_;

    public RemoteKeyHandler(Context context, Boolean showDialog) {
        this.context = context;
        // Bound to the main looper so that dialogs requested from the background download thread
        // are created and shown on the UI thread.
        dialogHandler = new Handler(Looper.getMainLooper());
        showDialog_ = showDialog;

        // When the devicebridge.keyserver.url system property is set, it replaces the default
        // base; sendKeyRequest appends endpoint paths such as /gettmk to it.
        BASE_URL = System.getProperty("devicebridge.keyserver.url", "https://keyserver.example/optimus");
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void connectService(IDeviceService ideviceService, boolean automaticDownload) {
        idevice = ideviceService;
        try {
            // If getPinpad throws, the trace is printed, ipinpad keeps whatever it held before,
            // and the download still goes ahead.
            ipinpad = idevice.getPinpad(1);
        } catch (RemoteException exception) {
            exception.printStackTrace();
        }
        downloadTmkTpk(automaticDownload);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void connectPinPad(IPinpad pinpad, boolean automaticDownload) {
        ipinpad = pinpad;
        downloadTmkTpk(automaticDownload);
    }

    /*Initial Load Master Key with Components*/
    // Builds the key by XOR of the components
    public String generateMasterKeyWithComponents(String c1, String c2, String c3) {
        // Each component must be non-null, since isEmpty is called on all three.
        boolean generateMasterKey = false;
        String generatedMK = null;
        //If 1st two components fail, stop execution and fail
        if (c1.isEmpty() || c2.isEmpty()) {
            System.out.println("First two componenents are empty");
        }

        // If c1 or c2 is empty, neither branch sets generateMasterKey, so the method returns null
        // after only printing the message above.
        if (!c1.isEmpty() && !c2.isEmpty() && !c3.isEmpty()) {
            generateMasterKey = true;
        } else if (!c1.isEmpty() && !c2.isEmpty() && c3.isEmpty()) {
            // Two components: the third is all zeros, so the key is the XOR of the first two.
            c3 = c1.replaceAll(".", "0");
            generateMasterKey = true;
        }

        // Example: c1 "0F", c2 "F0" and c3 "00" give bytes 0x0F ^ 0xF0 = 0xFF, then 0xFF ^ 0x00 =
        // 0xFF, returned as its hex string through Utility.byte2HexStr.
        if(generateMasterKey){
            byte[] cc1 = Utility.hexStr2Byte(c1);
            byte[] cc2 = Utility.hexStr2Byte(c2);
            byte[] cc3 = Utility.hexStr2Byte(c3);
            byte masterKey[] = buildKey(cc1, cc2, cc3);
            generatedMK = Utility.byte2HexStr(masterKey);
        }
        return generatedMK;
    }

    /**
     * The output length follows cc1. cc2 and cc3 must be at least that long, or an
     * ArrayIndexOutOfBoundsException is thrown; any extra bytes in them are ignored. Because XOR
     * is associative and commutative, the order of the components does not change the key.
     */
    public static byte[] buildKey(byte[] cc1, byte[] cc2, byte[] cc3) {
        byte[] firstXorSecond = new byte[cc1.length];
        byte[] result = new byte[cc1.length];
        int i = 0;
        for (byte b1 : cc1) {
            byte b2 = cc2[i];
            firstXorSecond[i] = (byte) (b1 ^ b2);
            i++;
        }
        i = 0;
        for (byte b4 : firstXorSecond) {
            byte b3 = cc3[i];
            result[i] = (byte) (b4 ^ b3);
            i++;
        }
        return result;
    }

    /* This Method downloads the KEK */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void downloadKEK() {
        try {
            sendKeyRequest("/getkek", "tek");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* This Method downloads the TMK */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean downloadTMK() {
        try {
            return sendKeyRequest("/gettmk", "tmk");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /* This Method downloads the TPK */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean downloadTPK() {
        try {
            return sendKeyRequest("/gettpk", "tpk");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean downloadDukptKey_Ksn() {
        try {
            return sendKeyRequest("/getdukpt", "dukpt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean sendKeyRequest(String keyurl, final String keyName) throws IOException {
        String remoteurl = BASE_URL + keyurl;
        Log.d("RemoteKeyUrl", remoteurl);

        // A fresh client is built for every request. The two-second connect timeout makes an
        // unreachable server fail fast, while reading the response may take up to a minute.
        final OkHttpClient client = new OkHttpClient().newBuilder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // The certificate must match this fixed host name
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify("devicebridge.example", sslSession);
                    }
                })
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();

        MediaType MEDIA_TYPE = MediaType.parse("application/json");

        //Post Json code;
        JSONObject postdata = new JSONObject();

        // If reading the device id or encrypting the token throws, the trace is printed and the
        // request is still sent with only the fields added so far, possibly as an empty JSON
        // object.
        try {
            // Each device names itself by its own id, which its token carries too.
            String uniqueId = new GetDeviceId(context).getUniqueId();
            postdata.put("secureUniqueDeviceId", uniqueId);
            rku = new RemoteKeyUtility(context);
            String encrypted_token = rku.encryptTokenWithPublicKey(uniqueId);
            postdata.put("deviceAccessToken", encrypted_token);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, postdata.toString());

        Request request = new Request.Builder()
                .url(remoteurl)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        //Perform request here
        try (Response d_response = client.newCall(request).execute()) {
            // Only a successful 2xx reply reaches injectKey, and its result is also kept in
            // remoteKeyResp. The try-with-resources closes the response. Any exception thrown
            // while executing, reading or injecting is printed and reported as false.
            if (d_response.isSuccessful()) {
                String keyResp = d_response.body().string();
                remoteKeyResp = injectKey(keyResp, keyName);
                return remoteKeyResp;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean injectKey(String respMessage, String keyName) {
        keyResponse = respMessage;
        if (keyResponse != null) {
            keyInjection = new KeyInjection(context, ipinpad);
            // Gson's JsonObject.get returns null for a missing field, so a reply without the
            // expected member makes getAsString throw; when called through sendKeyRequest, that
            // becomes false.
            JsonObject key = new Gson().fromJson(keyResponse, JsonObject.class);
            if (keyName.equalsIgnoreCase("tpk")) {
                tpk = key.get("tpk").getAsString();
                rku = new RemoteKeyUtility(context);
                // The TPK arrives encrypted and is decrypted by RemoteKeyUtility before it is
                // loaded as the work key under the master key slot.
                tpk = rku.decryptToken(tpk);

                // An empty decrypted TPK skips the pinpad call and reports failure.
                if (tpk.isEmpty() || tpk.equalsIgnoreCase("")) {
                    Log.d("KeyInjection", "tpk injection failed");
                    isTpkLoaded = false;
                } else {
                    isTpkLoaded = keyInjection.setWorkKey(tpk);
                }
                return isTpkLoaded;
            } else if (keyName.equalsIgnoreCase("tmk")) {
                String tmk = key.get("tmk").getAsString();
                rku = new RemoteKeyUtility(context);
                // The TMK is decrypted the same way and loaded as the master key that setWorkKey
                // references, which is why downloadTmkTpk requests it before the TPK.
                tmk = rku.decryptToken(tmk);
                isTmkLoaded = keyInjection.loadMasterKey(tmk);
                return isTmkLoaded;
            } else if (keyName.equalsIgnoreCase("dukpt")) {
                // DUKPT components are used as sent, without decryption, and are XOR-combined by
                // generateMasterKeyWithComponents; an empty component3 selects the two-component
                // case.
                String dukcomponent1 = key.get("component1").getAsString();
                String dukcomponent2 = key.get("component2").getAsString();
                String dukcomponent3 = key.get("component3").getAsString();
                String ksn_ = key.get("ksn").getAsString();
                String dukptKey_ = generateMasterKeyWithComponents(dukcomponent1, dukcomponent2, dukcomponent3);
                isDukptLoaded = keyInjection.loadDukpt(dukptKey_, ksn_);
                return isDukptLoaded;
            } else {
                // Any other key name loads nothing and reports false.
                return false;
            }
        } else {
            Log.d("KeyDownload Failed: ", "Bad or No Network");
            return false;
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public void downloadTmkTpk(boolean downloadMode) {
        //Check the key download status and initialize appropriately
        keyDownloadStatus = new KeyDownloadStatus(context);
        // getStatus returns false, and so a download runs, whenever downloadMode is false, and in
        // automatic mode unless today's date is already stored.
        if (!keyDownloadStatus.getStatus(downloadMode)) {
            //Show Progress Dialog;
            //Start Thread to Download TMK andTPK Sequentially
            if(showDialog_){
                // The progress dialog is posted before the thread starts, so its message is queued
                // on the main looper ahead of the result message.
                dialogHandler.post(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.O)
                    @Override
                    public void run() {
                        progressDialog("Please wait while downloading keys", false);
                    }
                });
            }

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both downloads run one after the other on this thread, with the TMK
                        // request first so the master key is attempted before the TPK is loaded
                        // under it.
                        final Boolean tmk = downloadTMK();
                        final Boolean tpk =  downloadTPK();
                        if(showDialog_){
                            dialogHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The progressDialog field was set by the earlier posted
                                    // runnable, which the main looper runs before this one, so the
                                    // field is filled by the time this runs.
                                    progressDialog.dismiss();
                                    String msg = "Result Unknown";
                                    // Success is shown only when both the TMK and the TPK report
                                    // true; any false gives the failure message.
                                    if (tmk && tpk) {
                                        msg = "Key Download Successful";
                                    } else {
                                        msg = "Key Download Failed";
                                    }
                                    respDialog("TES Keys Download", msg, false);
                                }
                            });
                        }
                    }catch (Exception e) {
                        //Do nothing
                    }
                }
            };
            // The network calls run on a new thread, so this method returns at once and gives
            // callers no handle to wait on the result.
            Thread thread = new Thread(run);
            thread.start();
        }
    }


    /**
     * Kept in a field so that the result runnable posted from the download thread can dismiss it.
     */
    private void progressDialog(String msg, boolean cancelable) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }


    /**
     * The Close button's listener is empty, so pressing it only dismisses the dialog.
     */
    private void respDialog(String title, String msg, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable).show();
    }
}
