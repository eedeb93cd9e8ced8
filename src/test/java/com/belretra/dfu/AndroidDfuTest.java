/*
 * Tests AndroidDfu, the service that startDfu launches, which relays DFU events to the
 * "DfuService" Unity object. runStartedService does what Android would: it takes the intent that
 * startDfu queued and creates and starts the service with it. Some tests let the library's DFU
 * worker really run and wait for its messages with idleUntil. Others send broadcasts straight into
 * LocalBroadcastManager to check how each one is worded for Unity.
 */
package com.belretra.dfu;

import static com.belretra.BleDeviceStandIn.idleUntil;
import static com.belretra.BleDeviceStandIn.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belretra.BleDeviceStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidDfuTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:0A";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidDfu dfu;
    private File zip;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        dfu = AndroidDfu.getInstance();
        // A fresh zip in a per-test temporary folder.
        zip = BleDeviceStandIn.firmwareZip(folder.getRoot());
    }

    /** Runs the started DFU service as Android would. */
    private Intent runStartedService() {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AndroidDfu.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Sends a broadcast as the library's DFU worker does. */
    private void broadcast(Intent intent) {
        // sendBroadcastSync delivers to the registered receivers on this thread before returning,
        // so the Unity messages are logged once the call returns; each intent is tagged with
        // ADDRESS, as the worker's broadcasts are.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
    }

    @Test
    public void startRunsTheDfuServiceAndReportsToUnity() throws Exception {
        BleDeviceStandIn.setBluetoothEnabled(false);
        // The address goes in lower case and comes out upper case in the intent extra checked
        // below. With Bluetooth off the worker fails, which reaches Unity as BLUETOOTH ADAPTER
        // DISABLED.
        assertTrue(dfu.startDfu("c0:ff:ee:00:00:0a", "Pad", zip.getPath(), true, false));
        Intent intent = runStartedService();
        assertEquals(AndroidDfu.class.getName(), intent.getComponent().getClassName());
        assertEquals(ADDRESS, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Pad", intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(Uri.fromFile(zip), intent.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        // With the fourth argument true and the fifth false, the intent keeps the bond and allows
        // experimental buttonless DFU, does not force DFU, disables the notification, and is not a
        // foreground service.
        assertTrue(intent.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false));
        assertFalse(intent.getBooleanExtra(DfuBaseService.EXTRA_FORCE_DFU, true));
        assertTrue(intent.getBooleanExtra(DfuBaseService.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU, false));
        assertTrue(intent.getBooleanExtra(DfuBaseService.EXTRA_DISABLE_NOTIFICATION, false));
        assertFalse(intent.getBooleanExtra(DfuBaseService.EXTRA_FOREGROUND_SERVICE, true));
        idleUntil(() -> unityMessages().contains("DfuService.OnError: BLUETOOTH ADAPTER DISABLED"));
    }

    @Test
    public void stopAbortsARunningUpdate() throws Exception {
        BleDeviceStandIn.setBluetoothEnabled(true);
        BleDeviceStandIn device = new BleDeviceStandIn(ADDRESS, "Pad");
        device.offerSecureDfu();
        dfu.startDfu(ADDRESS, "Pad", zip.getPath(), false, false);
        runStartedService();
        // The worker connects on its own thread, so the test waits for the gatt before accepting,
        // and waits for OnProcessStarting so the stop lands mid-update.
        idleUntil(() -> device.gatt() != null);
        device.acceptConnection();
        idleUntil(() -> unityMessages().contains("DfuService.OnProcessStarting: " + ADDRESS));
        dfu.stopDfu();
        idleUntil(() -> unityMessages().contains("DfuService.OnDfuAborted: " + ADDRESS));
    }

    @Test
    public void progressAndErrorBroadcastsReachUnityOnceEach() {
        dfu.startDfu(ADDRESS, "Pad", zip.getPath(), false, false);
        // startDfu runs twice, yet each broadcast below yields exactly one message, so a repeated
        // start does not duplicate delivery.
        dfu.startDfu(ADDRESS, "Pad", zip.getPath(), false, false);
        broadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 12.5f));
        broadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        // Progress arrives as a JSON array of three strings (address, percent 42, speed 12.5);
        // ERROR_FILE_NOT_FOUND of type other is sent as the text DFU FILE NOT FOUND.
        assertEquals(Arrays.asList("DfuService.OnProgressChanged: [\"" + ADDRESS + "\",\"42\",\"12.5\"]",
                "DfuService.OnError: DFU FILE NOT FOUND"), unityMessages());
    }

    @Test
    public void setupFailureSendsErrorAndStartsNothing() {
        assertFalse(dfu.startDfu(null, "Pad", zip.getPath(), false, false));
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService());
        // A null address makes startDfu return false before any service starts, and the
        // exception's message, the JDK's NullPointerException text about toUpperCase, goes to
        // Unity as OnError.
        assertEquals(Arrays.asList("DfuService.OnError: Cannot invoke \"String.toUpperCase()\" because \"address\" is null"), unityMessages());
    }
}
