/*
 * Runs one card payment on a POS terminal, from card detection to a result handed to a class
 * supplied by the caller. The constructor reads terminal, merchant and amount values from the
 * input map and binds the callback by reflection. doTransaction then builds the EMV handler and
 * the PIN listeners and starts card detection, and from there the device service drives the run
 * through callbacks. A powered-up or activated card starts EMV, card confirmation checks the BIN
 * and builds tranRequest, and PIN entry fills the PIN block. The online-process callback gathers
 * chip data and calls sendTransaction, which either hands the JSON straight to the callback or
 * posts it over HTTPS and passes the reply on. The device handles and emvHandler are static and
 * shared by all instances, and dialogs are posted to the main looper.
 */
package com.dorririx.devicebridge.integration.CardTransactions.transaction_controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.JsonObject;
import com.dorririx.devicebridge.integration.DeviceApplication;
import com.dorririx.devicebridge.integration.Utils.GenerateStan;
import com.dorririx.devicebridge.integration.Utils.GetDeviceId;
import com.dorririx.devicebridge.integration.Utils.Utility;
import com.galvoro.smartpos.deviceservice.aidl.CheckCardListener;
import com.galvoro.smartpos.deviceservice.aidl.EMVHandler;
import com.galvoro.smartpos.deviceservice.aidl.IBeeper;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;
import com.galvoro.smartpos.deviceservice.aidl.IEMV;
import com.galvoro.smartpos.deviceservice.aidl.IPinpad;
import com.galvoro.smartpos.deviceservice.aidl.IPrinter;
import com.galvoro.smartpos.deviceservice.aidl.PinInputListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.simple.JSONObject;

public class TransactionController {

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Card values under lower-case keys. The map is created in onConfirmCardInfo only when the BIN
     * is accepted, filled further in onRequestOnlineProcess, then passed to sendTransaction.
     */
    private HashMap<String, String> tranRequest = null;
    /**
     * The caller's map as passed in; it is read only in the constructor.
     */
    private HashMap<String,String> incomingRequest = null;
    /**
     * Bound to the main looper, so dialogs requested from binder callback threads are built and
     * shown on the UI thread.
     */
    private Handler dialogHandler;
    private JsonObject tranResponse;
    /**
     * The callback instance and its transactionResponse method, both set by reflection in the
     * constructor and used only by receivedResponse.
     */
    private Object respClassObj;
    private Method responseMethod;
    /**
     * Values copied from incomingRequest or fixed in the constructor, except posDataCode, which
     * the card listener sets for each entry mode. endPoint is appended to BASE_URL to form the
     * request URL, and the value "/doPinchange" also adds a second PIN entry.
     */
    private String terminalId, merchantId, currencyCode, languageInfo, posConditionCode, posDataCode,
        posGeoCode, allowedBins, merchantLocation, uniqueId, structuredDataValue, endPoint;
    private String BASE_URL;
     private View myView = null;
     private PinInputListener pinInputListener;
     private PinInputListener newPinInputListener;
     /**
      * Device service handles set by connectService. They are static, so every instance and every
      * callback uses the one set fetched last.
      */
     private static IDeviceService idevice;
     public static IEMV iemv;
     public static IPinpad ipinpad;
     public static IBeeper iBeeper;
     public static IPrinter printer;
     private GetDeviceId getDeviceId;

     private Handler handler;
     /**
      * Key slot passed to startPinInput for both the first and the second PIN entry.
      */
     int workKeyId = 1;

    /**
     * PAN from card confirmation, kept for doPinPad, which passes it to the pinpad as "pan".
     */
    private String savedPan;
    /**
     * Static, so it holds the transaction type of the latest doTransaction call on any instance.
     */
    private static String mTransType;

    /**
     * Blocks from the first and second pinpad entries. Both are reset to null at the start of
     * doTransaction.
     */
    private byte[] oldPinblock = null;
    byte[] newPinblock = null;

    /**
     * When true, sendTransaction posts to BASE_URL plus endPoint. When false, it hands the built
     * JSON to the callback with a null reply.
     */
    private Boolean sendReqToSwitch;

    /**
     * Volatile so that a clear made on a pinpad callback thread is seen by the polling loop in
     * onRequestOnlineProcess.
     */
    private volatile boolean wait;
    private Class responseClass = null;
    private SparseArray<String> tagOfF55 = null;
     /**
      * Replaced on each initializeEMV call; doEMV passes whichever handler is current to startEMV.
      */
     public static EMVHandler emvHandler;
     static String TAG = "TransactionController";

