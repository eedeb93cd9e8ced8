/*
 * Drives Robolectric's Bluetooth shadows from the device side. The constructor registers a named
 * remote device on the default adapter, offer builds the service list, advertise feeds running
 * scans, and acceptConnection publishes the services on the latest gatt before it reports the
 * connection. gatt, acceptConnection and notify act on the gatt that the code under test opened
 * with connectGatt, so they belong after a connect has found the device. The static helpers read
 * back what UnityPlayer logged under the tag Unity, pump the main looper for worker-thread events,
 * and write a minimal firmware zip.
 */
package com.belretra;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for a BLE device, on Robolectric's Bluetooth shadows: it advertises to running scans,
 * accepts a connection and offers the services it was given. Shared by the tests and the example.
 */
public class BleDeviceStandIn {
    /**
     * The standard Client Characteristic Configuration descriptor UUID; offer puts one on every
     * characteristic, and tests fetch it by this UUID.
     */
    public static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();

    public BleDeviceStandIn(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        shadowOf(adapter()).setEnabled(enabled);
    }

    /** Adds to the service, new or offered before, one characteristic of the given properties, with a 0x2902 descriptor. */
    public BluetoothGattCharacteristic offer(UUID service, UUID characteristic, int properties) {
        // Looks for a service already offered with this UUID; at most one can match, since a new
        // one is added only when none does.
        BluetoothGattService gattService = null;
        for (BluetoothGattService offered : services) {
            if (offered.getUuid().equals(service)) {
                gattService = offered;
            }
        }
        if (gattService == null) {
            gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(gattService);
        }
        // Grants both read and write permissions, so the same characteristic serves the read,
        // write and subscribe paths.
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(gattCharacteristic);
        return gattCharacteristic;
    }

    /** Offers the Secure DFU service: a control point with notifications, and a packet characteristic. */
    public void offerSecureDfu() {
        UUID service = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
        offer(service, UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        offer(service, UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /** Hands one advertisement to every scan that runs. */
    public void advertise(int rssi) {
        // Carries only the device and rssi, with no scan record and a timestamp of 0.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        // Walks a copy, so a callback that stops or starts a scan does not change the list being
        // walked; with no scan running, nothing happens.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The gatt that the latest connectGatt to this device opened, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // After several connectGatt calls the newest gatt is returned.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Accepts the connection of the latest gatt and lets it discover the offered services. */
    public void acceptConnection() {
        // Services are made discoverable before notifyConnection, because discovery can follow the
        // connection report; each characteristic is also allowed notifications, so the shadow lets
        // subscribe code enable them.
        for (BluetoothGattService service : services) {
            shadowOf(gatt()).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt()).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(gatt()).notifyConnection(device.getAddress());
    }

    /** Sends a notification of a new value, as the Android stack hands it on. */
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Sets the value first, so a callback that reads getValue() sees the same bytes as the
        // value argument.
        characteristic.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic, value);
    }

    /** The messages that Unity received so far, as "GameObject.Method: payload". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Logs keep accumulating until ShadowLog.clear, so the list holds every message since the
        // test began or since the last clear, oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for events from a real worker thread. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once;
        // otherwise up to 1000 rounds of idling and a 10 ms sleep, about 10 seconds, run before
        // the AssertionError.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("Timed out waiting");
            }
            // idle runs what the worker thread posted to the main looper, and the sleep gives that
            // thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Writes a firmware zip whose manifest.json names an application bin_file and dat_file. */
    public static File firmwareZip(File directory) throws IOException {
        // The file is always named firmware.zip, so a second call in the same directory overwrites
        // the first.
        File zip = new File(directory, "firmware.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The manifest names app.bin and app.dat, and both are written as entries whose
            // contents are short UTF-8 text.
            String[][] entries = {
                    {"manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"},
                    {"app.bin", "firmware"}, {"app.dat", "init packet"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
