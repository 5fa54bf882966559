/*
 * Turns a JSON deposit reply into a printed receipt on the terminal's printer service.
 * transactionResponse parses the reply. When respCode is "00" it passes the reply and the original
 * request map to doPrintString; any other code shows a failure dialog on the main thread instead.
 * doPrintString reads card and reference fields from the reply and takes terminal, merchant and
 * amount values from the request map. It queues the receipt lines on the IPrinter in top-to-bottom
 * order, then calls startPrint. The print outcome comes back through MyListener, which forwards a
 * text message to the shared static handler, where it is logged.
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

public class DepositPrinter implements ResponseDao {

    /**
     * Set on every transactionResponse call; respDialog builds its dialog from this context, so
     * respDialog depends on transactionResponse having run first.
     */
    private Context mContext;

    /**
     * Label of the single button on the failure dialog.
     */
    private String close = "Close";
    /**
     * Bound to the context's main looper, so the failure dialog can be posted from whatever thread
     * delivers the reply and still be built on the UI thread.
     */
    private Handler dialogHandler;

    /**
     * An empty reply does nothing: no print, no dialog and no log line. A non-empty reply must
     * contain respCode and respDescription, because JsonObject.get returns null for a missing key
     * and getAsString on that null throws. respCode is compared ignoring case, and "00" is the
     * only value that leads to printing.
     */
    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String, String> tranRequest, Context context) {
        this.mContext = context;
        dialogHandler = new Handler(context.getMainLooper());
        JsonObject JsonResponse = null;
        if (responseMesg.length() != 0) {
            JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);
            String respCode = JsonResponse.get("respCode").getAsString();
            String respDescription = JsonResponse.get("respDescription").getAsString();
            if (respCode.equalsIgnoreCase("00")) {

                doPrintString(iPrinter, responseMesg, tranRequest, context);

            } else {
                // The dialog is posted rather than shown directly because this method may run off
                // the main thread. respDescription is effectively final, so the Runnable can
                // capture it.
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        respDialog("TRANSACTION FAILED", respDescription, null, false, false);
                    }
                });
            }
            Log.d("SwitchResponseMsg", "respCode: " + respCode);
        }
    }


    /**
     * Shows an alert with the given title and message and one Close button. The button's empty
     * listener still closes the dialog, since AlertDialog buttons dismiss it by default. With
     * cancelable false, as transactionResponse passes, the back key and taps outside the dialog do
     * not close it.
     */
    private void respDialog(String title, String msg, String originalmsg, boolean isSuccessful, boolean cancelable) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg).setPositiveButton(close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert)

                .setCancelable(cancelable).show();

    }


    /**
     * Works in two stages: the first try block reads the reply, and the second builds the receipt
     * and starts printing. A reply that is empty, not approved or fails to parse leaves pan, stan
     * and refference_nr as empty strings, and the receipt still prints with those fields blank.
     * terminalId, merchantId and merhcantLocation are joined into strings, so an absent key prints
     * as "null".
     */
    public void doPrintString(IPrinter printer, String mMessage, HashMap<String, String> tranRequest, Context context) {

        String respCode = "";
        String pan = "";
        String refference_nr = "";
        String stan = "";
        String authId = "";
        final SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        final SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");
        // One Date is taken so that DATE and TIME on the receipt come from the same instant, in
        // the device's default time zone.
        Date date_now = new Date();

        try {
            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();
                if (respCode.equalsIgnoreCase("00")) {
                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();

                }

                // These reads come after pan, stan and refference_nr are set. A reply missing
                // respDescription or amount therefore throws into the catch below with the card
                // fields already kept.
                Log.i("ResDesc: ", response.get("respDescription").getAsString());
                Log.i("ResponseValue", response.get("amount").getAsString());

            }
        } catch (Exception e) {
            // Parse failures are only logged; printing carries on with whatever fields were read
            // before the failure.
            e.printStackTrace();
        }


        try {
            // format is used only through addText, for the header and the closing star row.
            // fmtAddTextInLine is one Bundle reused for every other line.
            Bundle format = new Bundle();
            Bundle fmtAddTextInLine = new Bundle();

            format.putInt("font", 2);
            format.putInt("align", FontFamily.CENTER);
            printer.addText(format, "Northwind Credit ");

            // Every line sets fontSize, fontStyle and align again because the Bundle keeps its
            // last values. After DEPOSIT and APPROVED set size 2 and CENTER, the CARD line has to
            // put back 1 and LEFT; a line that skipped this would inherit the previous line's
            // style. Font files are looked up under PrinterFonts.path.
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "segoescb.ttf");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // The location goes in the second of the three text arguments, the same slot the
            // DEPOSIT and APPROVED banners use.
            printer.addTextInLine(fmtAddTextInLine, "", "" + tranRequest.get("merhcantLocation"), "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "TEL: +256 700 000000", "", 0);

            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "TID  :" + tranRequest.get("terminalId"), "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "MID  :" + tranRequest.get("merchantId"), "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // DATE uses the dd/MM/yy pattern and TIME the 24-hour HH:mm:ss pattern. The run of
            // spaces between them is part of the printed text.
            printer.addTextInLine(fmtAddTextInLine, "DATE:" + tranDate.format(date_now) + "            TIME:" + tranTime.format(date_now), "", "", 0);

            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 2);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine, "", "DEPOSIT", "", 0);

            fmtAddTextInLine.putInt("fontSize", 2);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine, "", "APPROVED", "", 0);

            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // Masking keeps the first 6 and last 4 characters, so "1234567890123456" becomes
            // "123456**********3456". A PAN under 10 characters, or none, prints as it is.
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
            printer.addTextInLine(fmtAddTextInLine, "TRXN FEE: " + "0", "", "", 0);

            // Groups thousands with commas and prints no decimals, so 1234567 prints as 1,234,567.
            NumberFormat formatBal = new DecimalFormat("#,###");
            formatBal.setMaximumFractionDigits(0);


            // Amount is sent in minor units; print it in whole shillings
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // The integer division drops the last two digits rather than rounding: "1234599"
            // becomes 12345, then "12345", then 12345.0, printed as "AMOUNT: 12,345 UGX". A
            // missing or non-numeric amountAuthorized throws NumberFormatException. The
            // RemoteException catch does not handle it, so it reaches the caller and startPrint is
            // never called.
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
            printer.addTextInLine(fmtAddTextInLine, "", "0700000001, 0700000002", "", 0);


            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "0400 000 000/1", "", 0);

            printer.feedLine(3);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "POWERED BY PAYBRIDGE", "", 0);

            printer.feedLine(2);
            // The closing row reuses format, so it prints in font 2, centred, like the header.
            printer.addText(format, "********************************");

            printer.feedLine(3);
            // startPrint is called only after every line has been added. Each print job gets its
            // own MyListener to report the result.
            printer.startPrint(new MyListener());
        } catch (RemoteException e) {
            // A failed remote call is only logged; no dialog is shown for printing failures.
            e.printStackTrace();
        }


    }


    /**
     * Receives the print job's outcome from the device service. Incoming AIDL callbacks run on a
     * binder thread, so these methods only package a text message and hand it to handler.
     */
    class MyListener extends PrinterListener.Stub {
        @Override
        public void onError(int error) throws RemoteException {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "print error,errno:" + error);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onFinish() throws RemoteException {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "print finished");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Shared by every instance. The no-argument Handler constructor binds it to the Looper of the
     * thread that initialises this class, and handleMessage only logs the message text under an
     * empty tag.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("", msg.getData().getString("msg"));
        }
    };


}
