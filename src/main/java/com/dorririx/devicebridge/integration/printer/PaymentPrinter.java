/*
 * Turns a switch response, given as a JSON string, into either a printed payment receipt or a
 * failure dialog. transactionResponse reads respCode and respDescription. On "00" it passes the
 * same string, the request map and the printer to doPrintString; otherwise it posts respDialog to
 * the main thread. doPrintString parses the JSON again for the card, STAN and reference fields,
 * builds the receipt through a series of IPrinter add and feed calls, and ends with startPrint.
 * The print's finish or error comes back through MyListener and is logged by the static handler.
 */
package com.dorririx.devicebridge.integration.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorririx.devicebridge.integration.carddao.ResponseDao;
import com.galvoro.smartpos.deviceservice.aidl.FontFamily;
import com.galvoro.smartpos.deviceservice.aidl.IPrinter;
import com.galvoro.smartpos.deviceservice.aidl.PrinterListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PaymentPrinter implements ResponseDao{
    /**
     * Set by transactionResponse and read by respDialog to build the AlertDialog, so it is null
     * until transactionResponse has run.
     */
    private Context mContext;
    /**
     * Bound to the main looper so the failure dialog is shown on the UI thread even when the
     * response arrives on another thread.
     */
    private Handler dialogHandler;
    private String close ="Close";

    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String,String> tranRequest, Context context){

        mContext=context;
        // Rebuilt on every call from the caller's context, so the dialog always uses the most
        // recently passed context.
        dialogHandler = new Handler(context.getMainLooper());

        // An empty response does nothing: no dialog and no print. Both respCode and
        // respDescription must be present, because JsonObject.get returns null for a missing key
        // and getAsString then throws with no catch here.
        if (responseMesg.length() != 0) {
            JsonObject JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);
            final String respCode = JsonResponse.get("respCode").getAsString();
            // Declared final so the Runnable below can capture it.
            final String respDescription = JsonResponse.get("respDescription").getAsString();
            // "00", compared without regard to case, is the only code that prints. Any other code,
            // e.g. "51", shows its respDescription in a non-cancelable dialog instead.
            if (respCode.equalsIgnoreCase("00")) {
                doPrintString(iPrinter,responseMesg,tranRequest, context);
            } else {
                // An AlertDialog must be created on a looper thread, which is why this is posted
                // instead of called directly.
                dialogHandler.post(new Runnable() {
                    public void run() {
                        respDialog("TRANSACTION FAILED", respDescription, null, false, false);
                    }
                });
            }
            Log.d("SwitchResponseMsg", "respCode: " + respCode);
        }

    }
    /**
     * Only title, msg and cancelable shape the dialog. With cancelable false, a back press or an
     * outside touch does not close it, so the Close button is the only way out.
     */
    private void respDialog(String title, String msg, String originalmsg, boolean isSuccessful, boolean cancelable) {

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(close, new DialogInterface.OnClickListener()
                {
                    // Left empty because AlertDialog dismisses itself when a button is pressed.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable)
                .show();

    }

    /**
     * Parses mMessage again instead of reusing the values read by transactionResponse. Card, STAN
     * and reference stay empty strings unless respCode is "00". A parse failure in the first block
     * is caught and printed, and the receipt still prints with whatever fields were read before
     * the failure. Around the printer calls, only RemoteException is caught.
     */
    public void doPrintString(IPrinter printer,String mMessage,HashMap<String,String> tranRequest,Context context)
    {
        String respCode="";
        String pan="";
        String refference_nr="";
        String stan="";
        String authId="";
        // Date and time come from the device clock at print time, in the default locale and time
        // zone, not from the response. Both use the same date_now, so the printed date and time
        // always belong to one instant.
        SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");

        Date date_now = new Date();

        try{

            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();

                // Fields are read in the order pan, refference_nr, stan. A missing one throws and
                // skips the rest; e.g. a missing refference_nr leaves pan set but stan empty.
                if (respCode.equalsIgnoreCase("00")) {
                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();
                }
                // Used for logging only. A missing respDescription or amount throws here, after
                // the fields above are already assigned, so the receipt is unaffected.
                Log.i("ResDesc: ",response.get("respDescription").getAsString());
                Log.i("ResponseValue",response.get("amount").getAsString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {

            // format is used only for the header and the closing star line. fmtAddTextInLine is
            // shared by every other line, so each line sets fontSize, fontStyle and align again to
            // overwrite what the previous line left.
            Bundle format = new Bundle();
            Bundle fmtAddTextInLine = new Bundle();
            format.putInt ("font", 2);
            format.putInt ("align", FontFamily.CENTER);
            printer.addText(format, "Example Credit Union " );
            fmtAddTextInLine.putInt("fontSize",1);
            // Font files are found by appending their names to PrinterFonts.path. This line is the
            // only one that uses this file; all later lines use the other one.
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"segoescb.ttf");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            // A missing merhcantLocation entry prints as the text "null" because of the string
            // concatenation. The same holds for terminalId and merchantId below.
            printer.addTextInLine(fmtAddTextInLine,"", "" +tranRequest.get("merhcantLocation"), "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"", "TEL: +000 000 000001", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"TID  :" +tranRequest.get("terminalId"), "", "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"MID  :" +tranRequest.get("merchantId"), "", "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"DATE:" + tranDate.format(date_now) +"            TIME:" + tranTime.format(date_now), "", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"...............................", "", "",0);

            fmtAddTextInLine.putInt("fontSize",2);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine,"", "PAYMENT", "",0);

            fmtAddTextInLine.putInt("fontSize",2);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine,"", "APPROVED", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            // Keeps the first six and last four characters of pan, e.g. 1234567890123456 prints as
            // 123456**********3456. A pan under ten characters, or none, prints as it is.
            printer.addTextInLine(fmtAddTextInLine,"CARD       :" + (pan.length() < 10 ? pan : pan.substring(0,6) +"**********"+pan.substring(pan.length() -4)) , "", "",0);
            printer.feedLine(1);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"STAN       :" +stan , "", "",0);
            printer.feedLine(1);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"REF         :" +refference_nr, "", "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"TRXN FEE: 0", "", "",0);

            // Groups thousands with commas and shows no fraction digits.
            NumberFormat formatBal = new DecimalFormat("#,###");
            formatBal.setMaximumFractionDigits(0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            // The amount comes from the request, not the response, and is treated as minor units.
            // Integer division by 100 drops the remainder; e.g. "150075" becomes 1500, then
            // "1500", then 1500.0, and prints as "1,500 UGX". A missing or non-numeric value
            // throws NumberFormatException, which the RemoteException catch does not handle, so
            // startPrint is not reached.
            printer.addTextInLine(fmtAddTextInLine,"AMOUNT: " + formatBal.format(Double.parseDouble(String.format("%d",Long.parseLong(tranRequest.get("amountAuthorized"))/100))) +" UGX", "", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"...............................", "", "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"For  Inquiries Call No.s Below", "", "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"", "0700000000, 0700000001", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"", "0400 000 000/1", "",0);
            printer.feedLine(3);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"", "POWERED BY EXAMPLEPAY", "",0);
            printer.feedLine(2);

            printer.addText(format, "********************************");
            printer.feedLine(3);

            // Called only after every line has been added. The listener reports either the end of
            // printing or an error code.
            printer.startPrint(new MyListener());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder callback that turns each outcome into a Message carrying a string under "msg" and
     * sends it to the shared static handler.
     */
    class MyListener extends PrinterListener.Stub {

        @Override
        public void onError(int error) throws RemoteException {
            Message msg = new Message();
            msg.getData().putString("msg", "print error,errno:" + error);
            handler.sendMessage(msg);

        }

        @Override
        public void onFinish() throws RemoteException {
            Message msg = new Message();
            msg.getData().putString("msg", "print finished");
            handler.sendMessage(msg);

        }

    }

    /**
     * Shared by all instances. It only logs the "msg" string, using an empty tag.
     */
    static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.d("", msg.getData().getString("msg"));
        }

    };
}
