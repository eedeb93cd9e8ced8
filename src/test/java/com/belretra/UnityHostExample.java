/*
 * Plays Unity's side of a whole session under Robolectric. It registers every callback on
 * UnityBluetooth, then scans for a heart rate sensor, connects, writes, subscribes, reads and
 * disconnects. It then runs a DFU to the board until the update starts, and aborts it. Each
 * device-side step (advertise, acceptConnection, notify) follows the plugin call that waits for
 * it. The DFU part waits with idleUntil, because that work runs on a worker thread.
 */
package com.belretra;

import static com.belretra.BleDeviceStandIn.idleUntil;
import static com.belretra.BleDeviceStandIn.unityMessages;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.belretra.bluetooth.UnityBluetooth;
import com.belretra.dfu.AndroidDfu;
import com.unity3d.player.UnityPlayer;

import java.io.PrintStream;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: it does Unity's part, as a scene script would, against a stand-in device, and
 * prints each message that Unity receives. Run it with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        // ShadowLog.stream receives each line as priority letter, slash, tag and colon. The
        // override prints only lines tagged Unity and drops the 9-character prefix "I/Unity: ", so
        // "I/Unity: BluetoothManager.OnError: {...}" prints as "Unity received
        // BluetoothManager.OnError: {...}"; every other line is swallowed.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("I/Unity: ")) {
                    super.println("Unity received " + line.substring(9));
                }
            }
        };

        // The devices: a heart rate sensor, and a board that waits for a firmware update.
        BleDeviceStandIn.setBluetoothEnabled(true);
        BleDeviceStandIn sensor = new BleDeviceStandIn("C0:FF:EE:00:00:01", "Heart Rate");
        BluetoothGattCharacteristic heartRate = sensor.offer(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BleDeviceStandIn board = new BleDeviceStandIn("C0:FF:EE:00:00:0A", "DfuTarg");
        board.offerSecureDfu();

        // Unity's part.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity that Unity would set is already in place before the plugin instance is
        // fetched.
        UnityBluetooth bluetooth = UnityBluetooth.getInstance();
        bluetooth.setDeviceFoundCallback("BluetoothManager", "OnDeviceFound");
        bluetooth.setDeviceConnectedCallback("BluetoothManager", "OnDeviceConnected");
        bluetooth.setDeviceDisconnectedCallback("BluetoothManager", "OnDeviceDisconnected");
        bluetooth.setCharacteristicDiscoveredCallback("BluetoothManager", "OnCharacteristicDiscovered");
        bluetooth.setCharacteristicReadCallback("BluetoothManager", "OnCharacteristicRead");
        bluetooth.setCharacteristicChangedCallback("BluetoothManager", "OnCharacteristicChanged");
        bluetooth.setDescriptorWriteCallbackCallback("BluetoothManager", "OnDescriptorWrite");
        bluetooth.setErrorCallback("BluetoothManager", "OnError");
        System.out.println("isBluetoothEnabled: " + bluetooth.isBluetoothEnabled());

        bluetooth.startScan();
        sensor.advertise(-58);
        // The scan stops right after one advertisement, so the sensor is reported once.
        bluetooth.stopScan();

        String address = sensor.device.getAddress();
        // connect opens no gatt until the address advertises, so the second advertise is what
        // opens it; acceptConnection then connects it and lets discovery run.
        bluetooth.connect(address);
        sensor.advertise(-58);
        sensor.acceptConnection();
        // The short forms "180d" and "2a37" name the service and characteristic that were offered
        // above as full UUIDs.
        bluetooth.writeCharacteristic(address, "180d", "2a37", new byte[] {1});
        bluetooth.subscribeCharacteristic(address, "180d", "2a37");
        heartRate.setValue(new byte[] {0, 72});
        bluetooth.readCharacteristic(address, "180d", "2a37");
        // The sensor is subscribed by now, so this value, 0 then 75, reaches
        // OnCharacteristicChanged.
        sensor.notify(heartRate, new byte[] {0, 75});
        bluetooth.disconnect(address);

        AndroidDfu dfu = AndroidDfu.getInstance();
        dfu.startDfu(board.device.getAddress(), "DfuTarg", BleDeviceStandIn.firmwareZip(folder.getRoot()).getPath(), false, false);
        // Android runs the service that startDfu started.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the recorded intent is used to create and
        // start AndroidDfu by hand, with no flags and start id 1.
        Robolectric.buildService(AndroidDfu.class, service).create().startCommand(0, 1);
        // The DFU worker connects on its own thread, so its gatt only appears after some looper
        // rounds.
        idleUntil(() -> board.gatt() != null);
        board.acceptConnection();
        // stopDfu is called only once the process has started, so the abort hits a running update
        // and OnDfuAborted follows.
        idleUntil(() -> unityMessages().contains("DfuService.OnProcessStarting: " + board.device.getAddress()));
        dfu.stopDfu();
        idleUntil(() -> unityMessages().contains("DfuService.OnDfuAborted: " + board.device.getAddress()));
    }
}
