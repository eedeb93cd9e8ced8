/*
 * Tests UnityBluetooth against BleDeviceStandIn by checking the exact messages that each call
 * sends to Unity, as UnityPlayer logs them. setUp resets the singleton by reflection, points every
 * callback at the "Ble" object, and offers one service holding a full-featured characteristic and
 * an indicate-only one. The connect helper runs the whole handshake and then clears the log, so
 * later assertions see only the messages of the step under test. Written bytes are read back from
 * the gatt shadow, where null means nothing was written.
 */
package com.belretra.bluetooth;

import static com.belretra.BleDeviceStandIn.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.belretra.BleDeviceStandIn;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * The JSON form of the pad device, name then address, as it appears nested inside the
     * payloads.
     */
    private static final String DEVICE = "{\"Name\":\"Pad\",\"Address\":\"" + ADDRESS + "\"}";
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Has only PROPERTY_INDICATE, so subscribing to it must fall back to indications.
     */
    private static final String INDICATE_ONLY = "00002a38-0000-1000-8000-00805f9b34fb";

    private UnityBluetooth bluetooth;
    private BleDeviceStandIn pad;
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() throws Exception {
        // Clears the private static instance so getInstance builds a new object; otherwise the
        // instance from an earlier test would be reused.
        Field instance = UnityBluetooth.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bluetooth = UnityBluetooth.getInstance();
        bluetooth.setDeviceFoundCallback("Ble", "OnDeviceFound");
        bluetooth.setDeviceConnectedCallback("Ble", "OnConnected");
        bluetooth.setDeviceDisconnectedCallback("Ble", "OnDisconnected");
        bluetooth.setCharacteristicDiscoveredCallback("Ble", "OnDiscovered");
        bluetooth.setCharacteristicReadCallback("Ble", "OnRead");
        bluetooth.setCharacteristicChangedCallback("Ble", "OnChanged");
        bluetooth.setDescriptorWriteCallbackCallback("Ble", "OnDescriptorWrite");
        bluetooth.setErrorCallback("Ble", "OnError");
        BleDeviceStandIn.setBluetoothEnabled(true);
        pad = new BleDeviceStandIn(ADDRESS, "Pad");
        characteristic = pad.offer(UUID.fromString(SERVICE), UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        pad.offer(UUID.fromString(SERVICE), UUID.fromString(INDICATE_ONLY), BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    private void connect() {
        bluetooth.connect(ADDRESS);
        pad.advertise(-60);
        pad.acceptConnection();
        // Drops the connect and discovery messages, so the tests that call this see only what
        // follows.
        ShadowLog.clear();
    }

    private byte[] written() {
        // Holds the latest bytes written to either a characteristic or a descriptor, which is why
        // subscribe tests use it too.
        return shadowOf(pad.gatt()).getLatestWrittenBytes();
    }

    @Test
    public void isBluetoothEnabledFollowsTheAdapter() {
        assertTrue(bluetooth.isBluetoothEnabled());
        BleDeviceStandIn.setBluetoothEnabled(false);
        assertFalse(bluetooth.isBluetoothEnabled());
    }

    @Test
    public void scanWithBluetoothOffSendsError() {
        BleDeviceStandIn.setBluetoothEnabled(false);
        // With the adapter off, startScan sends exactly one error message, with both a text and a
        // code.
        bluetooth.startScan();
        assertEquals(Arrays.asList("Ble.OnError: {\"error\":\"Bluetooth not enabled on device\",\"code\":\"bluetooth_not_enabled\"}"), unityMessages());
    }

    @Test
    public void scanReportsEachDeviceUntilStopped() {
        BleDeviceStandIn unnamed = new BleDeviceStandIn("C0:FF:EE:00:00:02", null);
        bluetooth.startScan();
        // A second startScan while a scan runs starts no second scan: one stays active.
        bluetooth.startScan();
        assertEquals(1, shadowOf(BleDeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().size());
        pad.advertise(-60);
        unnamed.advertise(-70);
        bluetooth.stopScan();
        pad.advertise(-60);
        // Only the two advertisements made during the scan are reported, with the rssi as
        // SignalStrength. The null-named device gets an empty Name, and the advertisement after
        // stopScan adds nothing.
        assertEquals(Arrays.asList("Ble.OnDeviceFound: {\"Device\":" + DEVICE + ",\"SignalStrength\":-60}",
                "Ble.OnDeviceFound: {\"Device\":{\"Name\":\"\",\"Address\":\"C0:FF:EE:00:00:02\"},\"SignalStrength\":-70}"), unityMessages());
    }

    @Test
    public void connectScansThenReportsConnectionAndCharacteristics() {
        bluetooth.connect(ADDRESS);
        // connect alone opens no gatt; it waits for the address to advertise.
        assertNull(pad.gatt());
        pad.advertise(-60);
        pad.acceptConnection();
        String discovered = "Ble.OnDiscovered: {\"Device\":" + DEVICE + ",\"ServiceUuid\":\"" + SERVICE + "\",\"CharacteristicUuid\":\"";
        // The connection comes first, then one discovery message per characteristic, in offer
        // order and with full UUIDs.
        assertEquals(Arrays.asList("Ble.OnConnected: " + DEVICE, discovered + CHARACTERISTIC + "\"}", discovered + INDICATE_ONLY + "\"}"), unityMessages());
    }

    @Test
    public void connectToTwoDevicesWaitsForBothThenStopsScanning() {
        BleDeviceStandIn other = new BleDeviceStandIn("C0:FF:EE:00:00:02", "Other");
        bluetooth.connect(ADDRESS);
        bluetooth.connect("C0:FF:EE:00:00:02");
        pad.advertise(-60);
        other.advertise(-70);
        // Both gatts exist, so the scan went on after the first device was found, and no scan is
        // left running afterwards.
        assertNotNull(pad.gatt());
        assertNotNull(other.gatt());
        assertTrue(shadowOf(BleDeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void writeSendsTheBytesWithoutResponse() {
        connect();
        bluetooth.writeCharacteristic(ADDRESS, "180d", "2a37", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, written());
        // The write type is set on the characteristic itself to WRITE_TYPE_NO_RESPONSE.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    }

    @Test
    public void subscribeReportsDescriptorWriteAndNotifications() {
        connect();
        bluetooth.subscribeCharacteristic(ADDRESS, "180d", "2a37");
        // The characteristic supports both notify and indicate, and subscribe picks notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        pad.notify(characteristic, new byte[] {7});
        bluetooth.unsubscribeCharacteristic(ADDRESS, "180d", "2a37");
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, written());
        String descriptorWrite = "Ble.OnDescriptorWrite: {\"Device\":" + DEVICE + ",\"CharacteristicUuid\":\"" + CHARACTERISTIC + "\"}";
        // Each descriptor write, enable and disable, sends one OnDescriptorWrite. Data is Base64
        // with a trailing newline: byte 7 is bits 000001 and 110000, which give "B" and "w", plus
        // "==" padding, so the payload is "Bw==\n", escaped in JSON.
        assertEquals(Arrays.asList(descriptorWrite,
                "Ble.OnChanged: {\"Device\":" + DEVICE + ",\"CharacteristicUuid\":\"" + CHARACTERISTIC + "\",\"DataString\":\"Bw==\\n\"}",
                descriptorWrite), unityMessages());
    }

    @Test
    public void readReportsTheValue() {
        connect();
        characteristic.setValue(new byte[] {7});
        // The read reports the value set above, in the same Base64 form as a notification.
        bluetooth.readCharacteristic(ADDRESS, "180d", "2a37");
        assertEquals(Arrays.asList("Ble.OnRead: {\"Device\":" + DEVICE + ",\"CharacteristicUuid\":\"" + CHARACTERISTIC + "\",\"DataString\":\"Bw==\\n\"}"), unityMessages());
    }

    @Test
    public void disconnectReportsAndForgetsTheGatt() {
        connect();
        BluetoothGatt gatt = pad.gatt();
        bluetooth.disconnect(ADDRESS);
        // disconnect closes the gatt; the write that follows finds no gatt for the address and
        // writes nothing.
        assertTrue(shadowOf(gatt).isClosed());
        bluetooth.writeCharacteristic(ADDRESS, "180d", "2a37", new byte[] {1});
        assertNull(written());
        // The log was cleared by connect, so the disconnect message is the only one.
        assertEquals(Arrays.asList("Ble.OnDisconnected: " + DEVICE), unityMessages());
    }

    @Test
    public void disconnectWhileWaitingDropsTheAddress() {
        bluetooth.connect(ADDRESS);
        // disconnect before the device is found drops the pending address, so a later
        // advertisement opens no gatt.
        bluetooth.disconnect(ADDRESS);
        pad.advertise(-60);
        assertNull(pad.gatt());
    }

    @Test
    public void uuidsMayBeShortOrFullButNotOtherLengths() {
        connect();
        // Both "0000180d" (8 hex digits) and the 4-digit form are accepted as short UUIDs.
        bluetooth.writeCharacteristic(ADDRESS, "0000180d", CHARACTERISTIC, new byte[] {1});
        assertArrayEquals(new byte[] {1}, written());
        // A 9-digit service and a truncated full UUID are both ignored, so the latest written
        // bytes stay {1}.
        bluetooth.writeCharacteristic(ADDRESS, "0000180d0", CHARACTERISTIC, new byte[] {2});
        bluetooth.writeCharacteristic(ADDRESS, SERVICE, "00002a37-0000", new byte[] {3});
        assertArrayEquals(new byte[] {1}, written());
    }

    @Test
    public void indicateOnlyCharacteristicGetsIndications() {
        connect();
        bluetooth.subscribeCharacteristic(ADDRESS, SERVICE, INDICATE_ONLY);
        // Without notify support, subscribe writes ENABLE_INDICATION_VALUE instead.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, written());
    }

    @Test
    public void writeOrSubscribeBeforeDiscoveryOrToUnknownDeviceDoesNothing() {
        // Nothing is written in three cases: before connect, after the advertisement but before
        // discovery, and for an address that was never connected.
        bluetooth.writeCharacteristic(ADDRESS, "180d", "2a37", new byte[] {1});
        bluetooth.subscribeCharacteristic(ADDRESS, "180d", "2a37");
        bluetooth.connect(ADDRESS);
        pad.advertise(-60);
        bluetooth.writeCharacteristic(ADDRESS, "180d", "2a37", new byte[] {1});
        bluetooth.subscribeCharacteristic(ADDRESS, "180d", "2a37");
        assertNull(written());
        pad.acceptConnection();
        bluetooth.writeCharacteristic("C0:FF:EE:00:00:09", "180d", "2a37", new byte[] {1});
        bluetooth.subscribeCharacteristic("C0:FF:EE:00:00:09", "180d", "2a37");
        assertNull(written());
    }

    @Test
    public void failedDescriptorWriteSendsNothing() {
        connect();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDeviceStandIn.NOTIFICATION_DESCRIPTOR);
        // Calls the callback directly with GATT_FAILURE; neither OnDescriptorWrite nor OnError is
        // sent.
        shadowOf(pad.gatt()).getGattCallback().onDescriptorWrite(pad.gatt(), descriptor, BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList(), unityMessages());
    }
}