    /**
     *
     * @param v  - The view to be used
     * @param posadapter_handler - The Handler to be used
     * @param posadapter_context - The Context to be used
     * @param tranObject - The key/Pair objects containing input values
     * @param cardReadMode - The card read mode
     * @param isPinRequired - Whether a PIN is required
     * @param pinlength - The PIN length
     * @param endPoint - The end Point to be supplied
     * @param sendLive - Whether the request is posted to the switch or only returned to the callback
     * @param callbackClass  - The callback class whose transactionResponse method receives the result
     */
    public TransactionController(
            View v,
            Handler posadapter_handler,
            Context posadapter_context,
            HashMap<String, String> tranObject,
            String cardReadMode,
            Boolean isPinRequired,
            int pinlength,
            String endPoint,
            final Boolean sendLive,
            Class callbackClass

    ){

            // Runs first so iemv and the other static handles are fetched before doTransaction
            // uses them.
            connectService();
            sendReqToSwitch = sendLive;
            handler = posadapter_handler;
            context = posadapter_context;
            dialogHandler = new Handler(Looper.getMainLooper());
            responseClass = callbackClass;
            incomingRequest = tranObject;
            this.endPoint = endPoint;
            // Uses the system property when it is set and the built-in default otherwise, so
            // BASE_URL is never null at this point.
            BASE_URL = System.getProperty("devicebridge.gateway.url", "https://gateway.example/api");

            // A missing key gives null. A null terminalId or merchantId makes doTransaction show
            // "BAD REQUEST" instead of starting a card read.
            terminalId = incomingRequest.get("terminalId");
            merchantId = incomingRequest.get("merchantId");
            // The key is spelt "merhcantLocation", and sendTransaction uses the same spelling for
            // the JSON field.
            merchantLocation = incomingRequest.get("merhcantLocation");
            uniqueId = incomingRequest.get("deviceSerial");
            // requestAmount is read in whole units and scaled by 100 into minor units, e.g. "25"
            // gives 2500. A missing or non-numeric value throws NumberFormatException out of the
            // constructor. Field initializers run before this body, so the 10L default of amount
            // is always replaced here.
            amount = Long.parseLong(incomingRequest.get("requestAmount")) *100;
            // Comma-separated BIN prefixes. onConfirmCardInfo treats a null value the same as
            // "ANY".
            allowedBins = incomingRequest.get("allowedBins");
            structuredDataValue = incomingRequest.get("structuredDataValue");
            // Fixed values, sent unchanged in every request.
            currencyCode = "800";
            languageInfo = "ENG";
            posConditionCode = "00";
            posGeoCode = "00256000000000800";

            try {
                // newInstance needs an accessible no-argument constructor, and getMethod finds
                // only a public transactionResponse(JSONObject, String, Context). If either fails,
                // the exception is printed and respClassObj or responseMethod stays null.
                respClassObj = responseClass.newInstance();
                responseMethod = responseClass.getMethod("transactionResponse", JSONObject.class, String.class, Context.class);
                Log.d("MethodName", responseMethod.getName());

            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    /**
     * Reads the bound device service from the application singleton and fetches the EMV, pinpad,
     * beeper and printer handles into the static fields. A RemoteException is printed, and any
     * handles not yet fetched keep their previous values.
     */
    public static void connectService() {
        idevice = DeviceApplication.getInstance().deviceService;
        try {

            iemv = idevice.getEMV();
            if (iemv == null){
                Log.i("TAG","I emv is null");
            }else {
                Log.i("TAG","EMV is not null");
            }
            ipinpad = idevice.getPinpad(2);
            iBeeper = idevice.getBeeper();
            printer = idevice.getPrinter();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

        /**
         * Authorisation amount in minor units, sent to startEMV as "authAmount".
         */
        Long amount = 10L;

        /**
         * Entry point of a run. It checks, in this order, the terminal and merchant ids, BASE_URL
         * and endPoint. If any is missing, it posts a "BAD REQUEST" dialog and does nothing more.
         * Otherwise the EMV handler and the PIN listeners are created before the card search
         * starts, because the card listener starts EMV with emvHandler and the EMV handler starts
         * PIN entry with the listeners.
         */
        public void doTransaction(String TRAN_TYPE,boolean is_newPin) {
            mTransType = TRAN_TYPE;
            // A run starts with no PIN block, so a card that asks no PIN sends none.
            oldPinblock = null;
            newPinblock = null;
            if (terminalId != null && merchantId != null){
                if (BASE_URL != null && !BASE_URL.isEmpty()){
                    if (endPoint != null && !endPoint.isEmpty()){
                       // Init Emv
                        initializeEMV();

                        // Init pin listener
                        initializePinInputListener();

                        // Init Card read..
                        doSearchCard(mTransType,is_newPin);
                    }else{
                        formatSettingsFailure("BAD REQUEST");
                    }
                }else {
                    Log.d(TAG,"BASE URL not set");
                    formatSettingsFailure("BAD REQUEST");
                }

            }else {
                Log.d(TAG,"Terminal Id or Merchant Id not set");
                formatSettingsFailure("BAD REQUEST");
            }


        }

        /**
         * Starts the device card search with the interfaces enabled in the bundle, reporting to a
         * new MyCardListener. A RemoteException from checkCard is printed, and the insert-card
         * dialog is then not posted.
         */
        void doSearchCard(String TRAN_TYPE, boolean is_newPin) {
            mTransType = TRAN_TYPE;


            Bundle bundle = new Bundle();

            bundle.putBoolean("supportRFCard", false);
            bundle.putBoolean("supportRFCard", true);
            bundle.putBoolean("supportCTLSCard", true);
            bundle.putBoolean("supportICCard", true);
            bundle.putBoolean("supportSmartCard", true);
            bundle.putBoolean("supportMagCard", true);

            //Card read Timeout in seconds (15s)
            try {
                iemv.checkCard(bundle, 15, new MyCardListener());

                // Posted to the main looper so the dialog is built on the UI thread, whatever
                // thread called doSearchCard.
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog("PLEASE INSERT CARD",true);

                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the outcome of checkCard. Only a chip card powered up in the slot or an
         * activated contactless card goes on to doEMV. A swipe, a timeout or an error ends the run
         * with a failure dialog.
         */
        class MyCardListener extends CheckCardListener.Stub {

            @Override
            public void onCardSwiped(Bundle track) throws RemoteException {
                Log.d(TAG, "onCardSwiped ...");

                // A swiped card stops the search and is refused. posDataCode is set, but no
                // request is built on this path.
                iemv.stopCheckCard();
                posDataCode = "210101211344101";

                formatCardReadFailure("Transaction not Allowed");

            }

            @Override
            public void onCardPowerUp() throws RemoteException {
                // Contact cards go to doEMV with type 0 and contactless cards with type 1.
                // posDataCode is set per entry mode and sent later in the request; a tapped chip
                // card sends the chip's, as posEntryMode is "051" for both.
                iBeeper.startBeep(200);
                progressDialog.dismiss();
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog("READING CARD ...",true);
                    }
                });
                posDataCode = "510101511344101";
                List<String> tags = new ArrayList<>();
                iemv.setEMVData(tags);
                doEMV(0, mTransType);

            }

            @Override
            public void onCardActivate() throws RemoteException {
                // Unlike onCardPowerUp, no "READING CARD" dialog is posted and setEMVData is not
                // called before doEMV.
                iBeeper.startBeep(200);
                progressDialog.dismiss();
                posDataCode = "510101511344101";
                doEMV(1, mTransType);
            }

            @Override
            public void onTimeout() throws RemoteException {
                // The leading newline is shown as-is at the top of the dialog text.
                formatCardReadFailure("\nCard Read Timedout");

            }

            @Override
            public void onError(int error, String message) throws RemoteException {
                formatCardReadFailure("\nCard Read Failed");

            }
        };


        /**
         * Packs the merchant name, the ids and the amount in minor units into a bundle and starts
         * the EMV kernel with emvHandler, which initializeEMV must already have set. type comes
         * from the card listener, and only contactless (1) adds transProcessCode 0. The kernel's
         * progress comes back through the emvHandler callbacks.
         */
        void doEMV(int type, String TRAN_TYPE) {
            Log.i(TAG, "Start Emv Transaction");
            Bundle bundle = new Bundle();

            bundle.putInt("cardType", type);
            bundle.putString("merchantName", merchantLocation);
            bundle.putLong("authAmount", amount);
            bundle.putString("merchantId", merchantId);
            bundle.putString("terminalId", terminalId);
            bundle.putBoolean("isSupportQ", true);
            bundle.putBoolean("isSupportSM", true);
            bundle.putBoolean("isQPBOCForceOnline", true);
            if (type == 1) {
                bundle.putByte("transProcessCode", (byte)0);
            }

            bundle.putBoolean("isSupportPBOCFirst", false);//is support PBOC first with Traditional EMV.
            try {
                iemv.startEMV(1, bundle, emvHandler);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }



        /**
         * Creates a fresh EMV handler in the static emvHandler field. Each callback answers the
         * kernel with the matching import call (importAppSelection, importCardConfirmResult,
         * importPin, importCertConfirmResult), or ends the run with abortEMV and a failure dialog.
         */
        public void initializeEMV(){

            emvHandler = new EMVHandler.Stub() {
                @Override
                public void onRequestAmount() throws RemoteException {

                }

                @Override
                public void onSelectApplication(List<Bundle> acc) throws RemoteException {
                    // The candidate applications are only logged and take no part in the choice.
                    for (Bundle aidBundle : acc) {
                        String aidName = aidBundle.getString("aidName");
                        String aid = aidBundle.getString("aid");
                        String aidLabel = aidBundle.getString("aidLabel");
                        Log.i(TAG, "AID Name=" + aidName + " | AID Label=" + aidLabel
                                + " | AID=" + aid);
                    }

                    // always select the first application
                    iemv.importAppSelection(0);
                }

                @Override
                public void onConfirmCardInfo(Bundle cardInfo) throws RemoteException {
                    Log.d(TAG, "onConfirmCardInfo...");

                    dialogHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    // Kept in the field for doPinPad, which runs later when the kernel asks for a
                    // PIN.
                    savedPan = cardInfo.getString("PAN");
                    String pan = savedPan;
                    String track2 = cardInfo.getString("TRACK2");

                    String cardSequenceNumber = cardInfo.getString("CARD_SN");
                    String serviceCode = cardInfo.getString("SERVICE_CODE");
                    String expiryDate = cardInfo.getString("EXPIRED_DATE");

                    // A null allowedBins behaves like "ANY". Otherwise each comma-separated entry
                    // is compared, ignoring case, with the same number of leading PAN characters,
                    // and any one match accepts the card. For example, "4,5399" with a PAN
                    // starting 5399 fails on "4" (the first digit is "5") and matches on "5399".
                    String getListOfBins = "ANY";
                    if (allowedBins !=null){
                        getListOfBins = allowedBins;
                    }
                    Log.d("ListOfBins",getListOfBins);
                    boolean binExists = false;
                    if (getListOfBins.equalsIgnoreCase("ANY") || getListOfBins == null ){
                        binExists = true;
                    }else {
                        String[] binsList = getListOfBins.split(",");
                        Log.d("BinsList",binsList.toString());

                        for (int i = 0; i < binsList.length; i++){
                            int binLength = binsList[i].length();
                            Log.d("BinLength",String.format("%d", binLength));
                            Log.d("BIN",binsList[i]);
                            Log.d("ExtractedPanLength",pan.substring(0,binLength));
                            if (binsList[i].equalsIgnoreCase(pan.substring(0,binLength))){
                                binExists = true;
                            }
                        }
                    }

                    if (binExists){
                        //update the tran object with relevant values
                        tranRequest = new HashMap<>();
                        tranRequest.put("pan", pan);
                        tranRequest.put("cardsequence", cardSequenceNumber);
                        tranRequest.put("expirydate", expiryDate);
                        tranRequest.put("track2", track2);
                        tranRequest.put("serviceCode", serviceCode);

                    byte[] tlv =iemv.getCardData("9F51");
                    // Tag names are the upper-case hex of these ints, e.g. 0x9F06 gives "9F06".
                    // Only the 0x4F value is kept as aid. An empty read of either tag aborts the
                    // kernel and ends the run before the card is confirmed.
                    int tags[]= {0x4F,0x9F06};
                    String aid = "";
                    for(int j = 0; j < tags.length; j++){
                        tlv = iemv.getCardData(Integer.toHexString(tags[j]).toUpperCase());
                        if(null != tlv && tlv.length > 0){
                            Log.d(TAG,"CardData:"+Integer.toHexString(tags[j]).toUpperCase()+", value:"+Utility.byte2HexStr(tlv));

                            switch (tags[j]){
                                case 0x4F:
                                    aid = Utility.byte2HexStr(tlv);
                                    break;
                            }

                        }else{
                            Log.e(TAG,"getCardData:"+Integer.toHexString(tags[j])+", fails");
                            // The card is not confirmed: EMV is aborted and the transaction ends.
                            iemv.abortEMV();
                            formatCardReadFailure("Card Read Failed");
                            return;

                        }
                    }

                    // Confirms the card only after both tag reads succeeded, so the kernel can go
                    // on.
                    iemv.importCardConfirmResult(true);

                    }else {
                        // A refused BIN stops the card search and aborts EMV before the failure
                        // dialog, so no request is built.
                        iemv.stopCheckCard();
                        iemv.abortEMV();
                        formatCardReadFailure("CARD IS NOT ALLOWED ON THIS TERMINAL");

                    }

                }

                @Override
                public void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException {
                                       // pinCount 0 routes the entry to pinInputListener, whose
                                       // onConfirm both stores the block and imports it into the
                                       // kernel.
                                       doPinPad(isOnlinePin,retryTimes, "ENTER PIN",0);
                }

                @Override
                public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {
                    // Answered with 1 without showing certType or certInfo to anyone.
                    iemv.importCertConfirmResult(1);
                }

                @Override
                public void onRequestOnlineProcess(Bundle aaResult) throws RemoteException {
                    // Reads each chip tag by its upper-case hex name, hex-encodes it with
                    // Utility.byte2HexStr and stores it in tranRequest under its own key. It then
                    // adds the first PIN block, collects a second PIN for "/doPinchange", and
                    // calls sendTransaction on this callback thread. It relies on tranRequest
                    // having been created when onConfirmCardInfo accepted the card.
                    Log.d(TAG, "onRequestOnlineProcess...");

                    int tagOfDE55[] = {0x9F26,0x9F27,0x9F10,0x9F37,0x9F34,0x9F36,0x95,0x9A,0x9C,0x9F02,0x5F2A,0x82,0x9F1A,0x9F03,0x9F33,0x9F35};
                    tagOfF55 = new SparseArray<>();

                    //0x9F26
                    byte[] tlv = iemv.getCardData(Integer.toHexString(0x9F26).toUpperCase());
                    String ApplicationCryptogram = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "ApplicationCryptogram captured: " + (tlv != null));
                    tranRequest.put("applicationCryptogram", ApplicationCryptogram);

                    //0x9F27 CryptogramInformationData
                    tlv = iemv.getCardData(Integer.toHexString(0x9F27).toUpperCase());
                    String CryptogramInformationData = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "CryptogramInformationData captured: " + (tlv != null));
                    tranRequest.put("cryptogramInformationData", CryptogramInformationData);

                    //0x9F10 issuerApplicatioApplicationData
                    tlv = iemv.getCardData(Integer.toHexString(0x9F10).toUpperCase());
                    String IssuerApplicationApplicationData = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "IssuerApplicationApplicationData captured: " + (tlv != null));
                    tranRequest.put("issuerApplicationApplicationData", IssuerApplicationApplicationData);


                    //0x9F37 UnpredicatableNumber
                    tlv = iemv.getCardData(Integer.toHexString(0x9F37).toUpperCase());
                    String UnpredictableNumber = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "UnpredicatableNumber captured: " + (tlv != null));
                    tranRequest.put("unpredictableNumber", UnpredictableNumber);


                    //0x9F34 CVMResults
                    tlv = iemv.getCardData(Integer.toHexString(0x9F34).toUpperCase());
                    String
                            CVM = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "CVMResults: "+CVM);
                    tranRequest.put("CVMResults", CVM);


                    //0x9F36 ApplicationTransactionCounter
                    tlv = iemv.getCardData(Integer.toHexString(0x9F36).toUpperCase());
                    String ApplicationTransactionCounter = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "ApplicationTransactionCounter captured: " + (tlv != null));
                    tranRequest.put("applicationTransactionCounter", ApplicationTransactionCounter);


                    //0x95 TerminalVerificationResults
                    tlv = iemv.getCardData(Integer.toHexString(0x95).toUpperCase());
                    String TerminalVerificationResults = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TerminalVerificationResults: "+TerminalVerificationResults);
                    tranRequest.put("terminalVerificationResults", TerminalVerificationResults);

                    //0x9A
                    tlv = iemv.getCardData(Integer.toHexString(0x9A).toUpperCase());
                    String TransactionDate = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TransactionDate: "+TransactionDate);
                    tranRequest.put("transactionDate", TransactionDate);


                    //0x9C
                    tlv = iemv.getCardData(Integer.toHexString(0x9C).toUpperCase());
                    String TransactionType = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TransactionType: "+TransactionType);
                    tranRequest.put("transactionType", TransactionType);

                    //0x9F02
                    tlv = iemv.getCardData(Integer.toHexString(0x9F02).toUpperCase());
                    String AmountAuthorized = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "AmountAuthorized: "+AmountAuthorized);
                    tranRequest.put("amountAuthorized", AmountAuthorized);

