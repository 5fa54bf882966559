/*
 * Turns a card switch's JSON reply into a printed purchase receipt on the terminal's printer
 * service. transactionResponse parses the reply. An approved respCode of "00" leads to
 * doPrintString, which parses the same reply again for card fields, queues lines with addText,
 * addTextInLine and feedLine, then calls startPrint. Any other code shows a failure dialog posted
 * to the main looper, so transactionResponse must set mContext and dialogHandler before respDialog
 * runs. Print results come back on MyListener and are logged through the static handler.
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

/**
 * Terminal, merchant and location values live in fields, so each call to doPrintString overwrites
 * the ones left by the previous receipt.
 */
public class PurchasePrinter implements ResponseDao {
    /**
     * doPrintString fills the terminal, merchant and location from the request. merchantContact_
     * is never given, so its line is skipped.
     */
    String terminalId_ = null;
    String merchantId_ = null;
    String merchantNameLoc_ = null;
    String merchantContact_ = null;
    String merchantName = null;
    /**
     * Set on every transactionResponse call, so respDialog always builds its dialog from the most
     * recent context.
     */
    private Context mContext;
    /**
     * Recreated on every call, bound to the main looper of the context passed in.
     */
    private Handler dialogHandler;
    /**
     * Label of the only button on the failure dialog.
     */
    private String close = "Close";


