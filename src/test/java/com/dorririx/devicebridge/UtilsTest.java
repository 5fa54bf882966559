/*
 * Robolectric unit tests of the integration utilities. They cover the key download status kept in
 * shared preferences and the master key built by XORing components. They also cover an HTTP
 * reachability check against a local server, the device ID read from TelephonyManager, and the
 * mapping of processing codes to transaction type names.
 */
package com.dorririx.devicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorririx.devicebridge.integration.CardTransactions.TranTypes.TransactionTypes;
import com.dorririx.devicebridge.integration.Utils.CheckConnection;
import com.dorririx.devicebridge.integration.Utils.GetDeviceId;
import com.dorririx.devicebridge.integration.Utils.KeyDownloadStatus;
import com.dorririx.devicebridge.integration.Utils.RemoteKeyHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyStatusIsTrueOnlyForTodaysDownloadInAutomaticMode() {
        KeyDownloadStatus status = new KeyDownloadStatus(app);
        // In automatic mode the first check gives false and the next gives true, so the first call
        // must record a download in the stored state. Manual mode then still gives false.
        assertFalse(status.getStatus(true));
        assertTrue(status.getStatus(true));
        assertFalse(status.getStatus(false));

        // Overwriting the stored download date with an old value makes the status stale until
        // updateKeyDownloadStatus stores a current one.
        app.getSharedPreferences("interswitchcardprefs", Context.MODE_PRIVATE).edit()
                .putString("download_date", "20000101").commit();
        assertFalse(status.getStatus(true));
        status.updateKeyDownloadStatus();
        assertTrue(status.getStatus(true));
    }

    @Test
    public void keyFromComponentsIsTheirXor() {
        RemoteKeyHandler handler = new RemoteKeyHandler(app, false);
        // 0xFF00 XOR 0x0FF0 is 0xF0F0, and a further XOR with 0000 leaves it unchanged.
        assertEquals("F0F0", handler.generateMasterKeyWithComponents("FF00", "0FF0", "0000"));
        // Without a third component the key is the XOR of the first two.
        assertEquals("F0F0", handler.generateMasterKeyWithComponents("FF00", "0FF0", ""));
        // An empty first component gives null, not a key.
        assertNull(handler.generateMasterKeyWithComponents("", "0FF0", "0000"));
    }

    @Test
    public void networkCheckIsTrueOnlyForHttp200() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back from the server's
        // address below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body; only /up answers 200, and any other path answers 503.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/up") ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            CheckConnection check = new CheckConnection();
            assertTrue(check.checkNetworkConnection(base + "/up"));
            assertFalse(check.checkNetworkConnection(base + "/down"));
            // A malformed URL gives false rather than throwing.
            assertFalse(check.checkNetworkConnection("not a url"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceIdIsThePhonesDeviceId() {
        // READ_PHONE_STATE is granted before the read, and the shadowed TelephonyManager then
        // returns the ID set on it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", new GetDeviceId(app).getUniqueId());
    }

    @Test
    public void transactionTypesNameTheProcessingCodes() {
        TransactionTypes types = new TransactionTypes();
        assertEquals("T_BALANCE", types.tranType("31"));
        assertEquals("T_WITHDRAW", types.tranType("01"));
        assertEquals("T_MINISTATEMENT", types.tranType("48"));
        assertEquals("T_PURCHASE", types.tranType("00"));
        assertEquals("T_PAYEMENT", types.tranType("50"));
        // A processing code with no mapping gives null.
        assertNull(types.tranType("99"));
    }
}
