/*
 * Runs one card sale end to end against a local switch server, then prints the request, the
 * switch's reply and the printed receipt. The gateway property is set first. The card and PIN are
 * fed once the app starts the card search and the PIN entry. The sent request and the reply are
 * then read from CardRequestCallBack's static state and handed to PurchasePrinter.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.HostApplication.device;
import static com.dorririx.devicebridge.Terminal.PAN;
import static com.dorririx.devicebridge.Terminal.await;
import static com.dorririx.devicebridge.Terminal.card;
import static com.dorririx.devicebridge.Terminal.idle;
import static com.dorririx.devicebridge.Terminal.insertCardAndEnterPin;
import static com.dorririx.devicebridge.Terminal.request;

import com.dorririx.devicebridge.integration.DeviceHelper;
import com.dorririx.devicebridge.integration.callback.CardRequestCallBack;
import com.dorririx.devicebridge.integration.printer.PurchasePrinter;
import com.dorririx.devicebridge.invoker.CardTransaction;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.SwitchStandIn;

/**
 * The example: one sale posted to the stand-in switch, its receipt printed by PurchasePrinter.
 * Robolectric starts DeviceApplication from the manifest; HostApplication registers the stand-in
 * device service before it binds. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleExample {

    @Test
    public void sale() throws Exception {
        SwitchStandIn paymentSwitch = new SwitchStandIn();
        // Points posting at the local server, so it must be set before the transaction starts.
        System.setProperty("devicebridge.gateway.url", paymentSwitch.url() + "/api");
        // Drains the tasks already queued on Robolectric's paused main looper before the sale
        // begins.
        idle();

        new CardTransaction(RuntimeEnvironment.getApplication())
                .prepareTranData(request(), "ICC", true, 4, "/doPurchase", true, null);
        insertCardAndEnterPin(card(PAN), "1234");
        // Pumps the main looper for up to 15 seconds until the callback records that the switch
        // answered.
        await(CardRequestCallBack::getIsResponseReceived);
        // The server is stopped only after the reply is in; stopping it earlier would make the
        // posting fail.
        paymentSwitch.stop();

        JSONObject sent = CardRequestCallBack.getCardRequest();
        String reply = CardRequestCallBack.getResponseFromSwitch();
        // PurchasePrinter takes string values, so each JSON field of the sent request is copied
        // through String.valueOf, which turns a null value into the text "null".
        HashMap<String, String> sale = new HashMap<>();
        for (Object field : sent.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) field;
            sale.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        new PurchasePrinter().transactionResponse(DeviceHelper.printer, reply, sale, RuntimeEnvironment.getApplication());
        // Printing completes on the device service's own thread, so the example waits until a
        // receipt has been stored.
        await(() -> device.printer.lastReceipt() != null);

        System.out.println("Request:\n" + sent.toJSONString());
        System.out.println("\nReply:\n" + reply);
        System.out.println("\nReceipt:\n" + device.printer.lastReceipt());
    }
}
