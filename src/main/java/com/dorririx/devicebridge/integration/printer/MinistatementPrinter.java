/*
 * Prints a mini-statement receipt from a JSON reply that carries recent transactions as map-style
 * text. transactionResponse parses the reply; on respCode "00" it passes the reply and the request
 * map to doPrintString, and other codes raise a failure dialog posted to the main thread.
 * doPrintString reads card and reference fields and rebuilds the statements text into a map keyed
 * statement_1 to statement_N. It prints one table row per entry, from the highest number down,
 * then calls startPrint. The print outcome reaches MyListener, which passes a message to the
 * shared static handler for logging.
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
import java.util.Map;

import org.json.simple.parser.JSONParser;

public class MinistatementPrinter implements ResponseDao {
    /**
     * Replaced on each transactionResponse call; respDialog reads it, so a dialog can only be
     * built after that call.
     */
    private Context mContext;

    /**
     * Text of the dialog's only button.
     */
    private String close = "Close";
    /**
     * Tied to the main looper so the failure dialog is created on the UI thread even when the
     * reply arrives on another thread.
     */
    private Handler dialogHandler;

    /**
     * Nothing happens for an empty reply. Otherwise respCode and respDescription must both be
     * present, since getAsString on the null that get returns for a missing key throws. Only "00",
     * compared ignoring case, leads to printing.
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
                // Posting hands the dialog to the main thread; respDescription is effectively
                // final, so the Runnable may capture it.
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
     * Builds an alert with one Close button; the empty listener still closes it, since AlertDialog
     * buttons dismiss by default. cancelable false keeps the back key and outside taps from
     * closing it.
     */
    private void respDialog(String title, String msg, String originalmsg, boolean isSuccessful, boolean cancelable) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg).setPositiveButton(close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert)

                .setCancelable(cancelable).show();

    }


    /**
     * Unlike the deposit receipt, nothing prints unless the reply is non-empty and respCode is
     * "00". Every step runs inside one try that catches Exception, so a missing field, a bad
     * number or a missing statement entry ends the job before startPrint, with only a stack trace
     * logged.
     */
    public void doPrintString(IPrinter printer, String mMessage, HashMap<String, String> tranRequest, Context context) {

        String respCode = "";
        String pan = "";
        String refference_nr = "";
        String stan = "";
        String authId = "";
        final SimpleDateFormat tranDate = new SimpleDateFormat("dd/MM/yy");
        final SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");
        Date date_now = new Date();
        // Number of rows to print, taken from statementSize. It drives the printing loop,
        // independent of how many entries the parse actually stored.
        int recordcount = 0;
        try {
            if (mMessage.length() != 0) {
                JsonObject response = new Gson().fromJson(mMessage, JsonObject.class);
                respCode = response.get("respCode").getAsString();
                if (respCode.equalsIgnoreCase("00")) {
                    pan = response.get("pan").getAsString();
                    refference_nr = response.get("refference_nr").getAsString();
                    stan = response.get("stan").getAsString();


                    // The terminal and merchant come from the request, and the header names the
                    // lender as the balance receipts do. No contact is given, so no TEL line.
                    String terminalId_ = tranRequest.get("terminalId");
                    String merchantId_ = tranRequest.get("merchantId");
                    String merchantNameLoc_ = tranRequest.get("merhcantLocation");
                    String merchantContact_ = null;
                    String merchantName = "Example Lender";

                    try {
                        Bundle format = new Bundle();
                        // fmtAddTextInLine is a single Bundle reused for every line, so each line
                        // sets fontSize, fontStyle and align again. Without that, the size-2
                        // centred MINISTATEMENT and APPROVED banners would carry their style into
                        // the rows after them.
                        Bundle fmtAddTextInLine = new Bundle();

                        format.putInt("font", 2);
                        format.putInt("align", FontFamily.CENTER);
                        // format, font 2 and centred, serves only this header and the closing star
                        // row.
                        printer.addText(format, "" + merchantName);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "segoescb.ttf");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        printer.addTextInLine(fmtAddTextInLine, "", "" + merchantNameLoc_, "", 0);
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
                        // One Date instance gives the same instant for the dd/MM/yy date and the
                        // 24-hour HH:mm:ss time, in the device's default time zone.
                        printer.addTextInLine(fmtAddTextInLine, "DATE:" + tranDate.format(date_now) + "            TIME:" + tranTime.format(date_now), "", "", 0);

                        printer.feedLine(2);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        printer.addTextInLine(fmtAddTextInLine, "...............................", "", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 2);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.CENTER);
                        printer.addTextInLine(fmtAddTextInLine, "", "MINISTATEMENT", "", 0);

                        fmtAddTextInLine.putInt("fontSize", 2);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.CENTER);
                        printer.addTextInLine(fmtAddTextInLine, "", "APPROVED", "", 0);

                        printer.feedLine(2);

                        fmtAddTextInLine.putInt("fontSize", 1);
                        fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                        fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                        // Masking keeps the first 6 and last 4 characters of the PAN. A PAN under
                        // 10 characters, or none, prints as it is.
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
                        // A single space in the first slot prints a spacer line before the
                        // statement table.
                        printer.addTextInLine(fmtAddTextInLine, " ", "", "", 0);

                        // Applied to each row's amount: no decimals, rounded, with comma groups,
                        // so 1234567.6 prints as 1,234,568.
                        NumberFormat formatBal = new DecimalFormat("#,###");
                        formatBal.setMaximumFractionDigits(0);

                        String statements = null;
                        if (respCode.equalsIgnoreCase("00")) {

                            // statementSize arrives as a string and is parsed here; a non-numeric
                            // value throws and ends the job in the outer catch.
                            recordcount = Integer.parseInt(response.get("statementSize").getAsString());
                            JSONParser parser = new JSONParser();
                            // statements must be a JSON string holding the map text; getAsString
                            // on a nested object or array throws.
                            statements = response.get("statements").getAsString();
                            Log.d("Satements", "statementSize: " + recordcount);
                            // Keys are kept exactly as they appear in the text, so the lookups
                            // below depend on the entries being numbered statement_1 upward
                            // without gaps.
                            Map<String, String> myMap = new HashMap<String, String>();
                            Log.i("UpdatedStatement", "statements text of " + statements.length() + " characters");
                            // Split the map-style statements text into "statement_N" -> "date:..,amount:..,trantype:.." entries
                            statements = statements.replace("=",":").
                                    replace("{s","s").replace("}}", "}")
                                    .replace(" ", "");
                            // Trace: {statement_1={date=A, amount=1500, trantype=DR},
                            // statement_2={date=B, amount=20, trantype=CR}} becomes
                            // statement_1:{date:A,amount:1500,trantype:DR},statement_2:{date:B,amount:20,trantype:CR}
                            // after the replaces. Splitting on }, then gives two pieces. Space
                            // removal also applies inside values, so a date containing a space
                            // prints with the space closed up, and any = inside a value turns into
                            // :.
                            String [] pairs = statements.split("\\},");
                            // Every piece is stored, the last without its closing "}". With N
                            // pieces, statement_1 to statement_N are stored.
                            for (int i1=0;i1<pairs.length;i1++) {
                                String pair = pairs[i1];
                                // Each piece splits on ":{" into key and body. A piece without
                                // ":{", such as "{}" when there are no entries, is skipped. Values
                                // must not contain ",", ":{" or "},".
                                String [] keyValue = pair.split(":\\{");
                                if (keyValue.length > 1) {
                                    // Every } is stripped from the body, so statement_1 stores
                                    // date:A,amount:1500,trantype:DR. A repeated key keeps the
                                    // later piece, because HashMap.put replaces the earlier value.
                                    myMap.put(keyValue[0],String.valueOf(keyValue[1]).replace("}", ""));
                                }
                            }
                            Log.i("Statement_1", "entries stored: " + myMap.size());

                            fmtAddTextInLine.putInt("fontSize", 1);
                            fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                            fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                            // The three column heads line up with the three values each row
                            // prints: date, amount and transaction type.
                            printer.addTextInLine(fmtAddTextInLine, "DATE TIME", "AMOUNT", "TRAN TYPE", 0);

                            // A recordcount of 0 or less prints "NO RECORDS RETRIEVED".
                            if (recordcount > 0) {
                                // The loop runs from statement_(recordcount) down to statement_1.
                                // For recordcount 3 it prints statement_3, statement_2, then
                                // statement_1. Asking for a key not in the map throws.
                                for (int x=recordcount; x>0; x--) {

                                    // Stripping the date:, amount: and trantype: labels leaves
                                    // A,1500,DR, which the split turns into the three columns. A
                                    // body with fewer than three comma-separated parts throws
                                    // ArrayIndexOutOfBoundsException, and a non-numeric amount
                                    // fails in parseDouble.
                                    String statement = myMap.get("statement_" + x).replace("date:","")
                                            .replace("amount:", "").replace("trantype:", "");
                                    String[] parsedStatement = statement.split(",");
                                    String date = parsedStatement[0];
                                    String amount = parsedStatement[1];
                                    String tranType = parsedStatement[2];
                                    System.out.println("Date: " + date);

                                    fmtAddTextInLine.putInt("fontSize", 1);
                                    fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                                    fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                                    // Date and type print as sent; the amount goes through
                                    // formatBal, so 1500 prints as 1,500.
                                    printer.addTextInLine(fmtAddTextInLine, "" + date, "" + formatBal.format(Double.parseDouble(amount)), "" + tranType, 0);

                                }
                            } else {
                                fmtAddTextInLine.putInt("fontSize", 1);
                                fmtAddTextInLine.putString("fontStyle", PrinterFonts.path + "FORTE.TTF");
                                fmtAddTextInLine.putInt("align", FontFamily.LEFT);
                                printer.addTextInLine(fmtAddTextInLine, "", "NO RECORDS RETRIEVED", "", 0);
                            }

                        }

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
                        printer.addText(format, "********************************");

                        printer.feedLine(3);
                        // Reached only after the whole table has been added; any exception earlier
                        // skips it, and no print starts.
                        printer.startPrint(new MyListener());
                    } catch (RemoteException e) {
                        // Only failed remote calls land here; every other exception goes to the
                        // outer catch.
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            // Any parse, lookup or formatting failure ends here with a stack trace; no dialog is
            // shown and no print result is reported.
            e.printStackTrace();
        }


    }


    /**
     * Gets the job's result from the device service on a binder thread and only forwards a text
     * message to handler, which logs it.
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
     * One instance is shared by all MinistatementPrinter objects. The no-argument constructor ties
     * it to the Looper of the thread that initialises the class, and it only logs each message's
     * text under an empty tag.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("", msg.getData().getString("msg"));
        }
    };


}