                    ////0x5F2A
                    tlv = iemv.getCardData(Integer.toHexString(0x5F2A).toUpperCase());
                    String TransactionCurrencyCode = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TransactionCurrencyCode: "+TransactionCurrencyCode);
                    tranRequest.put("transactionCurrencyCode", TransactionCurrencyCode);


                    //0x82
                    tlv = iemv.getCardData(Integer.toHexString(0x82).toUpperCase());
                    String ApplicationInterchangeProfile = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "ApplicationInterchangeProfile: "+ApplicationInterchangeProfile);
                    tranRequest.put("applicationInterchangeProfile", ApplicationInterchangeProfile);


                    ////0x9F1A
                    tlv = iemv.getCardData(Integer.toHexString(0x9F1A).toUpperCase());
                    String TerminalCountryCode = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TerminalCountryCode:"+TerminalCountryCode);
                    tranRequest.put("terminalCountryCode", TerminalCountryCode);


                    ////0x9F03
                    tlv = iemv.getCardData(Integer.toHexString(0x9F03).toUpperCase());
                    String AmountOther = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "AmountOther: "+AmountOther);
                    tranRequest.put("amountOther", AmountOther);


                    tlv = iemv.getCardData(Integer.toHexString(0x9F33).toUpperCase());
                    String TerminalCapabilities = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TerminalCapabilities: "+TerminalCapabilities);
                    tranRequest.put("terminalCapabilities", TerminalCapabilities);

                    //0x9F35 TerminalTYpe
                    tlv =iemv.getCardData(Integer.toHexString(0x9F35).toUpperCase());
                    String TerminalType = Utility.byte2HexStr(tlv);
                    Log.d(TAG, "TerminalType: "+TerminalType);
                    tranRequest.put("terminalType", TerminalType);


                    // oldPinblock is set only by pinInputListener.onConfirm and is cleared when
                    // a run starts, so it is null if this run requested no PIN.
                    String PinBlock = Utility.byte2HexStr(oldPinblock);
                    Log.d(TAG, "PinBlock captured: " + (oldPinblock != null));
                    tranRequest.put("PinBlock", PinBlock);

                    // The endPoint test ignores case, so "/DoPinChange" also collects a second PIN
                    // through newPinInputListener before anything is sent.
                    if (endPoint.equalsIgnoreCase("/doPinchange")) {
                        // thread to wait until the pin is inputed befroe sending the entire data to remote
                        Thread newPinThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                doPinPad(true, 0, "SET NEW PIN",1);
                            }
                        });

                        // Set before the entry starts, so a quick confirm is not overwritten.
                        wait = true;
                        newPinThread.start();
                        try {
                            // join waits only for doPinPad to return. The polling loop below then
                            // holds until a newPinInputListener callback clears wait.
                            newPinThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (endPoint.equalsIgnoreCase("/doPinchange")) {
                        // hold this thread until the new pin has been entered
                        while (wait) {
                            try {
                                // Polls every 500 ms. An interrupt is printed and the loop carries
                                // on, so only a listener callback ends it.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                                Log.d(TAG, "Waiting for pin Input ....");
                        }

                        // A cancelled or failed new PIN leaves no block: EMV is aborted and
                        // nothing is sent.
                        if (newPinblock == null) {
                            iemv.abortEMV();
                            return;
                        }
                        Log.d(TAG, "NewPinBlock captured: " + (newPinblock != null));
                        // Hex-encoded like the first block and sent as the "newPin" JSON field.
                        tranRequest.put("newPin", Utility.byte2HexStr(newPinblock));
                    }


                    Log.d(TAG,"start online request");

                        // Runs on this kernel callback thread. In live mode the HTTP call is
                        // queued, and this returns before the reply arrives.
                        sendTransaction(tranRequest);
                    Log.d(TAG,"online request finished");


                }

                @Override
                public void onTransactionResult(int result, Bundle data) throws RemoteException {

                    Log.d(TAG, "onTransactionResult");
                    // Bundle.getString gives null when there is no "ERROR" entry, and the default
                    // message then ends in "null".
                    final String msg = data.getString("ERROR");
                    Log.d(TAG, "result = " + result + ",msg = " + msg);

                    // Each result code shows a card-read failure dialog. Codes 24 and 26 get fixed
                    // texts, and any other code shows the kernel's message.
                    switch (result) {
                        case 24:
                            formatCardReadFailure("Card Read Failed(EMV_CARD_BIN_CHECK_FAIL)");
                            break;
                        case 26:
                            formatCardReadFailure("Card Read Failed(EMV_MULTI_CARD_ERROR)");
                            break;
                            default:
                                formatCardReadFailure("\nCard Read Failed: "+msg);
                            break;
                    }


                }

            };

        }



        /**
         * Builds the pinpad prompt and starts PIN entry with key slot workKeyId. pinCount 0
         * reports to pinInputListener, 1 reports to newPinInputListener, and any other value
         * starts nothing. The method is synchronized on this instance, so two calls never run
         * inside it at once. For an offline PIN the prompt is replaced with the retry count, e.g.
         * "OFFLINE PIN, retry times:2".
         */
        synchronized void doPinPad(boolean onlinePin, int leftTimes, final String TITLE, int pinCount) {

            Bundle bundle = new Bundle();
            Bundle globeParam = new Bundle();

            String panBlock = savedPan;
            byte[] pinLimit = new byte[]{0x04};

            bundle.putString("promptString",TITLE);
            bundle.putString("promptsFont", "/system/fonts/DroidSans-Bold.ttf");
            // Key values are passed in order from 0 to 9.
            bundle.putByteArray("displayKeyValue", new byte[]{0, 1, 2,
                    3, 4, 5, 6, 7, 8, 9});

            bundle.putByteArray("pinLimit", pinLimit);
            bundle.putInt("timeout", 20);
            bundle.putBoolean("isOnline", onlinePin);
            // savedPan must have been set by onConfirmCardInfo before this runs.
            bundle.putString("pan", panBlock);
            bundle.putInt("desType", 1);
            if (!onlinePin) {
                bundle.putString("promptString", "OFFLINE PIN, retry times:" + leftTimes);
            }
            globeParam.putString("Display_One", "1");
            /*******
             * In this place, user will input pin, then you will receive content by callback PinInputListener.onConfirm.
             */
            try {

               if (pinCount == 0) {
                   ipinpad.startPinInput(workKeyId, bundle, globeParam, pinInputListener);
               }else if (pinCount == 1){
                   ipinpad.startPinInput(workKeyId, bundle, globeParam, newPinInputListener);

               }

            } catch (RemoteException e) {

                e.printStackTrace();
            }
        }

    /**
     * Response after a pin has been entered
     */
    public void initializePinInputListener() {
        // Handles the first PIN. Its block is kept in oldPinblock for the request and is also
        // imported into the kernel.
        pinInputListener = new PinInputListener.Stub() {

            @Override
            public void onInput(int len, int key) throws RemoteException {
                Log.d(TAG, "PinPad onInput, len:" + len + ", key:" + key);

            }

            @Override
            public void onConfirm(byte[] data, boolean isNonePin) throws RemoteException {
                Log.d(TAG, "PinPad onConfirm");

                Log.d("OldPinData: ", "length " + (data != null ? data.length : 0));
                // The block is stored before importPin lets the kernel continue, so
                // onRequestOnlineProcess finds it set.
                oldPinblock = data;
                iemv.importPin(1, data);

            }

            @Override
            public void onCancel() throws RemoteException {
                Log.d(TAG, "PinPad onCancel");
                // The kernel waits for a PIN: without one the transaction is aborted.
                iemv.abortEMV();
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                Log.d(TAG, "PinPad onError, code:" + errorCode);
                // An error is handled the same way as a cancel.
                iemv.abortEMV();
            }

        };

        // The second PIN of "/doPinchange": its block is kept in newPinblock, and clearing wait
        // lets onRequestOnlineProcess go on, also when the entry is cancelled or fails.
        newPinInputListener = new PinInputListener.Stub() {

            @Override
            public void onInput(int len, int key) throws RemoteException {
                Log.d(TAG, "New PinPad onInput, len:" + len + ", key:" + key);
            }

            @Override
            public void onConfirm(byte[] data, boolean isNonePin) throws RemoteException {
                Log.d(TAG, "New PinPad onConfirm");
                // newPinblock is written before the volatile write to wait, so the polling loop
                // sees the block once it exits.
                newPinblock = data;
                wait = false;
            }

            @Override
            public void onCancel() throws RemoteException {
                Log.d(TAG, "New PinPad onCancel");
                wait = false;
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                Log.d(TAG, "New PinPad onError, code:" + errorCode);
                wait = false;
            }

        };
    }

        /**
         * Sends the text to the Handler given to the constructor, under the "msg" key of a new
         * Message's data bundle; the Message sets no what code.
         */
        void ShowUI(String str) {
            Message msg = new Message();
            msg.getData().putString("msg", str);
            handler.sendMessage(msg);
        }

        public void print(int paperindex) {
        }



        /***
         * send transaction to the remote server, or return it to the callback class
         */
        private void sendTransaction(HashMap<String, String> cardPayLoad) {

            //dismiss the progress dialog
            progressDialog.dismiss();

            // The progress dialog dismissed just above is replaced by a posted, non-cancelable
            // dialog whose text depends on where the request goes.
            Log.d("Processing","Processing transaction after dialog Launch");
            Log.d(TAG, "send request value: "+sendReqToSwitch);

            if (sendReqToSwitch) {
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog("Please wait while, Posting transaction ...", false);

                    }
                });
            }else {
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog("Please wait while, returning results ...", false);
                    }
                });
            }


            //check unique Id
            if(uniqueId==null){uniqueId = String.valueOf(UUID.randomUUID()); }
            // uniqueId now holds the caller's deviceSerial or a random UUID kept in the field, so
            // later runs of this instance reuse the same one.
            Log.d("Unique-Id",uniqueId);


            // json-simple's JSONObject is a HashMap, so put also stores null values, which
            // toString writes as JSON null; newPin, for example, is null outside "/doPinchange".
            JSONObject postdata = new JSONObject();
            Log.d("RequestJson",postdata.toString());
            postdata.put("cardPan",cardPayLoad.get("pan"));
            postdata.put("batteryInformation","");
            postdata.put("currencyCode",currencyCode);
            postdata.put("languageInfo",languageInfo);
            postdata.put("merchantId",merchantId);
            postdata.put("merhcantLocation",merchantLocation);
            postdata.put("posConditionCode",posConditionCode);
            postdata.put("posDataCode",posDataCode);
            postdata.put("posEntryMode","051");
            postdata.put("posGeoCode",posGeoCode);
            postdata.put("prStringerStatus","");
            postdata.put("terminalId",terminalId);
            postdata.put("uniqueId",uniqueId);
            postdata.put("cardSequenceNumber",cardPayLoad.get("cardsequence"));
            // expirydate is split as YYMM, so "2512" gives month "12" and year "25". A value
            // shorter than four characters throws StringIndexOutOfBoundsException.
            postdata.put("expiryMonth",cardPayLoad.get("expirydate").substring(2,4));
            postdata.put("expiryYear",cardPayLoad.get("expirydate").substring(0,2));
            postdata.put("track2",cardPayLoad.get("track2"));
            postdata.put("fromAccount","Default");
            //set Stan
            GenerateStan getStan = new GenerateStan(context);
            // Pads the counter from GenerateStan to six digits, e.g. 42 becomes "000042".
            postdata.put("stan",String.format("%06d", getStan.getStan()));
            postdata.put("minorAmount","");
            postdata.put("servicecode",cardPayLoad.get("serviceCode"));
            postdata.put("receivingInstitutionId","");
            postdata.put("surcharge","");

            //update structured data
            String structuredDatakey = "AdditionalInfo";
            // A structuredDataValue supplied by the caller is sent unchanged; otherwise the fixed
            // XML default below is sent. Either way, the key field holds "AdditionalInfo".
            if (structuredDataValue != null) {
                postdata.put("structuredDatakey", structuredDatakey);
                postdata.put("structuredDataValue", structuredDataValue);
            }else {
                String structuredDatavalue = "<AdditionalInfo><Transaction><BufferC></BufferC><Surcharge></Surcharge><Excise></Excise><ProductReference></ProductReference><Narration></Narration><Depositor>Depositor</Depositor><Account>N/A</Account><RouteId></RouteId><TranType>21</TranType><Routing></Routing></Transaction></AdditionalInfo>";
                postdata.put("structuredDatakey", structuredDatakey);
                postdata.put("structuredDataValue", structuredDatavalue);
            }

            // EMV values are copied from tranRequest by its keys, and some JSON names differ, e.g.
            // "issuerApplicationApplicationData" becomes "iad".
            postdata.put("cryptogram",cardPayLoad.get("applicationCryptogram"));
            postdata.put("cryptogramInformationData",cardPayLoad.get("cryptogramInformationData"));
            postdata.put("iad",cardPayLoad.get("issuerApplicationApplicationData"));
            postdata.put("cvmResults",cardPayLoad.get("CVMResults"));
            postdata.put("atc",cardPayLoad.get("applicationTransactionCounter"));
            postdata.put("terminalVerificationResult",cardPayLoad.get("terminalVerificationResults"));
            postdata.put("transactionDate",cardPayLoad.get("transactionDate"));
            postdata.put("transactionType",cardPayLoad.get("transactionType"));
            postdata.put("amountAuthorized",cardPayLoad.get("amountAuthorized"));
            postdata.put("transactionCurrencyCode",cardPayLoad.get("transactionCurrencyCode"));
            postdata.put("applicationInterchangeProfile",cardPayLoad.get("applicationInterchangeProfile"));
            postdata.put("terminalCountryCode",cardPayLoad.get("terminalCountryCode"));
            postdata.put("amountOther",cardPayLoad.get("amountOther"));
            postdata.put("terminalCapabilities",cardPayLoad.get("terminalCapabilities"));
            postdata.put("terminalType",cardPayLoad.get("terminalType"));
            postdata.put("pinBlock",cardPayLoad.get("PinBlock"));
            postdata.put("newPin",cardPayLoad.get("newPin"));
            postdata.put("unpredictableNumber",cardPayLoad.get("unpredictableNumber"));
            postdata.put("dedicatedFileName","");
            postdata.put("ksn","");
            postdata.put("ksnd","");
            Log.d("RequestJson","request built with " + postdata.size() + " fields");

            // Local mode makes no network call. The callback gets the built JSON with a null reply
            // string.
            if (!sendReqToSwitch){
                Log.d(TAG,"Returning results to the call Back ...");
                receivedResponse(null,postdata);
            }else {
                Log.d(TAG,"Sending transaction to switch ...");
                final MediaType MEDIA_TYPE = MediaType.parse("application/json");

                // endPoint is appended without a separator, so "/doPinchange" gives BASE_URL
                // followed directly by /doPinchange.
                String url = BASE_URL+endPoint;
                Log.d("RemoteUrl->",url);

                // A new client is built for each request, with one-minute connect, write and read
                // timeouts. The verifier accepts a host only when it equals the fixed gateway host
                // name and OkHttp's standard verifier also accepts the session certificate for
                // that host.
                OkHttpClient client = new OkHttpClient().newBuilder().hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // The gateway's host, and a certificate issued for it.
                            return hostname.equals("gateway.example") && OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES).build();

                // With a media type that names no charset, OkHttp encodes the JSON text as UTF-8.
                RequestBody body = RequestBody.create(MEDIA_TYPE, postdata.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .build();

                // enqueue runs the call on OkHttp's own threads, so both callbacks below run off
                // the main thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        String mMessage = e.getMessage();
                        Log.w("failure Response", mMessage);
                        // Any transport failure, such as a timeout, shows the fixed network
                        // failure dialog, and the callback class is not called.
                        formatFailureResponse();
                        call.cancel();

                    }

                    @Override
                    public void onResponse(Call call, Response response ) throws IOException {

                        Log.d("NetworkResponse",response.toString());
                        // The body is read once as text, whatever the HTTP status, and passed to
                        // the callback along with the sent JSON.
                        String mMessage = response.body().string();
                        Log.e("PostilionResponse", "reply of " + mMessage.length() + " characters");
                        receivedResponse(mMessage, postdata);
                    }
                });
            }

        }

        /**
         * Replaces the field with a new dialog and does not dismiss the previous one;
         * onCardPowerUp and sendTransaction dismiss it before asking for a new one.
         */
        private void progressDialog(String s, boolean flag) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(s);
            progressDialog.setCancelable(flag);
            progressDialog.show();
        }

        /**
         * Shows an alert with a warning icon and a single "Close" button whose listener is empty;
         * an AlertDialog still closes when its button is pressed. Only title, message and
         * cancelable change the dialog.
         */
        private void respDialog(String title,String message,String reversaltag, final boolean isSuccess, boolean cancelable ) {

            // Show the respdialog
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setCancelable(cancelable)
                    .show();
        }

        /**
         * Ends a run after a card or kernel problem. It dismisses the current progress dialog at
         * once and posts a non-cancelable alert that shows msg with an empty title.
         */
        public void formatCardReadFailure(final String msg){
            progressDialog.dismiss();

            dialogHandler.post(new Runnable() {
                @Override
                public void run() {
                    respDialog("", msg, null, false,false);
                }
            });

        }



        /**
         * Used when doTransaction finds a missing setting. It leaves any progress dialog alone and
         * only posts the non-cancelable alert.
         */
        public void formatSettingsFailure(final String msg){

            dialogHandler.post(new Runnable() {
                @Override
                public void run() {
                    respDialog("",msg,null,false,false);
                }
            });

        }

        /**
         * Shown when the HTTP call fails. It is the only cancelable alert, with a fixed title and
         * text.
         */
        public void formatFailureResponse(){ progressDialog.dismiss();
            final String fail_response = "Posting transaction failed" + "\nReason: Bad or No network";
            dialogHandler.post(new Runnable() {
                @Override
                public void run() {
                    respDialog("Transaction response", fail_response , null, false, true);

                }
            });
        }

        /**
         * Final step of each flow that reaches the callback. It dismisses any progress dialog and
         * calls transactionResponse(cardPayLoad, messageResponse, context) on the callback
         * instance; messageResponse is null in local mode and the reply body in live mode.
         * Exceptions thrown inside transactionResponse arrive wrapped in InvocationTargetException
         * and, like IllegalAccessException, are only printed.
         */
        private void receivedResponse(String messageResponse,JSONObject cardPayLoad){

            Log.d(TAG,"Invoking Call Back Class");
            if (progressDialog != null){
                progressDialog.dismiss();
            }

            // Called with the cardPayload received and with  receipt
            try {
                responseMethod.invoke(respClassObj,cardPayLoad,messageResponse,context);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

}
