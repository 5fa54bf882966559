/*
 * Handles a balance-inquiry response for a reprinted receipt: on code "00" it prints the receipt,
 * otherwise it shows a failure dialog. transactionResponse parses the JSON response and either
 * calls doPrintString with the same text or posts an AlertDialog from respDialog to the main
 * thread. doPrintString parses again, reads terminal and merchant values from the request map,
 * queues all lines on the IPrinter and then starts printing with a MyListener that reports to a
 * static logging handler. The receipt matches an ordinary balance receipt except that the balance
 * line shows stars instead of the amount.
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

public class BalanceRePrintPrinter implements ResponseDao {
    /**
     * Assigned on each transactionResponse call; respDialog depends on it, so that call must come
     * first.
     */
    private Context mContext;
    private Handler dialogHandler;
    /**
     * Text of the dialog's only button.
     */
    private String close = "Close";

    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String, String> tranRequest, Context context) {
        mContext = context;
        dialogHandler = new Handler(context.getMainLooper());
        // An empty response returns without any dialog, print or log.
        if (responseMesg.length() != 0) {
            JsonObject JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);
            // A missing respCode or respDescription key makes getAsString throw here, and with no
            // catch in this method the exception propagates to the caller.
            final String respCode = JsonResponse.get("respCode").getAsString();
            final String respDescription = JsonResponse.get("respDescription").getAsString();
            // Case is ignored. "00" leads to printing; any other value, for example "05", shows
            // respDescription in a dialog.
            if (respCode.equalsIgnoreCase("00")) {
                doPrintString( iPrinter,  responseMesg,  tranRequest,  context);
            } else {
                // The Handler on the context's main looper makes the dialog run on the main thread
                // no matter which thread delivered the response.
                dialogHandler.post(new Runnable() {
                    public void run() {
                        respDialog("TRANSACTION FAILED", respDescription, null,false, false);
                    }
                });
            }
            // The response carries card data, so only the response code is logged
            Log.d("SwitchResponseMsg", "respCode: " + respCode);
        }
    }

    /**
     * The button listener has an empty body, so a tap just dismisses. With cancelable false, as
     * passed above, the back key cannot close the dialog.
     */
    private void respDialog(String title, String msg, String originalmsg, boolean isSuccessful, boolean cancelable) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg)
                .setPositiveButton(
                        close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(cancelable).show();
    }

    /**
     * Being public, it parses and checks "00" again, so calling it with a declined response prints
     * nothing. The response supplies the card fields, and tranRequest supplies TID, MID and the
     * location.
     */
    public void doPrintString(IPrinter printer, String mMessage, HashMap<String, String> tranRequest, Context context) {

        IPrinter mPrinter = printer;
        String respCode = "";
        String respDescription = "";
        String acctBalance = "";
        String pan = "";
        String refference_nr = "";
        String stan = "";
        String authId = "";
        // Default locale and time zone apply; the printed date and time are when the reprint is
        // built, not when the original transaction took place.
        SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");

        Date date_now = new Date();


        // Runtime failures in here, including missing JSON fields or an amount that does not
        // parse, are logged as a stack trace and swallowed, and startPrint is never reached.
        try {
            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();
                respDescription = response.get("respDescription").getAsString();
                if(respCode.equalsIgnoreCase("00")){

                    // A missing amount, pan, refference_nr or stan throws before the first printer
                    // call, so nothing is queued.
                    acctBalance = response.get("amount").getAsString();
                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();
                    authId = response.get("authId").toString();

                    // The terminal and merchant come from the request. No contact is given, so
                    // the TEL line below is always skipped.
                    String terminalId_ = tranRequest.get("terminalId");
                    String merchantId_ = tranRequest.get("merchantId");
                    // A missing map key yields null, which prints as the text "null".
                    String merchantNameLoc_ = tranRequest.get("merhcantLocation");
                    String merchantContact_ = null;
                    String merchantName = null;

                    // A RemoteException stops the remaining lines and skips startPrint.
                    try {
                        //Define this Bundle  to set text style format
                        Bundle format = new Bundle();
                        // This one Bundle is shared by every inline line, and each line puts all
                        // three keys again; a key left out would keep its previous value.
                        Bundle fmtAddTextInLine = new Bundle();

                        //configuration of font by a Bundle
                        format.putInt("font", 2);//0->MONOSPACE 1->SMALL 2->LARGE
                        // The closing row of stars reuses this large, centred format.
                        format.putInt("align", FontFamily.CENTER);
                        mPrinter.addText(format, "Example Lender");

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "segoescb.ttf");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // Text is placed in the second text slot; the other two are empty strings.
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "" +  merchantNameLoc_, "", 0);


                        if (merchantContact_ != null) {
                            fmtAddTextInLine.putInt("fontSize", 1);
                            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                            mPrinter.addTextInLine(fmtAddTextInLine, "", "TEL: " + merchantContact_, "", 0);
                        }

                        mPrinter.feedLine(2);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // A terminalId of "T001" in the request prints "TID  :T001".
                        mPrinter.addTextInLine(fmtAddTextInLine, "TID  :" + terminalId_, "", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "MID  :" + merchantId_, "", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // The spaces move the time towards the right side of the same line.
                        mPrinter.addTextInLine(fmtAddTextInLine, "DATE:" + tranDate.format(date_now) + "            TIME:" + tranTime.format(date_now), "", "", 0);

                        mPrinter.feedLine(2);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);

                        // Size 2 applies to the two header lines only; the card line puts size 1
                        // back.
                        fmtAddTextInLine.putInt("fontSize", 2);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.CENTER);
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "BALANCE INQUIRY", "", 0);


                        fmtAddTextInLine.putInt("fontSize", 2);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.CENTER);
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "APPROVED", "", 0);


                        mPrinter.feedLine(2);

                        // Masked PAN: first six and last four digits only
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // With a 16-digit PAN, 1234567890123456 prints as 123456**********3456.
                        // The ten stars are fixed whatever the PAN length. A PAN under ten
                        // characters, or none, prints as it is.
                        mPrinter.addTextInLine(fmtAddTextInLine, "CARD       :" + (pan.length() < 10 ? pan : pan.substring(0, 6) + "**********" + pan.substring(pan.length() - 4)), "", "", 0);

                        mPrinter.feedLine(1);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "STAN       :" + stan, "", "", 0);


                        mPrinter.feedLine(1);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "REF         :" + refference_nr, "", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, " ", "", "", 0);



                        // With zero fraction digits the result is a whole number grouped in
                        // thousands.
                        NumberFormat formatBal = new DecimalFormat("#,###");
                        formatBal.setMaximumFractionDigits(0);
                        // The amount is still parsed and formatted even though the balance line
                        // below does not print it, so a non-numeric amount still throws to the
                        // outer catch and the reprint never starts. Half-even rounding turns
                        // "1234567.89" into "1,234,568".
                        acctBalance = formatBal.format(Double.parseDouble(acctBalance));


                        // The reprint hides the balance
                        mPrinter.feedLine(1);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // Fixed text; the formatted acctBalance does not appear on the reprint.
                        mPrinter.addTextInLine(fmtAddTextInLine, "ACCT BAL: ******** UGX", "", "", 0);

                        mPrinter.feedLine(2);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "For  Inquiries Call No.s Below", "", "", 0);


                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "0700000001, 0700000002", "", 0);

                        mPrinter.feedLine(2);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "0400 000 000/1", "", 0);


                        mPrinter.feedLine(3);
                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        mPrinter.addTextInLine(fmtAddTextInLine, "", "POWERED BY EXAMPLE PAYMENTS", "", 0);


                        mPrinter.feedLine(2);
                        // Printed with the header's large, centred Bundle rather than the inline
                        // one.
                        mPrinter.addText(format, "********************************");
                        mPrinter.feedLine(3);
                        // Runs only after every line is queued; the MyListener given here is told
                        // of the outcome through onFinish or onError.
                        mPrinter.startPrint(new MyListener());

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }



                }



            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Turns each print callback into a Message carrying a "msg" string for the static handler; it
     * takes no other action.
     */
    class MyListener extends PrinterListener.Stub {

        @Override
        public void onFinish() throws RemoteException {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("msg", "print finished");
            msg.setData(data);
            // The target handler is static and shared by all instances of this class.
            handler.sendMessage(msg);
        }

        @Override
        public void onError(int error) throws RemoteException {

            Message msg = new Message();
            Bundle data = new Bundle();
            // For error code 3 the text is "print error,errno:3".
            data.putString("msg", "print error,errno:" + error);
            msg.setData(data);
            handler.sendMessage(msg);
        }

    }

    /**
     * A single handler for all instances that only logs the "msg" text; no other code reacts to
     * the print result.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            // Handler's default handleMessage is empty, so this call has no effect.
            super.handleMessage(msg);

            Log.d("", b.getString("msg"));

        }
    };

}
