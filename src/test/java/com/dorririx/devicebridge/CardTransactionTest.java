/*
 * Drives card transactions from start to finish under Robolectric. Each test prepares a
 * CardTransaction, or calls CardTransactions.SendCardTransaction, and then plays the card and the
 * cardholder on HostApplication.device: inserting, tapping or swiping, entering or cancelling the
 * PIN, or ending the kernel. It then checks either the JSON request handed to CardRequestCallBack
 * or the dialog that stops the transaction. CardRequestCallBack keeps its state in static members,
 * so its flag is cleared before each test and after each read.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.HostApplication.device;
import static com.dorririx.devicebridge.Terminal.PAN;
import static com.dorririx.devicebridge.Terminal.assertNotLogged;
import static com.dorririx.devicebridge.Terminal.await;
import static com.dorririx.devicebridge.Terminal.awaitDialog;
import static com.dorririx.devicebridge.Terminal.card;
import static com.dorririx.devicebridge.Terminal.idle;
import static com.dorririx.devicebridge.Terminal.insertCardAndEnterPin;
import static com.dorririx.devicebridge.Terminal.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

import com.dorririx.devicebridge.integration.CardTransactions.CardTransactions;
import com.dorririx.devicebridge.integration.Utils.Utility;
import com.dorririx.devicebridge.integration.callback.CardRequestCallBack;
import com.dorririx.devicebridge.invoker.CardTransaction;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import standin.DeviceServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CardTransactionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void connect() {
        // After idle() the device service is bound and DeviceHelper filled, as
        // DeviceApplicationTest checks.
        idle();
        // The flag is static and outlives a test; a true left from an earlier test would let the
        // next await pass at once.
        CardRequestCallBack.setIsResponseReceived(false);
    }

    /** Inserts the card once the prompt shows, enters the PIN and waits for the request. */
    static JSONObject insertCardAndPin(DeviceServiceStandIn.Card card, String pin) {
        insertCardAndEnterPin(card, pin);
        await(CardRequestCallBack::getIsResponseReceived);
        // Cleared after each read so a second transaction in the same test waits for its own
        // request instead of returning this one.
        CardRequestCallBack.setIsResponseReceived(false);
        return CardRequestCallBack.getCardRequest();
    }

    static void prepare(CardTransaction transaction, HashMap<String, String> request, String endpoint) {
        // Only the request map and the endpoint vary between tests; "ICC" and the other arguments
        // stay fixed.
        transaction.prepareTranData(request, "ICC", true, 4, endpoint, false, null);
    }

    @Test
    public void saleHandsTheRequestToTheCallback() {
        prepare(new CardTransaction(app), request(), "/doPurchase");
        // The insert prompt is shown before any card is presented.
        assertEquals("PLEASE INSERT CARD", awaitProgressMessage());
        JSONObject sent = insertCardAndPin(card(PAN), "1234");

        assertEquals(PAN, sent.get("cardPan"));
        assertEquals("12", sent.get("expiryMonth"));
        assertEquals("28", sent.get("expiryYear"));
        // Track 2 here is the PAN, separator D, 2812 and 201; expiryYear 28, expiryMonth 12 and
        // servicecode 201 are read from it.
        assertEquals(PAN + "D28122011234567", sent.get("track2"));
        assertEquals("201", sent.get("servicecode"));
        // The first STAN from empty preferences: GenerateStan turns the unset 0 into 1, sent
        // padded to six digits.
        assertEquals("000001", sent.get("stan"));
        assertEquals("1122334455667788", sent.get("cryptogram"));
        assertEquals("000000002500", sent.get("amountAuthorized"));
        assertEquals("2UP10001", sent.get("terminalId"));
        // The expected block is built here from the same PAN, so any change to the PIN block
        // format must change pinBlock too.
        assertEquals(Utility.byte2HexStr(pinBlock("1234")), sent.get("pinBlock"));
        // Only the request reaches the callback; no switch reply comes in this test.
        assertNull(CardRequestCallBack.getResponseFromSwitch());
        // The full card number must not appear in any log line.
        assertNotLogged(PAN);
    }

    private static String awaitProgressMessage() {
        // Waits for any dialog; the cast fails if the latest dialog is not a ProgressDialog.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static byte[] pinBlock(String pin) {
        // ISO 9564 format 0: the PIN field XOR the PAN's twelve digits before the check digit.
        byte[] pinField = Utility.hexStr2Byte("04" + pin + "FFFFFFFFFF");
        // substring(3, 15) takes twelve characters; with the four zeros this makes 16 hex digits,
        // i.e. 8 bytes.
        byte[] panField = Utility.hexStr2Byte("0000" + PAN.substring(3, 15));
        // Both fields are 8 bytes for the four-digit PINs that every test here uses.
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    @Test
    public void doTransactionRunsThePreparedTransactionAgain() {
        CardTransaction transaction = new CardTransaction(app);
        prepare(transaction, request(), "/doPurchase");
        assertEquals("000001", insertCardAndPin(card(PAN), "1234").get("stan"));

        // This time the card asks for no PIN, so no PIN block is sent.
        transaction.doTransaction();
        DeviceServiceStandIn.Card noPin = card(PAN);
        noPin.asksForPin = false;
        // Presenting the card only after the search has started keeps the insert from arriving
        // before the kernel listens.
        await(() -> device.emv.searching);
        device.insertCard(noPin);
        await(CardRequestCallBack::getIsResponseReceived);
        JSONObject again = CardRequestCallBack.getCardRequest();
        // The STAN keeps counting across runs of one CardTransaction: 000001, then 000002.
        assertEquals("000002", again.get("stan"));
        assertEquals(PAN, again.get("cardPan"));
        // Without a PIN, the field is sent as an empty string rather than left out.
        assertEquals("", again.get("pinBlock"));
    }

    @Test
    public void pinChangeCarriesTheNewPin() {
        prepare(new CardTransaction(app), request(), "/doPinchange");
        insertCardAndEnterPin(card(PAN), "1234");
        // After the current PIN, the pad opens a second entry for the new one.
        await(() -> device.pinpad.waitingForPin());
        assertEquals("SET NEW PIN", device.pinpad.prompt());
        device.enterPin("9876");
        await(CardRequestCallBack::getIsResponseReceived);

        JSONObject sent = CardRequestCallBack.getCardRequest();
        assertEquals(Utility.byte2HexStr(pinBlock("1234")), sent.get("pinBlock"));
        // The new PIN goes out as newPin, in the same block format with the same PAN.
        assertEquals(Utility.byte2HexStr(pinBlock("9876")), sent.get("newPin"));
    }

    @Test
    public void aCancelledNewPinAbortsThePinChange() {
        prepare(new CardTransaction(app), request(), "/doPinchange");
        insertCardAndEnterPin(card(PAN), "1234");
        await(() -> device.pinpad.waitingForPin());
        // Cancelling at the second PIN entry aborts the kernel, so the pin change sends no
        // request.
        device.cancelPin();
        await(() -> device.emv.aborted);
        assertFalse(CardRequestCallBack.getIsResponseReceived());
    }

    /** A caller's own callback class, as CardTransactions.SendCardTransaction takes it. */
    public static class CallerCallback {
        /**
         * Static because SendCardTransaction gets the class, not an instance, so the test has no
         * object to read from.
         */
        static JSONObject request;

        public void transactionResponse(JSONObject request, String reply, Context context) {
            CallerCallback.request = request;
        }
    }

    @Test
    public void sendCardTransactionReachesTheCallersClass() {
        CallerCallback.request = null;
        // The callback is passed as a Class, and the first argument is null.
        new CardTransactions(app).SendCardTransaction(null, request(), "ICC", true, 4, "/doPurchase", false, CallerCallback.class);
        await(() -> device.emv.searching);
        // Tapped rather than inserted; the PIN is still asked for.
        device.tapCard(card(PAN));
        await(device.pinpad::waitingForPin);
        device.enterPin("1234");
        await(() -> CallerCallback.request != null);
        assertEquals(PAN, CallerCallback.request.get("cardPan"));
        assertEquals("510101511344101", CallerCallback.request.get("posDataCode"));
    }

    @Test
    public void checksStopTheTransactionWithTheirMessage() {
        HashMap<String, String> noTerminal = request();
        noTerminal.remove("terminalId");
        prepare(new CardTransaction(app), noTerminal, "/doPurchase");
        awaitDialog("BAD REQUEST");
        assertFalse(device.emv.searching);

        // The next check waits for the same text, so the old dialog is cleared or it would satisfy
        // the wait at once.
        ShadowDialog.reset();
        // An empty endpoint is also refused as BAD REQUEST.
        prepare(new CardTransaction(app), request(), "");
        awaitDialog("BAD REQUEST");

        HashMap<String, String> mastercardOnly = request();
        // Neither prefix matches the test PAN, so the card is refused after it is read and the
        // kernel is aborted.
        mastercardOnly.put("allowedBins", "5399,5199");
        prepare(new CardTransaction(app), mastercardOnly, "/doPurchase");
        await(() -> device.emv.searching);
        device.insertCard(card(PAN));
        awaitDialog("CARD IS NOT ALLOWED ON THIS TERMINAL");
        assertTrue(device.emv.aborted);

        prepare(new CardTransaction(app), request(), "/doPurchase");
        await(() -> device.emv.searching);
        // A swipe is refused for this "ICC" transaction, and the search ends.
        device.swipeCard(card(PAN));
        awaitDialog("Transaction not Allowed");
        assertFalse(device.emv.searching);

        prepare(new CardTransaction(app), request(), "/doPurchase");
        // Here nothing waits for searching; the timeout comes from the device side.
        idle();
        device.letSearchTimeOut();
        awaitDialog("\nCard Read Timedout");

        // Each kernel end code is paired with the dialog it must produce. All three pass "CARD
        // BLOCKED", but only code 8 shows that text.
        String[][] results = {{"24", "Card Read Failed(EMV_CARD_BIN_CHECK_FAIL)"},
                {"26", "Card Read Failed(EMV_MULTI_CARD_ERROR)"}, {"8", "\nCard Read Failed: CARD BLOCKED"}};
        for (String[] result : results) {
            prepare(new CardTransaction(app), request(), "/doPurchase");
            await(() -> device.emv.searching);
            device.insertCard(card(PAN));
            // The kernel is ended only once the PIN prompt is open, i.e. after the card has been
            // read.
            await(device.pinpad::waitingForPin);
            device.endEmv(Integer.parseInt(result[0]), "CARD BLOCKED");
            awaitDialog(result[1]);
        }

        // A card whose AID can't be read is not confirmed, and no PIN is asked.
        DeviceServiceStandIn.Card noAid = card(PAN);
        // Removing tag 4F leaves the card with no readable AID.
        noAid.tags.remove("4F");
        prepare(new CardTransaction(app), request(), "/doPurchase");
        await(() -> device.emv.searching);
        device.insertCard(noAid);
        awaitDialog("Card Read Failed");
        assertTrue(device.emv.aborted);
        assertFalse(device.pinpad.waitingForPin());

        // The cardholder cancels the PIN: the kernel hears of it.
        prepare(new CardTransaction(app), request(), "/doPurchase");
        await(() -> device.emv.searching);
        device.insertCard(card(PAN));
        await(device.pinpad::waitingForPin);
        device.cancelPin();
        await(() -> device.emv.aborted);
    }
}
