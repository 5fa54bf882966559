/*
 * Turns a card switch's JSON reply into a printed withdrawal receipt on the terminal's printer
 * service. The header, TEL, TID and MID lines carry no values, and the title is the fixed text
 * "WITHDRAW APPROVED". doPrintString fills the card fields by parsing the reply again, takes the
 * amount from tranRequest, and takes the date and time from the device clock. transactionResponse
 * sets mContext and dialogHandler on each call, and respDialog uses them. Print results come back
 * on MyListener and are logged through the static handler.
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
 * Withdrawal receipt printer. transactionResponse parses and logs the reply and hands an approved
 * one to doPrintString, which builds and starts the receipt; any other shows a failure dialog.
 */
public class WithdrawPrinter implements ResponseDao {
    /**
     * Set on every transactionResponse call, so respDialog builds its dialog from the latest
     * context.
     */
    private Context mContext;
    /**
     * Recreated on every call, bound to the context's main looper.
     */
    private Handler dialogHandler;
    private String close = "Close";


    /**
     * A null reply throws at the length log before anything else runs. An empty reply logs length
     * 0 and then does nothing.
     */
    @Override
    public void transactionResponse(IPrinter iPrinter, String responseMesg, HashMap<String, String> tranRequest, Context context) {
        this.mContext = context;
        Log.e("SwitchResponseMsg", "reply of " + responseMesg.length() + " characters");
        // Posting through this main-looper handler lets the dialog be shown from whichever thread
        // delivers the reply.
        this.dialogHandler = new Handler(context.getMainLooper());
        if (responseMesg.length() != 0) {
            JsonObject JsonResponse = new Gson().fromJson(responseMesg, JsonObject.class);

            // A reply missing respCode or respDescription throws here, before pan is looked up.
            String respCode = JsonResponse.get("respCode").getAsString();
            final String respDescription = JsonResponse.get("respDescription").getAsString();
            String pan = "";
            // A fallback built from the clock as ten digits: day, two-digit year, hour, minute and
            // second. It stays whenever reading pan or refference_nr below fails.
            String refference_nr = new SimpleDateFormat("ddyyHHmmss").format(new Date());


            // A missing pan or refference_nr is caught here so the respCode check below still
            // runs. These locals are not passed on, because doPrintString reads the reply again.
            try {
                pan = JsonResponse.get("pan").getAsString();
                refference_nr = JsonResponse.get("refference_nr").getAsString();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only "00", compared case-insensitively, is printed. Every other code shows
            // respDescription, as the other printers do.
            if (respCode.equalsIgnoreCase("00")) {
                // Passes the raw reply, so doPrintString parses it again and fills its own fields.
                doPrintString(iPrinter, responseMesg, tranRequest, context);
            } else {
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
     * With cancelable false, as the caller passes, the back key and outside touches leave the
     * dialog open until Close is pressed.
     */
    private void respDialog(final String title, final String msg, final String originalmsg, final boolean isSuccessful, final boolean cancelable) {

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(close, new DialogInterface.OnClickListener() {
                    // Left empty because the button's own click dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable)
                .show();

    }

    /**
     * Only pan, stan and refference_nr vary with the reply, the amount with tranRequest, and the
     * date and time with the clock. Every other line is fixed text.
     */
    public void doPrintString(IPrinter printer, String mMessage, HashMap<String, String> tranRequest, Context context) {

        String respCode = "";
        String pan = "";
        String refference_nr = "";
        String stan = "";
        String authId = "";
        SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");
        Date date_now = new Date();

        try {
            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();
                // Card fields are read only for an approved reply and in order, so a missing stan
                // still keeps pan and refference_nr. A parse failure is logged below, leaves the
                // later fields empty, and the receipt still prints.
                if (respCode.equalsIgnoreCase("00")) {

                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();
                }
                // A missing respDescription throws here after the card fields are set, and the
                // catch logs it.
                Log.i("ResDesc: ", response.get("respDescription").getAsString());
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // A RemoteException from any printer call skips the remaining lines, including startPrint.
        try {
            // format starts as font 2, centred. It is reused for the centered title and the
            // closing star rule.
            Bundle format = new Bundle();
            Bundle fmtAddTextInLine = new Bundle();
            format.putInt("font", 2);
            format.putInt("align", FontFamily.CENTER);
            printer.addText(format, "RECEIPT");
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "segoescb.ttf");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // Queues a row whose three columns are all empty.
            printer.addTextInLine(fmtAddTextInLine, "", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // TEL, TID and MID are printed as labels with empty strings appended, so they show no
            // values.
            printer.addTextInLine(fmtAddTextInLine, "", "TEL: " + "", "", 0);
            printer.feedLine(2);


            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "TID  :" + "", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "MID  :" + "", "", "", 0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // DATE and TIME format the same date_now, so they agree. The default locale and time
            // zone apply.
            printer.addTextInLine(fmtAddTextInLine, "DATE:" + tranDate.format(date_now) + "            TIME:" + tranTime.format(date_now), "", "", 0);
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);
            printer.feedLine(1);

            // format already holds these values from the title, so putting them again leaves it
            // unchanged.
            format.putInt("font", 2);
            format.putInt("align", FontFamily.CENTER);
            // This row is sent with format, which carries font and align keys instead of the
            // fontSize and fontStyle keys the other rows use.
            printer.addTextInLine(format, "", "WITHDRAW APPROVED", "", 0);

            printer.feedLine(1);

            // fmtAddTextInLine still holds size 1, FORTE.TTF and left alignment from the earlier
            // dotted rule, so no keys are reset before this row.
            printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);
            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // Prints the first six and last four characters with ten stars between them. A pan
            // under ten characters, or none, prints as it is.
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

            // The pattern #,### groups thousands and shows no fraction digits.
            NumberFormat formatBal = new DecimalFormat("#,###");
            formatBal.setMaximumFractionDigits(0);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            // Integer division by 100 drops the last two digits of amountAuthorized: "250050"
            // gives 2500, printed as "2,500 UGX". A missing or non-numeric value throws
            // NumberFormatException, which nothing here catches, so printing never starts.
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
            printer.feedLine(2);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "0300 000 000/0400 000 001", "", 0);
            printer.feedLine(3);

            fmtAddTextInLine.putInt("fontSize", 1);
            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
            printer.addTextInLine(fmtAddTextInLine, "", "POWERED BY SAMPLE SWITCH", "", 0);

            printer.feedLine(2);
            // format still holds font 2 and centre alignment.
            printer.addText(format, "********************************");

            printer.feedLine(3);

            // Starts printing the queued lines. The outcome is reported to MyListener later.
            printer.startPrint(new MyListener());
            try{
                dialogHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                },2000);
            }
            catch(Exception ex){
                ex.printStackTrace();}

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built without a looper, so it uses the looper of the thread that initializes the class and
     * needs one there. One static handler serves every instance.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.d("", msg.getData().getString("msg"));
        }
    };

    /**
     * Printer service callbacks. Each one wraps its text in a Message for the static handler to
     * log.
     */
    class MyListener extends PrinterListener.Stub {

        /*
         * (non-Javadoc)
         * @see com.galvoro.smartpos.deviceservice.aidl.PrinterListener#onError(int)
         */
        @Override
        public void onError(int error) throws RemoteException {
            Message msg = new Message();
            // getData creates the Bundle on first use. The error number is appended unchanged.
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
