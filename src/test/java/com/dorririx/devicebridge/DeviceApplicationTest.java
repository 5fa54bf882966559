/*
 * Checks DeviceApplication's life cycle against the device that HostApplication registers: binding
 * on start, filling DeviceHelper, loading the AID and RID lists into the EMV kernel on first
 * connect, rebinding after the binder dies, unbinding, and the launcher broadcasts. It also fixes
 * the parsing rules of the getAppParam helpers.
 */
package com.dorririx.devicebridge;

import static com.dorririx.devicebridge.HostApplication.device;
import static com.dorririx.devicebridge.Terminal.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorririx.devicebridge.integration.AppConstant;
import com.dorririx.devicebridge.integration.DemoUncaughtExceptionHandler;
import com.dorririx.devicebridge.integration.DeviceApplication;
import com.dorririx.devicebridge.integration.DeviceHelper;
import com.dorririx.devicebridge.integration.usecase.EmvSetAidRid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceApplicationTest {
    private final DeviceApplication app = (DeviceApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startBindsTheDeviceAndTheFirstConnectLoadsTheEmvParameters() {
        // The bind and the first connect have to finish before any of the checks below hold.
        idle();
        assertSame(device, app.getDeviceService());
        assertSame(device.emv, DeviceHelper.emv);
        assertSame(device.printer, DeviceHelper.printer);
        // TAG is built from the package name and the version, joined by '-'.
        assertEquals("com.dorririx.agencyapp-1.0", AppConstant.TAG);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DemoUncaughtExceptionHandler);

        // AIDs are grouped under keys 1 and 2, with five and three entries.
        assertEquals(5, device.emv.aids.get(1).size());
        assertEquals(3, device.emv.aids.get(2).size());
        // Compared as the TLV text EMVParamKeyCaseA.append builds: tag 0x9F06 prints as 9F06, and
        // a 16-hex-digit value gets length 08.
        assertEquals("9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF13050010000000"
                + "9F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000"
                + "DF1906000000100000DF2006000999999999DF2106000000100000", device.emv.aids.get(1).get(0));
        List<String> rids = device.emv.rids;
        assertEquals(4, rids.size());
        // DF028180 is tag DF02 with a 0x80 = 128-byte value; because that is over 0x7F, append
        // writes 81 before the length.
        assertEquals("9F0605A0000000039F220104DF0503151231DF070101DF028180"
                + "AB9EFC1DF01A2F455EE6AD070DD890F63964CB59D96148FF9FFCDD0BD7B58CA3FC105898C8853E9A82DAB83F3A17F0DB"
                + "8F7119D58603608EDAA5A7E874582680F9ACEBEF0B6F3B3AA6DFE35B9700C8F830199E5E64FE1F6C4F87E801732B4FF4"
                + "F2E2686E8C4CA21F45B051999EDD48FF0FACE5B50D281E60838C380973CB3263DF040103"
                + "DF031450B7B13F6F8370DEE1D4D35F2D989C04005DC50E", rids.get(2));
    }

    @Test
    public void flagThreeClearsTheAidsAndRids() {
        idle();
        EmvSetAidRid emvSetAidRid = new EmvSetAidRid(device.emv);
        // Flag 3 for both AIDs and RIDs leaves the kernel's lists empty.
        emvSetAidRid.setAID(3);
        emvSetAidRid.setRID(3);
        assertTrue(device.emv.aids.isEmpty());
        assertTrue(device.emv.rids.isEmpty());
    }

    @Test
    public void aDeadBinderRebindsAndUnbindServiceUnbinds() {
        idle();
        // The field is cleared as soon as the binder dies; the rebind happens only once queued
        // work runs.
        device.die();
        assertNull(app.deviceService);
        idle();
        // After the rebind, DeviceHelper holds the same device's handles again, refilled through
        // initDevices.
        assertSame(device, app.deviceService);
        assertSame(device.emv, DeviceHelper.emv);

        app.unbindService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void appParametersFollowTheirComments() {
        // Plain text comes back unchanged, and a null value gives the default.
        assertEquals("", app.getAppParam(""));
        assertEquals("terminal", app.getAppParam("terminal"));
        assertEquals("fallback", app.getAppParam(null, "fallback"));
        assertEquals(42L, app.getAppParamLong("42"));
        // Text that is not a number gives 0 with no default, or the default when one is given;
        // empty text also gives the default.
        assertEquals(0L, app.getAppParamLong("forty"));
        assertEquals(7L, app.getAppParamLong("forty", 7L));
        assertEquals(7L, app.getAppParamLong("", 7L));
        assertTrue(app.getAppParamBoolean("TRUE"));
        // Only "TRUE" counts as true.
        assertFalse(app.getAppParamBoolean("yes"));
        assertTrue(app.getAppParamBoolean("TRUE", true));
        // With a default, the result is true only when the text is "TRUE" and the default is true
        // as well.
        assertFalse(app.getAppParamBoolean("TRUE", false));
        assertFalse(app.getAppParamBoolean("false", true));
    }

    @Test
    public void launcherHearsWhetherATransactionRuns() {
        app.notifyLauncherTransStatus(true);
        app.notifyLauncherTransStatus(false);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // One broadcast is sent per call, in call order: RUN, then STOP.
        assertEquals("android.intent.action.TRANS_RUN", broadcasts.get(0).getAction());
        assertEquals("android.intent.action.TRANS_STOP", broadcasts.get(1).getAction());
    }
}
