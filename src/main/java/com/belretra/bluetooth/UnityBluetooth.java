/*
 * Bridges Unity calls to Android Bluetooth LE scanning and GATT access, and reports results back
 * to Unity as JSON through a UnityCallback that Unity registers for each event. A connect request
 * queues the address and starts a scan. When a matching scan result arrives, the device is
 * connected on the UI thread and its BluetoothGatt is stored in connectedDevices under its
 * address. connectionCallback then reports the connection, starts service discovery, and sends one
 * message per discovered characteristic, as well as read values, changed values and descriptor
 * writes. On disconnect it removes and closes the gatt. Read, write and subscribe calls need the
 * address in connectedDevices and service discovery already finished.
 */
package com.belretra.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity reaches this class through getInstance. The scan flag, both address collections and every
 * registered callback are fields of that instance, so they persist between calls.
 */
public class UnityBluetooth {
    private static final int REQUEST_ENABLE_BT = 5455;
    /**
     * Descriptor written in setCharacteristicNotification to turn remote notifications or
     * indications on or off. BluetoothGatt.setCharacteristicNotification alone only turns local
     * delivery on or off.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String LOG_TAG = "UnityBluetooth";

    /**
     * Filled by getAdapter once a manager returns a non-null adapter. It stays null otherwise, so
     * the next getAdapter call looks it up again.
     */
    private BluetoothAdapter bluetoothAdapterInstance;
    /**
     * Guards only the discovery scan that uses scanCallback. connectScanCallback is started and
     * stopped without reading or changing it.
     */
    private boolean scanning;
    /**
     * Addresses waiting for a scan result before connectGatt is called. An address leaves this
     * list when its scan result is seen, or when disconnect cancels it. It is wrapped as
     * synchronized because both Unity calls and scan callbacks read and change it.
     */
    private List<String> connectToAddress = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps each address to the BluetoothGatt returned by connectGatt. Entries are added in the
     * UI-thread Runnable of connectScanCallback and removed only in the STATE_DISCONNECTED branch
     * of connectionCallback. Read, write, subscribe and disconnect all look devices up here.
     */
    private Map<String, BluetoothGatt> connectedDevices = Collections.synchronizedMap(new HashMap<>());
    private static UnityBluetooth instance;
    /**
     * Each callback field stays null until its setter is called. The send sites do not check for
     * null, so register a callback before the event it serves can occur.
     */
    private UnityCallback deviceFoundCallback;
    private UnityCallback deviceConnectedCallback;
    private UnityCallback deviceDisconnectedCallback;
    private UnityCallback characteristicDiscoveredCallback;
    private UnityCallback characteristicReadCallback;
    private UnityCallback characteristicChangedCallback;
    private UnityCallback descriptorWriteCallback;
    private UnityCallback errorCallback;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static UnityBluetooth getInstance() {
        if (instance == null) {
            instance = new UnityBluetooth();
        }

        return instance;
    }

