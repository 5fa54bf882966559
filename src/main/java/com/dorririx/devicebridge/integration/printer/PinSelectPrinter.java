/*
 * Produces a PIN select receipt from a JSON switch response, or shows a failure dialog when the
 * response code is not "00". transactionResponse reads respCode and respDescription, then either
 * calls doPrintString with the same string or posts respDialog onto the main looper. doPrintString
 * parses the string again, adds the receipt line by line through IPrinter and starts the print.
 * Its layout matches PaymentPrinter's receipt except that it has no amount or fee lines.
 * MyListener passes the printer's finish or error callback to the static handler, which logs it.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PinSelectPrinter implements ResponseDao {
    /**
     * Only transactionResponse assigns this, and respDialog needs it to build the dialog.
     */
    private Context mContext;
    /**
     * Tied to the main looper so respDialog runs on the UI thread whatever thread delivers the
     * response.
     */
    private Handler dialogHandler;
    private String close ="Close";

    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String,String> tranRequest, Context context){

        mContext=context;
        dialogHandler = new Handler(context.getMainLooper());

        // An empty string skips everything. A response without respCode or respDescription throws
        // here, since getAsString is called on the null that JsonObject.get returns for an absent
        // key.
        if (responseMesg.length() != 0) {
            JsonObject JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);
            final String respCode = JsonResponse.get("respCode").getAsString();
            final String respDescription = JsonResponse.get("respDescription").getAsString();
            // Only "00", in any letter case, leads to printing. Every other code shows
            // respDescription under the title TRANSACTION FAILED.
            if (respCode.equalsIgnoreCase("00")) {
                doPrintString(iPrinter,responseMesg,tranRequest, context);
            } else {
                // The dialog has to be built on a looper thread, so it is posted instead of shown
                // directly.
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
     * originalmsg and isSuccessful play no part in the dialog. With cancelable false, only the
     * Close button dismisses it.
     */
    private void respDialog(String title, String msg, String originalmsg, boolean isSuccessful, boolean cancelable) {

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(close, new DialogInterface.OnClickListener()
                {
                    // Nothing to do here, because pressing an AlertDialog button already dismisses
                    // the dialog.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable)
                .show();

    }

    /**
     * Re-reads mMessage so that it works even when called on its own. pan, refference_nr and stan
     * keep their empty defaults unless respCode is "00". JSON errors are caught and printed, and
     * the receipt still prints with whatever was read before the error. The second try catches
     * only RemoteException from the printer.
     */
    public void doPrintString(IPrinter printer,String mMessage, HashMap<String,String> tranRequest, Context context)
    {
        String respCode="";
        String pan="";
        String refference_nr="";
        String stan="";
        String authId="";

        // Stamped from the device clock when printing, not from the response. Date and time share
        // date_now, so they describe the same instant.
        SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");

        Date date_now = new Date();


        try{

            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();

                // The order matters: if stan is missing, pan and refference_nr are already set and
                // print, and only STAN stays blank.
                if (respCode.equalsIgnoreCase("00")) {
                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();
                }
                // A missing respDescription throws here after the receipt fields are filled, so
                // the catch keeps them.
                Log.i("ResDesc: ",response.get("respDescription").getAsString());

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {

            Bundle format = new Bundle();
            // One Bundle is reused for every in-line line, so each line sets all three keys again.
            // Otherwise a line would inherit the previous line's size or alignment, e.g. fontSize
            // 2 from the titles.
            Bundle fmtAddTextInLine = new Bundle();
            format.putInt ("font", 2);
            format.putInt ("align", FontFamily.CENTER);
            printer.addText(format, "Example Credit Union");
            fmtAddTextInLine.putInt("fontSize",1);
            // Font files are resolved by appending their names to PrinterFonts.path. Only the
            // location line uses this file.
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"segoescb.ttf");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            // Concatenating with "" turns a missing merhcantLocation into the text "null". The TID
            // and MID lines behave the same way.
            printer.addTextInLine(fmtAddTextInLine,"", "" +tranRequest.get("merhcantLocation"), "",0);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine,"", "TEL: +000 000 000002", "",0);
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
            // Size 2 and centred, like the APPROVED line that follows, so both stand apart from
            // the size 1, left-aligned body.
            printer.addTextInLine(fmtAddTextInLine,"", "PIN SELECT", "",0);

            fmtAddTextInLine.putInt("fontSize",2);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.CENTER);
            printer.addTextInLine(fmtAddTextInLine,"", "APPROVED", "",0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize",1);
            fmtAddTextInLine.putString("fontStyle",PrinterFonts.path +"FORTE.TTF");
            fmtAddTextInLine.putInt("align",FontFamily.LEFT);
            // Shows the first six and last four characters of pan, e.g. 1234567890123456 becomes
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
            // This feed separates the reference from the dotted rule that closes the details
            // block.
            printer.feedLine(1);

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

            // Starts the print only after every line has been added. Its result arrives later,
            // through MyListener, on whatever thread the service calls back on.
            printer.startPrint(new MyListener());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each callback sends a Message carrying a "msg" string to the static handler, so printer
     * outcomes end up only in the log.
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
     * One instance shared by all PinSelectPrinter objects. It logs the "msg" text with an empty
     * tag and does nothing else.
     */
    static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.d("", msg.getData().getString("msg"));
        }

    };
}
