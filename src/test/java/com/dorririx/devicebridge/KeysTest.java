/*
 * Tests loading keys into the PIN pad, both directly through KeyInjection and by download through
 * RemoteKeyHandler from a key server started for each test. handlerFor sets up the phone state the
 * handler reads (the permission and the device id), starts the server for a given device id and
 * points the handler at it. A server that serves another id makes the download fail. Loaded keys
 * are read from device.pinpad's key map, with the master key at main:97, the work key at work:1
 * and the DUKPT key at dukpt:1.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.HostApplication.device;
import static com.dorririx.devicebridge.Terminal.awaitDialog;
import static com.dorririx.devicebridge.Terminal.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorririx.devicebridge.integration.Utils.KeyInjection;
import com.dorririx.devicebridge.integration.Utils.RemoteKeyHandler;
import com.dorririx.devicebridge.integration.Utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static final String DEVICE_ID = "356938035643809";
    private final Application app = RuntimeEnvironment.getApplication();
    private KeyServerStandIn keyServer;

    @After
    public void stopKeyServer() {
        // Only tests that call handlerFor start a server.
        if (keyServer != null) {
            keyServer.stop();
        }
    }

    private RemoteKeyHandler handlerFor(String servedDevice) throws Exception {
        // Binds the device service before the handler is built.
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        keyServer = new KeyServerStandIn(servedDevice);
        // The URL is set only while the handler is constructed; the test relies on the handler
        // taking it then.
        System.setProperty("devicebridge.keyserver.url", keyServer.url() + "/optimus");
        try {
            return new RemoteKeyHandler(app, true);
        } finally {
            // Resets the property in finally, so handlers built later never reach this test's
            // server, even if construction throws.
            System.setProperty("devicebridge.keyserver.url", "http://127.0.0.1:9");
        }
    }

    @Test
    public void keyInjectionLoadsKeysIntoThePinPad() {
        KeyInjection injection = new KeyInjection(app, device.pinpad);
        // A work key is refused while no master key is loaded.
        assertFalse(injection.setWorkKey("00112233445566778899AABBCCDDEEFF"));
        assertTrue(injection.loadMasterKey("0123456789ABCDEFFEDCBA9876543210"));
        assertTrue(injection.setWorkKey("00112233445566778899AABBCCDDEEFF"));
        assertTrue(injection.loadDukpt("0123456789ABCDEF0123456789ABCDEF", "FFFF9876543210E00000"));
        assertArrayEquals(Utility.hexStr2Byte("0123456789ABCDEFFEDCBA9876543210"), device.pinpad.keys.get("main:97"));
        assertArrayEquals(Utility.hexStr2Byte("00112233445566778899AABBCCDDEEFF"), device.pinpad.keys.get("work:1"));
        // The KSN is 20 hex digits, i.e. 10 bytes.
        assertArrayEquals(Utility.hexStr2Byte("FFFF9876543210E00000"), device.pinpad.ksn);
        // The pad refuses an empty TEK and a key of the wrong length.
        assertFalse(injection.loadTEK());
        // Four hex digits make a 2-byte key, which the pad refuses.
        assertFalse(injection.loadMasterKey("0123"));
    }

    @Test
    public void keyDownloadLoadsTheTmkAndTpk() throws Exception {
        RemoteKeyHandler handler = handlerFor(DEVICE_ID);
        // Takes the whole device service, while the other tests hand over only the PIN pad.
        handler.connectService(device, false);
        awaitDialog("Key Download Successful");
        assertArrayEquals(Utility.hexStr2Byte(keyServer.tmk), device.pinpad.keys.get("main:97"));
        assertArrayEquals(Utility.hexStr2Byte(keyServer.tpk), device.pinpad.keys.get("work:1"));
    }

    @Test
    public void refusedKeyDownloadFails() throws Exception {
        // The server answers only for another device id, so this terminal's request is refused.
        RemoteKeyHandler handler = handlerFor("another device");
        handler.connectPinPad(device.pinpad, false);
        awaitDialog("Key Download Failed");
        assertFalse(device.pinpad.keys.containsKey("main:97"));
    }

    @Test
    public void aRefusedTpkFailsTheKeyDownload() throws Exception {
        RemoteKeyHandler handler = handlerFor(DEVICE_ID);
        // With no TPK to serve, the download fails after the TMK step.
        keyServer.tpk = null;
        handler.connectPinPad(device.pinpad, false);
        awaitDialog("Key Download Failed");
        // The TMK loaded before the TPK failed stays in the pad.
        assertArrayEquals(Utility.hexStr2Byte(keyServer.tmk), device.pinpad.keys.get("main:97"));
    }

    @Test
    public void dukptDownloadLoadsTheKeyFromItsComponents() throws Exception {
        RemoteKeyHandler handler = handlerFor(DEVICE_ID);
        handler.connectPinPad(device.pinpad, false);
        awaitDialog("Key Download Successful");
        // Runs only after the TMK and TPK download has succeeded.
        assertTrue(handler.downloadDukptKey_Ksn());
        String[] c = keyServer.dukptComponents;
        // The loaded key equals the three components combined through
        // generateMasterKeyWithComponents.
        assertArrayEquals(Utility.hexStr2Byte(handler.generateMasterKeyWithComponents(c[0], c[1], c[2])), device.pinpad.keys.get("dukpt:1"));
        assertArrayEquals(Utility.hexStr2Byte(keyServer.ksn), device.pinpad.ksn);
    }
}
