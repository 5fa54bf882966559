/*
 * Checks that a live ICC sale posted to a local switch server reaches CardRequestCallBack with
 * both the switch's reply and the sent request, with the PAN kept out of the log. Also checks that
 * when no server is reachable, posting ends in the network failure dialog. Before each test the
 * main looper is drained and the callback's static received flag is cleared, since that flag
 * outlives a single test.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.Terminal.PAN;
import static com.dorririx.devicebridge.Terminal.assertNotLogged;
import static com.dorririx.devicebridge.Terminal.await;
import static com.dorririx.devicebridge.Terminal.awaitDialog;
import static com.dorririx.devicebridge.Terminal.card;
import static com.dorririx.devicebridge.Terminal.idle;
import static com.dorririx.devicebridge.Terminal.insertCardAndEnterPin;
import static com.dorririx.devicebridge.Terminal.request;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorririx.devicebridge.integration.callback.CardRequestCallBack;
import com.dorririx.devicebridge.invoker.CardTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SwitchPostingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void connect() {
        idle();
        CardRequestCallBack.setIsResponseReceived(false);
    }

    /**
     * Starts an ICC purchase of the request() fields to "/doPurchase" and plays the cardholder's
     * insert and PIN. It returns once the PIN is entered, before posting completes.
     */
    private void liveSale() {
        new CardTransaction(app).prepareTranData(request(), "ICC", true, 4, "/doPurchase", true, null);
        insertCardAndEnterPin(card(PAN), "1234");
    }

    @Test
    public void liveSaleHandsTheSwitchReplyAndTheRequestToTheCallback() throws Exception {
        SwitchStandIn paymentSwitch = new SwitchStandIn();
        System.setProperty("devicebridge.gateway.url", paymentSwitch.url() + "/api");
        try {
            liveSale();
            await(CardRequestCallBack::getIsResponseReceived);
        } finally {
            // Reset even when the sale fails, so later tests do not post to the server that is
            // stopped next.
            System.setProperty("devicebridge.gateway.url", "http://127.0.0.1:9");
            paymentSwitch.stop();
        }
        JsonObject reply = JsonParser.parseString(CardRequestCallBack.getResponseFromSwitch()).getAsJsonObject();
        assertEquals("00", reply.get("respCode").getAsString());
        assertEquals(PAN, reply.get("pan").getAsString());
        assertEquals("000001", reply.get("stan").getAsString());
        assertEquals(PAN, CardRequestCallBack.getCardRequest().get("cardPan"));
        // The full PAN travels in the reply and the request, yet it must appear in no log entry.
        assertNotLogged(PAN);
    }

    @Test
    public void withNoSwitchPostingFails() {
        // Relies on the gateway property pointing at no running server; the other test resets it
        // in its finally block.
        liveSale();
        awaitDialog("Posting transaction failed\nReason: Bad or No network");
    }
}
