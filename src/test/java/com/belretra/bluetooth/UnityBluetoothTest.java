package com.belretra.bluetooth;

import static com.belretra.BleDeviceStandIn.unityMessages;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.belretra.BleDeviceStandIn;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothTest {
    private UnityBluetooth bluetooth;

    @Before
    public void setUp() throws Exception {
        Field instance = UnityBluetooth.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bluetooth = UnityBluetooth.getInstance();
        bluetooth.setErrorCallback("Ble", "OnError");
    }

    @Test
    public void scanWithBluetoothOffSendsError() {
        BleDeviceStandIn.setBluetoothEnabled(false);
        bluetooth.startScan();
        assertEquals(Arrays.asList("Ble.OnError: {\"error\":\"Bluetooth not enabled on device\",\"code\":\"bluetooth_not_enabled\"}"), unityMessages());
    }
}