    @CalledFromUnity
    public void setDeviceFoundCallback(String gameObjectName, String methodName) {
        // Each setter replaces any earlier UnityCallback for its event with one built from the
        // given game object name and method name.
        this.deviceFoundCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setDeviceConnectedCallback(String gameObjectName, String methodName) {
        this.deviceConnectedCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setDeviceDisconnectedCallback(String gameObjectName, String methodName) {
        this.deviceDisconnectedCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setCharacteristicDiscoveredCallback(String gameObjectName, String methodName) {
        this.characteristicDiscoveredCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setCharacteristicReadCallback(String gameObjectName, String methodName) {
        this.characteristicReadCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setCharacteristicChangedCallback(String gameObjectName, String methodName) {
        this.characteristicChangedCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setDescriptorWriteCallbackCallback(String gameObjectName, String methodName) {
        this.descriptorWriteCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public void setErrorCallback(String gameObjectName, String methodName) {
        this.errorCallback = new UnityCallback(gameObjectName, methodName);
    }

    @CalledFromUnity
    public boolean isBluetoothEnabled() {
        // Does a fresh BluetoothManager lookup instead of using the adapter cached by getAdapter.
        // Returns false when there is no manager, no adapter, or the adapter is off; it does not
        // ask the user to turn Bluetooth on.
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.e(LOG_TAG, "Bluetooth is not enabled!");
                return false;
            }
            return true;
        } else {
            Log.e(LOG_TAG, "Bluetooth manager not found!");
            return false;
        }
    }

    @CalledFromUnity
    public void startScan() {
        Log.i(LOG_TAG, "Start scanning!");
        // A second start while the discovery scan runs only logs. Each result of a running scan
        // becomes a deviceFound message.
        if (scanning) {
            Log.i(LOG_TAG, "Already scanning");
        } else {
            scanning = true;
            startScanCallback(scanCallback);
        }
    }

    @CalledFromUnity
    public void stopScan() {
        Log.i(LOG_TAG, "Stop scanning!");
        // Stops only the discovery scan. A connect scan started by connect keeps running until its
        // queue empties.
        if (!scanning) {
            Log.i(LOG_TAG, "Scan was not started!");
        } else {
            stopScanCallback(scanCallback);
            scanning = false;
        }
    }

    @CalledFromUnity
    public void connect(final String address) {
        Log.i(LOG_TAG, "Connect to device: " + address);
        // A repeat request for an address already queued or connected is ignored. Each new
        // address starts connectScanCallback again.
        if (connectToAddress.contains(address) || connectedDevices.containsKey(address)) {
            Log.i(LOG_TAG, "Already connecting to device: " + address);
        } else {
            // The address is queued before the scan starts, so the first matching result already
            // finds it in the list.
            connectToAddress.add(address);
            startScanCallback(connectScanCallback);
        }
    }

    @CalledFromUnity
    public void disconnect(String address) {
        Log.i(LOG_TAG, "Disconnect from device: " + address);
        // With a gatt present, this method only calls disconnect. The map entry is removed and the
        // gatt closed later, in onConnectionStateChange.
        BluetoothGatt gatt = connectedDevices.get(address);
        if (gatt == null) {
            Log.e(LOG_TAG, "Cannot disconnect. Not connected to device: " + address);
            if (connectToAddress.contains(address)) {
                Log.e(LOG_TAG, "Remove address from to connect to devices list.");
                // Dropping a still-queued address makes connectScanCallback ignore that device
                // when it appears.
                connectToAddress.remove(address);
            }
        } else {
            Log.i(LOG_TAG, "Disconnect from device: " + address);
            gatt.disconnect();
        }
    }

    @CalledFromUnity
    public void writeCharacteristic(String address, String service, String characteristic, byte[] data) {
        // An address missing from connectedDevices reaches findCharacteristic as a null gatt and
        // is reported there.
        BluetoothGatt gatt = connectedDevices.get(address);
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt, address, service, characteristic, "write");
        if (gattCharacteristic == null) {
            return;
        }

        // The value and write type are set on the characteristic object first, because
        // writeCharacteristic sends what that object holds.
        gattCharacteristic.setValue(data);
        // No-response writes get no acknowledgement from the device, and onCharacteristicWrite
        // only logs failing statuses, so Unity receives no confirmation of a write.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // A false return means the stack did not start the write. It is only logged, never sent to
        // the error callback.
        if (!gatt.writeCharacteristic(gattCharacteristic)) {
            Log.e(LOG_TAG, "Failed to write characteristic");
        } else {
            Log.i(LOG_TAG, "Write characteristic to device " + address + ".");
        }
    }

    @CalledFromUnity
    public void readCharacteristic(String address, String service, String characteristic) {
        BluetoothGatt gatt = connectedDevices.get(address);
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt, address, service, characteristic, "read");
        if (gattCharacteristic == null) {
            return;
        }

        // The value arrives later in onCharacteristicRead.
        if (!gatt.readCharacteristic(gattCharacteristic)) {
            Log.e(LOG_TAG, "Failed to read characteristic");
        } else {
            Log.i(LOG_TAG, "Read characteristic from device " + address + ".");
        }
    }

    /**
     * The lookups that a write or read goes through on the gatt that it took from connectedDevices,
     * each failure logged. Returns null when one fails.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String address, String service, String characteristic, String action) {
        // The checks run in this order: service UUID, connection, service, characteristic UUID,
        // characteristic. A malformed service id is therefore reported even for an address that is
        // not connected.
        UUID serviceId = toUUID(service);

        if(serviceId == null){
            Log.e(LOG_TAG, "Not a Valid Service UUID for " + action + ": " + service);
            return null;
        }

        if (gatt == null) {
            Log.e(LOG_TAG, "Cannot " + action + " characteristic. Not connected to device: " + address);
            return null;
        }

        // getService returns null until service discovery has finished, so a call sent before the
        // characteristicDiscovered messages arrive ends here.
        BluetoothGattService gattService = gatt.getService(serviceId);

        if (gattService == null) {
            Log.e(LOG_TAG, "Service " + service + " not found to " + action + " for device: " + address);
            return null;
        }

        // A string of valid length that is not hex makes UUID.fromString inside toUUID throw
        // IllegalArgumentException; nothing here catches it.
        UUID characteristicId = toUUID(characteristic);
        if(characteristicId == null){
            Log.e(LOG_TAG, "Not a Valid Characteristic UUID " + characteristic + " to " + action + " to service " + service + " from device " + address);
            return null;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicId);

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "Characteristic not found to " + action);
        }
        // A missing characteristic is logged and returned as null, which is the value both callers
        // test before going on.
        return gattCharacteristic;
    }

    @CalledFromUnity
    public void subscribeCharacteristic(String address, String service, String characteristic) {
        // Subscribe and unsubscribe both go through setCharacteristicNotification. The device's
        // answer to the descriptor write arrives in onDescriptorWrite as a descriptorWrite
        // message.
        setCharacteristicNotification(address, service, characteristic, true);
    }

    @CalledFromUnity
    public void unsubscribeCharacteristic(String address, String service, String characteristic) {
        setCharacteristicNotification(address, service, characteristic, false);
    }

    private Context getContext() {
        // The application context of Unity's current activity is used for both system service
        // lookups and connectGatt.
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    private BluetoothAdapter getAdapter() {
        // Returns null when the device has no Bluetooth manager or adapter. The scan helpers treat
        // null as bluetooth_not_supported.
        if (bluetoothAdapterInstance == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapterInstance = bluetoothAdapter;
                } else {
                    Log.e(LOG_TAG, "Bluetooth adapter not found!");
                }
            } else {
                Log.e(LOG_TAG, "Bluetooth manager not found!");
            }
        }

        return bluetoothAdapterInstance;
    }

    /**
     * Discovery scan callback. Each reported result becomes one deviceFound message, even when the
     * device was reported before.
     */
    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int signalStrength = result.getRssi();
            Log.i(LOG_TAG, "Device found: " + device.getName() + "-" + device.getAddress() + " : " + signalStrength);
            try {
                // Example message:
                // {"Device":{"Name":"","Address":"AA:BB:CC:DD:EE:FF"},"SignalStrength":-60}. It is
                // sent as a string, while the other events pass the JSONObject itself.
                JSONObject message = new JSONObject();
                message.put("Device", toJson(device));
                message.put("SignalStrength", signalStrength);
                deviceFoundCallback.send(message.toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception in sendDiscoveredDevice: " + e.getMessage());
            }
        }
    };

    // Scans until each device queued in connectToAddress shows up, and connects to it on the UI thread
    final ScanCallback connectScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final String address = result.getDevice().getAddress();
            // Results for addresses that are not queued are ignored, so the connect scan can run
            // next to the discovery scan.
            if (connectToAddress.contains(address)) {
                connectToAddress.remove(address);
                // The scan stops once no queued device is left.
                if (connectToAddress.isEmpty()) {
                    stopScanCallback(connectScanCallback);
                }
                final BluetoothDevice device = result.getDevice();
                // The gatt is stored only when this Runnable runs. Until then the address is in
                // neither connectToAddress nor connectedDevices.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // autoConnect false asks for a direct connection attempt now. Every state
                        // change of the returned gatt is delivered to connectionCallback.
                        BluetoothGatt gatt = device.connectGatt(getContext(), false, connectionCallback);
                        connectedDevices.put(address, gatt);
                    }
                });
            }
        }
    };

    /**
     * Used by both scans. If the adapter is missing or turned off, it sends
     * bluetooth_not_supported or bluetooth_not_enabled through the error callback instead of
     * scanning.
     */
    private void startScanCallback(ScanCallback scanCallback) {
        Log.i(LOG_TAG, "Scanning started");

        BluetoothAdapter adapter = getAdapter();

        if (adapter == null) {
            sendErrorMessage("The device doesn't support bluetooth le!", "bluetooth_not_supported");
        } else if (!adapter.isEnabled()) {
            sendErrorMessage("Bluetooth not enabled on device", "bluetooth_not_enabled");
        } else {
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    /**
     * Runs the same adapter checks as startScanCallback. While Bluetooth is off, the scan is not
     * stopped and an error message is sent instead.
     */
    private void stopScanCallback(ScanCallback scanCallback) {
        Log.i(LOG_TAG, "Scanning stopped");

        BluetoothAdapter adapter = getAdapter();

        if (adapter == null) {
            sendErrorMessage("The device doesn't support bluetooth le!", "bluetooth_not_supported");
        } else if (!adapter.isEnabled()) {
            sendErrorMessage("Bluetooth not enabled on device", "bluetooth_not_enabled");
        } else {
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    private JSONObject toJson(BluetoothDevice device) throws JSONException {
        String name = device.getName();
        // A device without a name gets an empty string, so the JSON built here always has both the
        // Name and Address keys.
        if(name == null){
            name = "";
        }

        JSONObject jsonDevice = new JSONObject();
        jsonDevice.put("Name", name);
        jsonDevice.put("Address", device.getAddress());

        return jsonDevice;
    }

    // Accepts a full UUID or a short (up to 8 hex digits) id expanded with the Bluetooth base UUID
    private UUID toUUID(String source){
        // A 36-character string is parsed as it stands, and lengths 9 to 35 return null. For
        // example, "180d" has 4 characters, so the prefix is "0000" and the result is
        // 0000180d-0000-1000-8000-00805f9b34fb. An 8-character id gets no padding.
        if(source.length() == 36){
            return UUID.fromString(source);
        }
        else if(source.length() <= 8){
            String uuidString = "00000000".substring(0, 8 - source.length()) + source + "-0000-1000-8000-00805f9b34fb";
            return UUID.fromString(uuidString);
        }

        return null;
    }

    /**
     * Runs the same lookups as findCharacteristic but checks the connection first. It switches
     * local delivery before writing the descriptor, so local delivery stays switched even if the
     * descriptor write later fails.
     */
    void setCharacteristicNotification(String address, String service, String characteristic, boolean enable) {
        BluetoothGatt gatt = connectedDevices.get(address);

        if (gatt == null) {
            Log.e(LOG_TAG, "Not connected to the device: " + address);
            return;
        }

        UUID serviceId = toUUID(service);

        if(serviceId == null){
            Log.e(LOG_TAG, "Not a Valid Service UUID " + service + " to Subscribe");
            return;
        }

        BluetoothGattService gattService = gatt.getService(serviceId);

        if (gattService == null) {
            Log.e(LOG_TAG, "Service " + service + " of device " + address + " not found to Subscribe");
            return;
        }

        UUID characteristicId = toUUID(characteristic);
        if(characteristicId == null){
            Log.e(LOG_TAG, "Not a Valid Characteristic UUID " + characteristic + " of device " + address + " for service " + service + " not found to Subscribe");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicId);

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "Characteristic not found to Subscribe");
            return;
        }

        if (!gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            Log.e(LOG_TAG, "Failed to set characteristic notification");
            return;
        }

        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

        if (descriptor == null) {
            Log.e(LOG_TAG, "Failed to get notification descriptor");
            return;
        }

        // With enable true, notify wins when both property bits are set; with neither bit, the
        // disable value stays and is written. With enable false, the disable value is written.
        int properties = gattCharacteristic.getProperties();
        byte[] notificationValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        if (enable) {
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                notificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                notificationValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            }
        }

        if (notificationValue.length > 0) {
            // Only the first byte is logged: 1 for notifications, 2 for indications, 0 for
            // disabled.
            Log.i(LOG_TAG, "Notification Description: " + notificationValue[0]);
            descriptor.setValue(notificationValue);
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e(LOG_TAG, "Failed to write characteristic descriptor");
            } else {
                Log.i(LOG_TAG, "Notification setup succeeded");
            }
        } else {
            Log.e(LOG_TAG, "Failed to set notification type");
        }
    }

    /**
     * Handles every gatt opened in connectScanCallback and turns its events into Unity messages.
     */
    private final BluetoothGattCallback connectionCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, are ignored. The status argument is not read, so a
            // failed attempt that ends in STATE_DISCONNECTED takes the normal disconnect path.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    try {
                        deviceConnectedCallback.send(toJson(gatt.getDevice()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Service discovery starts right after the connected message. Characteristics
                    // can be read, written or subscribed to only after onServicesDiscovered has
                    // run.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    String address = gatt.getDevice().getAddress();
                    // Removing the entry lets connect accept this address again later.
                    connectedDevices.remove(address);
                    try {
                        deviceDisconnectedCallback.send(toJson(gatt.getDevice()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // close releases the gatt. A later connect creates a new one through
                    // connectGatt.
                    gatt.close();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "Services Discovered");
                // Sends one message per characteristic of every service; for example, two services
                // with three characteristics each give six messages. The UUIDs are in the full
                // 36-character form, which toUUID accepts back unchanged.
                List<BluetoothGattService> services = gatt.getServices();
                if (services != null) {
                    for (BluetoothGattService service : services) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            try {
                                JSONObject message = new JSONObject();
                                message.put("Device", toJson(gatt.getDevice()));
                                message.put("ServiceUuid", service.getUuid().toString());
                                message.put("CharacteristicUuid", characteristic.getUuid().toString());
                                characteristicDiscoveredCallback.send(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "Error service discovered: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads and null values send nothing to Unity.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] data = characteristic.getValue();
                if (data != null) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("Device", toJson(gatt.getDevice()));
                        message.put("CharacteristicUuid", characteristic.getUuid().toString());
                        // Base64.DEFAULT wraps long output and ends it with a newline, so Unity's
                        // decoder must accept line breaks.
                        message.put("DataString", Base64.encodeToString(data, Base64.DEFAULT));
                        characteristicReadCallback.send(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (data != null) {
                try {
                    JSONObject message = new JSONObject();
                    message.put("Device", toJson(gatt.getDevice()));
                    message.put("CharacteristicUuid", characteristic.getUuid().toString());
                    message.put("DataString", Base64.encodeToString(data, Base64.DEFAULT));
                    characteristicChangedCallback.send(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failures are logged; successful writes are not reported to Unity.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG, "failed to write characteristic: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The message names the characteristic whose descriptor was written. It is the same
            // for subscribe and unsubscribe and does not carry the written value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor != null && descriptor.getCharacteristic() != null && descriptor.getCharacteristic().getUuid() != null) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("Device", toJson(gatt.getDevice()));
                        message.put("CharacteristicUuid", descriptor.getCharacteristic().getUuid().toString());
                        descriptorWriteCallback.send(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(LOG_TAG, "Write Failed: characteristic or uuid blank");
                }
            } else {
                Log.e(LOG_TAG, "Descriptor Write Failed: " + status);
            }
        }
    };

    /**
     * Builds a message such as {"error":"Bluetooth not enabled on
     * device","code":"bluetooth_not_enabled"}. The scan helpers are the only callers shown here.
     */
    void sendErrorMessage(String message, String code) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", message);
            jsonObject.put("code", code);
            errorCallback.send(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
