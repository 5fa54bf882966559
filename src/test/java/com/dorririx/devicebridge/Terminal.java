/*
 * Test helpers that drive the app through Robolectric's main looper and the device service object
 * held by HostApplication. await is the core: it pumps the looper and polls a condition, and the
 * card, PIN and dialog helpers are built on it. card and request build the fixed card data and the
 * sale request fields that the tests and the example send.
 */
package com.dorririx.devicebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.DeviceServiceStandIn;

/** Test helpers: the main looper, the cardholder's card and the request the caller sends. */
final class Terminal {
    static final String PAN = "4761739001010010";

    private Terminal() {
    }

    static void idle() {
        // Runs every task queued on the main looper so far; tasks posted later by other threads
        // need another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's threads call back. */
    static void await(BooleanSupplier condition) {
        // 15-second deadline; with a 20 ms sleep per pass, the condition is checked at most about
        // 750 times.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws AssertionError, which awaitDialog catches so it can report the dialog
        // actually seen.
        fail("timed out");
    }

    /** The cardholder inserts the card once the search runs and enters the PIN once asked. */
    static void insertCardAndEnterPin(DeviceServiceStandIn.Card card, String pin) {
        DeviceServiceStandIn device = HostApplication.device;
        // The card can only be inserted after the app calls checkCard, which stores the listener
        // that insertCard calls back.
        await(() -> device.emv.searching);
        device.insertCard(card);
        // enterPin uses the listener and the pan parameter stored by startPinInput, so it must
        // wait until PIN entry has started.
        await(device.pinpad::waitingForPin);
        device.enterPin(pin);
    }

    /** The log, which other apps may read, holds none of this text. */
    static void assertNotLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains(text));
        }
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown yet; otherwise gives the latest dialog's
        // message.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void awaitDialog(String message) {
        try {
            await(() -> message.equals(dialogMessage()));
        } catch (AssertionError e) {
            // Rethrown with the last message seen, or "null" if there was none, in place of "timed
            // out".
            throw new AssertionError("expected dialog \"" + message + "\", saw \"" + dialogMessage() + "\"");
        }
    }

    static DeviceServiceStandIn.Card card(String pan) {
        DeviceServiceStandIn.Card card = new DeviceServiceStandIn.Card();
        card.info.putString("PAN", pan);
        // Track 2 here is the PAN, the D separator, then 2812 and 201, matching EXPIRED_DATE and
        // SERVICE_CODE, followed by further digits.
        card.info.putString("TRACK2", pan + "D28122011234567");
        card.info.putString("CARD_SN", "01");
        card.info.putString("SERVICE_CODE", "201");
        card.info.putString("EXPIRED_DATE", "2812");
        // Tags are hex strings that getCardData turns into bytes; 9F02 is absent because the
        // kernel derives it from the authorised amount.
        String[][] tags = {{"4F", "A0000000031010"}, {"9F06", "A0000000031010"}, {"9F26", "1122334455667788"},
                {"9F27", "80"}, {"9F10", "06010A03A00000"}, {"9F37", "12345678"}, {"9F34", "420300"},
                {"9F36", "0001"}, {"95", "0000000000"}, {"9A", "261216"}, {"9C", "00"},
                {"5F2A", "0800"}, {"82", "3C00"}, {"9F1A", "0800"},
                {"9F03", "000000000000"}, {"9F33", "E0F8C8"}, {"9F35", "22"}};
        for (String[] tag : tags) {
            card.tags.put(tag[0], tag[1]);
        }
        return card;
    }

    static HashMap<String, String> request() {
        HashMap<String, String> request = new HashMap<>();
        request.put("terminalId", "2UP10001");
        request.put("merchantId", "MERCHANT000001");
        request.put("merhcantLocation", "KAMPALA ROAD");
        request.put("deviceSerial", "SN-0001");
        request.put("requestAmount", "25");
        request.put("allowedBins", "ANY");
        return request;
    }
}
