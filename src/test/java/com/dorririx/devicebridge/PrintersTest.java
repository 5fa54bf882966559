/*
 * Feeds approved and declined switch replies, built as JSON, to each ResponseDao printer and reads
 * what reaches device.printer. Every approved receipt must show the masked card, the STAN and the
 * reference, and no test may log the full PAN. Printers differ in their heading, their amount or
 * balance line and, for the mini-statement, the entry table. A reply with respCode 51 opens an
 * alert instead and prints nothing.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.HostApplication.device;
import static com.dorririx.devicebridge.Terminal.PAN;
import static com.dorririx.devicebridge.Terminal.assertNotLogged;
import static com.dorririx.devicebridge.Terminal.await;
import static com.dorririx.devicebridge.Terminal.awaitDialog;
import static com.dorririx.devicebridge.Terminal.idle;
import static com.dorririx.devicebridge.Terminal.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorririx.devicebridge.integration.DeviceHelper;
import com.dorririx.devicebridge.integration.carddao.ResponseDao;
import com.dorririx.devicebridge.integration.printer.BalancePrinter;
import com.dorririx.devicebridge.integration.printer.BalanceRePrintPrinter;
import com.dorririx.devicebridge.integration.printer.DepositPrinter;
import com.dorririx.devicebridge.integration.printer.MinistatementPrinter;
import com.dorririx.devicebridge.integration.printer.PaymentPrinter;
import com.dorririx.devicebridge.integration.printer.PinSelectPrinter;
import com.dorririx.devicebridge.integration.printer.PurchasePrinter;
import com.dorririx.devicebridge.integration.printer.WithdrawPrinter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
    /**
     * The mask keeps the PAN's first six and last four digits.
     */
    private static final String MASKED_PAN = "CARD       :476173**********0010";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only these fields are set; the receipt's STAN and reference come from here, not from the
     * request.
     */
    private static JsonObject reply(String respCode, String respDescription) {
        JsonObject reply = new JsonObject();
        reply.addProperty("respCode", respCode);
        reply.addProperty("respDescription", respDescription);
        reply.addProperty("pan", PAN);
        reply.addProperty("stan", "000123");
        reply.addProperty("refference_nr", "635012345678");
        reply.addProperty("amount", "1500000");
        reply.addProperty("authId", "A1B2C3");
        return reply;
    }

    /**
     * The eight printers share the ResponseDao entry point, so the loops below treat them alike.
     */
    private static ResponseDao[] allPrinters() {
        return new ResponseDao[]{new PurchasePrinter(), new WithdrawPrinter(), new DepositPrinter(), new PaymentPrinter(),
                new PinSelectPrinter(), new BalancePrinter(), new BalanceRePrintPrinter(), new MinistatementPrinter()};
    }

    /** Hands an approved reply to the printer and answers the receipt the device printed. */
    private String print(ResponseDao printer, JsonObject reply) {
        // DeviceHelper.printer is null until the service is bound, so this runs first.
        idle();
        HashMap<String, String> sale = request();
        // Used by the amount line: 000000250000 prints as 2,500, the last two digits being minor
        // units.
        sale.put("amountAuthorized", "000000250000");
        printer.transactionResponse(DeviceHelper.printer, reply.toString(), sale, app);
        // lastReceipt stays null until the first print; a later print in the same test needs the
        // list cleared first.
        await(() -> device.printer.lastReceipt() != null);
        String receipt = device.printer.lastReceipt();
        assertTrue(receipt, receipt.contains(MASKED_PAN));
        assertTrue(receipt, receipt.contains("STAN       :000123"));
        assertTrue(receipt, receipt.contains("REF         :635012345678"));
        // Checked after printing, so the printer path logs no full PAN either.
        assertNotLogged(PAN);
        return receipt;
    }

    @Test
    public void purchaseReceipt() {
        String receipt = print(new PurchasePrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("PURCHASE\nAPPROVED"));
        assertTrue(receipt, receipt.contains("KAMPALA ROAD\n\n\nTID  :2UP10001\nMID  :MERCHANT000001"));
        // 250000 with two minor digits gives 2500.00, printed as 2,500.
        assertTrue(receipt.contains("AMOUNT: 2,500 UGX"));
    }

    @Test
    public void withdrawReceipt() {
        String receipt = print(new WithdrawPrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("WITHDRAW APPROVED"));
        assertTrue(receipt.contains("AMOUNT: 2,500 UGX"));
    }

    @Test
    public void depositReceipt() {
        String receipt = print(new DepositPrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("DEPOSIT\nAPPROVED"));
        assertTrue(receipt.contains("TID  :2UP10001"));
        assertTrue(receipt.contains("AMOUNT: 2,500 UGX"));
    }

    @Test
    public void paymentReceipt() {
        String receipt = print(new PaymentPrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("PAYMENT\nAPPROVED"));
        assertTrue(receipt.contains("MID  :MERCHANT000001"));
        assertTrue(receipt.contains("AMOUNT: 2,500 UGX"));
    }

    @Test
    public void pinSelectReceipt() {
        String receipt = print(new PinSelectPrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("PIN SELECT\nAPPROVED"));
        assertTrue(receipt.contains("KAMPALA ROAD"));
    }

    @Test
    public void balanceReceipt() {
        String receipt = print(new BalancePrinter(), reply("00", "APPROVED"));
        assertTrue(receipt.contains("BALANCE INQUIRY\nAPPROVED"));
        assertTrue(receipt, receipt.contains("KAMPALA ROAD\n\n\nTID  :2UP10001\nMID  :MERCHANT000001"));
        // The reply's 1500000 is printed as 1,500,000, with no division by 100.
        assertTrue(receipt.contains("ACCT BAL: 1,500,000 UGX"));
    }

    @Test
    public void balanceReprintMasksTheBalance() {
        String receipt = print(new BalanceRePrintPrinter(), reply("00", "APPROVED"));
        // The reprint prints asterisks in place of the balance.
        assertTrue(receipt.contains("ACCT BAL: ******** UGX"));
        assertTrue(receipt, receipt.contains("KAMPALA ROAD\n\n\nTID  :2UP10001\nMID  :MERCHANT000001"));
    }

    @Test
    public void ministatementReceipt() {
        JsonObject reply = reply("00", "APPROVED");
        reply.addProperty("statementSize", "3");
        // Entries are given as map text, keyed statement_1 upward.
        reply.addProperty("statements", "{statement_1={date=15/12/26, amount=5000, trantype=DEP}, "
                + "statement_2={date=16/12/26, amount=1200000, trantype=WDL}, statement_3={date=16/12/26, amount=1, trantype=FEE}}");
        String receipt = print(new MinistatementPrinter(), reply);
        assertTrue(receipt.contains("MINISTATEMENT\nAPPROVED"));
        assertTrue(receipt, receipt.startsWith("Example Lender\nKAMPALA ROAD\n\n\nTID  :2UP10001\nMID  :MERCHANT000001"));
        // Printed from the highest key down, so statement_3 comes first; 1200000 gets separators
        // and 1 stays 1.
        assertTrue(receipt, receipt.contains("16/12/26 1 FEE\n16/12/26 1,200,000 WDL\n15/12/26 5,000 DEP"));
        // Statement amounts do not reach the log.
        assertNotLogged("1200000");
    }

    @Test
    public void ministatementWithOneOrNoEntries() {
        JsonObject reply = reply("00", "APPROVED");
        reply.addProperty("statementSize", "1");
        reply.addProperty("statements", "{statement_1={date=15/12/26, amount=5000, trantype=DEP}}");
        // One entry gives the header line and that single line.
        assertTrue(print(new MinistatementPrinter(), reply).contains("DATE TIME AMOUNT TRAN TYPE\n15/12/26 5,000 DEP\n"));

        reply.addProperty("statementSize", "0");
        reply.addProperty("statements", "{}");
        // Cleared so print's wait catches the new receipt rather than returning the previous one
        // at once.
        device.printer.receipts.clear();
        // An empty list prints NO RECORDS RETRIEVED under the header.
        assertTrue(print(new MinistatementPrinter(), reply).contains("DATE TIME AMOUNT TRAN TYPE\nNO RECORDS RETRIEVED"));
    }

    @Test
    public void aShortCardNumberIsPrintedAsItIs() {
        ResponseDao[] printers = allPrinters();
        idle();
        HashMap<String, String> sale = request();
        sale.put("amountAuthorized", "000000250000");
        JsonObject reply = reply("00", "APPROVED");
        // Five digits are too few to mask, so every printer shows them unchanged.
        reply.addProperty("pan", "47617");
        // Set so that MinistatementPrinter finds its fields, with zero entries.
        reply.addProperty("statementSize", "0");
        reply.addProperty("statements", "{}");
        for (int i = 0; i < printers.length; i++) {
            printers[i].transactionResponse(DeviceHelper.printer, reply.toString(), sale, app);
            int printed = i + 1;
            // Counts receipts, because lastReceipt is non-null after the first pass; printed
            // copies i so the lambda can use it.
            await(() -> device.printer.receipts.size() == printed);
            String receipt = device.printer.lastReceipt();
            assertTrue(receipt, receipt.contains("CARD       :47617\n") && receipt.contains("STAN       :000123"));
        }
    }

    @Test
    public void declinedRepliesShowTransactionFailed() {
        ResponseDao[] printers = allPrinters();
        idle();
        for (ResponseDao printer : printers) {
            // The class name makes each description unique, so each wait matches this printer's
            // own alert.
            String description = "INSUFFICIENT FUNDS " + printer.getClass().getSimpleName();
            printer.transactionResponse(DeviceHelper.printer, reply("51", description).toString(), request(), app);
            awaitDialog(description);
            assertEquals("TRANSACTION FAILED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // No declined reply produced a receipt.
        assertNull(device.printer.lastReceipt());
        assertNotLogged(PAN);
    }
}