    /**
     * An empty reply does nothing: no receipt and no dialog. A reply that is not JSON, or lacks
     * respCode or respDescription, throws out of this method, because only doPrintString catches
     * parse errors.
     */
    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String, String> tranRequest, Context context) {
        this.mContext = context;
        // The dialog is built through this handler so it runs on the main thread, whichever thread
        // delivered the reply.
        this.dialogHandler = new Handler(context.getMainLooper());

        if (responseMesg.length() != 0) {
            JsonObject JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);

            String respCode = JsonResponse.get("respCode").getAsString();
            // Declared final because the anonymous Runnable below reads it.
            final String respDescription = JsonResponse.get("respDescription").getAsString();

            if (respCode.equalsIgnoreCase("00")) {
                // The raw reply text is passed on, not the parsed object, so doPrintString parses
                // it a second time.
                doPrintString(iPrinter, responseMesg, tranRequest, context);
            } else {
                dialogHandler.post(new Runnable() {
                    public void run() {
                        respDialog("TRANSACTION FAILED", respDescription, null, false, false);
                    }
                });
            }

            // Logged after the receipt is queued or the dialog is posted, so it appears for both
            // outcomes.
            Log.d("SwitchResponseMsg", "respCode: " + respCode);
        }

    }

    /**
     * With cancelable false, which the only caller passes, the back key and outside touches leave
     * the dialog open and only the Close button dismisses it.
     */
    private void respDialog(final String title, final String msg, final String originalmsg, final boolean isSuccessful, final boolean cancelable) {

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(close, new DialogInterface.OnClickListener() {
                    // Left empty because an AlertDialog button dismisses the dialog on its own.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable)
                .show();

    }

    /**
     * Reads the ids and location from tranRequest and the card fields from the reply. The date and
     * time come from the device clock when the receipt is built, not from the reply.
     */
    public void doPrintString(IPrinter printer, String mMessage, HashMap<String, String> tranRequest, Context context) {

        terminalId_ = tranRequest.get("terminalId");
        merchantId_ = tranRequest.get("merchantId");
        // The key is used as spelled. If it is absent, merchantNameLoc_ stays null and prints as
        // the text null further down.
        merchantNameLoc_ = tranRequest.get("merhcantLocation");
        String respCode = "";
        String pan = "";
        String refference_nr = "";
        String stan = "";
        String authId = "";
        // Both formatters use the device's default locale and time zone.
        SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");
        Date date_now = new Date();

        try {
            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();
                // Card fields are read only for an approved reply. They are read in order, so a
                // missing stan throws into the catch below while pan and refference_nr keep their
                // values. A failure earlier leaves the later fields as empty strings, and the
                // receipt still prints.
                if (respCode.equalsIgnoreCase("00")) {

                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();
                }
                // A missing respDescription throws here after the card fields are already set, and
                // the catch below logs it.
                Log.i("ResDesc: ", response.get("respDescription").getAsString());
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // A RemoteException from any printer call skips the remaining lines and startPrint, so
        // this method never starts what was queued before the failure.
        try {


            // format (font 2, centred) is used for the header and the closing star rule.
            // fmtAddTextInLine is a single bundle reused for every other line.
            Bundle format = new Bundle();
            Bundle fmtAddTextInLine = new Bundle();
            format.putInt("font", 2);
            format.putInt("align", FontFamily.CENTER);
            printer.addText(format, "Sample Bank");


            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "segoescb.ttf");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // The location goes in the middle of the three columns. Appending an empty string
            // turns a null into the text null instead of passing null to the printer.
            printer.addTextInLine(fmtAddTextInLine, "", merchantNameLoc_ + "", "", 0);

            if (merchantContact_ != null) {
                fmtAddTextInLine.putInt("fontSize", 1);
                fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                printer.addTextInLine(fmtAddTextInLine, "", "TEL: " + merchantContact_, "", 0);
            }
            printer.feedLine(2);


            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "TID  :" + terminalId_, "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "MID  :" + merchantId_, "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // DATE and TIME both format the same date_now, so they agree to the second.
            printer.addTextInLine(fmtAddTextInLine, "DATE:" + tranDate.format(date_now) + "            TIME:" + tranTime.format(date_now), "", "", 0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 2);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.CENTER);
            // PURCHASE and APPROVED are fixed text, printed whatever respCode was parsed. The
            // method relies on transactionResponse calling it only for "00".
            printer.addTextInLine(fmtAddTextInLine, "", "PURCHASE", "", 0);

            fmtAddTextInLine.putInt("fontSize", 2);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine, "", "APPROVED", "", 0);

            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // Keeps the first six and last four characters with exactly ten stars between them,
            // e.g. "1234567890123456" prints as "123456**********3456". A pan under ten
            // characters, or none, prints as it is.
            printer.addTextInLine(fmtAddTextInLine, "CARD       :" + (pan.length() < 10 ? pan : pan.substring(0, 6) + "**********" + pan.substring(pan.length() - 4)), "", "", 0);

            printer.feedLine(1);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "STAN       :" + stan, "", "", 0);

            printer.feedLine(1);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "REF         :" + refference_nr, "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "TRXN FEE: 0", "", "", 0);

            // The pattern #,### groups thousands with the default locale's separator and shows no
            // fraction digits.
            NumberFormat formatBal = new DecimalFormat("#,###");
            formatBal.setMaximumFractionDigits(0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // amountAuthorized is read as a whole number, and integer division by 100 drops its
            // last two digits: "150075" gives 1500, printed as "1,500 UGX". A missing or
            // non-numeric value throws NumberFormatException, which the RemoteException catch does
            // not take, so the method exits before startPrint.
            printer.addTextInLine(fmtAddTextInLine, "AMOUNT: " + formatBal.format(Double.parseDouble(String.format("%d", Long.parseLong(tranRequest.get("amountAuthorized")) / 100))) + " UGX", "", "", 0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);

            printer.addTextInLine(fmtAddTextInLine, "For  Inquiries Call No.s Below", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "0700000000, 0700000001", "", 0);

            printer.feedLine(2);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "0400 000 000/1", "", 0);

            printer.feedLine(3);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "POWERED BY SAMPLE SWITCH", "", 0);

            printer.feedLine(2);
            // format still holds font 2 and centre alignment from the header.
            printer.addText(format, "********************************");

            printer.feedLine(3);

            // Starts printing everything queued above. The outcome arrives later on MyListener,
            // not as a return value.
            printer.startPrint(new MyListener());

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that initializes
     * the class, and that thread must have one. It is static, so every instance shares it.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Logs with an empty tag. The text comes from the msg entry that MyListener puts in
            // the message's Bundle.
            Log.d("", msg.getData().getString("msg"));
        }
    };

    /**
     * Printer service callbacks. Each one wraps its text in a Message and sends it to the static
     * handler, so the logging runs on that handler's thread.
     */
    class MyListener extends PrinterListener.Stub {

        /*
         * (non-Javadoc)
         * @see com.galvoro.smartpos.deviceservice.aidl.PrinterListener#onError(int)
         */
        @Override
        public void onError(int error) throws RemoteException {
            Message msg = new Message();
            // getData creates the Bundle on first use, so putString works on a fresh Message. The
            // error number is appended unchanged.
            msg.getData().putString("msg", "print error,errno:" + error);
            handler.sendMessage(msg);
        }

        /*
         * (non-Javadoc)
         * @see com.galvoro.smartpos.deviceservice.aidl.PrinterListener#onFinish()
         */
        @Override
        public void onFinish() throws RemoteException {
            Message msg = new Message();
            msg.getData().putString("msg", "print finished");
            handler.sendMessage(msg);
        }

    }
}
