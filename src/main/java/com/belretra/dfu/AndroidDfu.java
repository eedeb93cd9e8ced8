/*
 * Bridges a Unity game to the DFU library's firmware update service. startDfu builds an initiator
 * from a device address and a zip file path, registers a progress listener and starts the service.
 * stopDfu aborts the run through the controller that start returned. Every listener event is
 * forwarded to Unity as a message whose method name identifies the event. The shared instance
 * holds that controller, so stopDfu only acts after a successful startDfu on the same instance.
 */
package com.belretra.dfu;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;

public class AndroidDfu extends DfuBaseService {

    /**
     * Created lazily by getInstance, so startDfu and stopDfu act on the same object and the same
     * controller.
     */
    private static AndroidDfu instance;
    /**
     * Set by a successful startDfu and cleared by stopDfu; null means there is nothing to abort.
     */
    private DfuServiceController serviceController;
    /**
     * Most callbacks pass only the device address to Unity; progress and error events send other
     * payloads.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) { unitySendMessage("OnDeviceConnecting", deviceAddress); }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) { unitySendMessage("OnProcessStarting", deviceAddress); }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) { unitySendMessage("OnEnablingDfuMode", deviceAddress); }

        @Override
        public void onFirmwareValidating(final String deviceAddress) { unitySendMessage("OnFirmwareValidating", deviceAddress); }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) { unitySendMessage("OnDeviceDisconnecting", deviceAddress);}

        @Override
        public void onDfuCompleted(final String deviceAddress) { unitySendMessage("OnDfuCompleted", deviceAddress);}

        @Override
        public void onDfuAborted(final String deviceAddress) { unitySendMessage("OnDfuAborted", deviceAddress);}

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Only address, percent and current speed are sent, so address "AA:BB" at 42 percent
            // and speed 1.5 becomes the JSON text ["AA:BB","42","1.5"]; average speed and part
            // counts are dropped.
            String[] progress = { deviceAddress, String.valueOf(percent), String.valueOf(speed)};
            unitySendMessage("OnProgressChanged", new JSONArray(Arrays.asList(progress)).toString());
        }

        // Unity receives only the message text; the address, error code and error type are not
        // passed on.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) { unitySendMessage("OnError", message); }
    };

    public static AndroidDfu getInstance() {
        if (instance == null) instance = new AndroidDfu();

        return instance;
    }

    /**
     * Returns true once the start has been requested; any exception, such as a null address or
     * file path, is reported to Unity as OnError and yields false.
     */
    public boolean startDfu(String address, String name, String filepath, boolean keepBond, boolean forceDfu) {
        try {
            final Uri uri = Uri.fromFile(new File(filepath));
            // Upper-casing matches Android's Bluetooth address format, so "aa:bb:cc:dd:ee:ff"
            // becomes "AA:BB:CC:DD:EE:FF".
            DfuServiceInitiator starter = new DfuServiceInitiator(address.toUpperCase())
                    .setDeviceName(name)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setForeground(false)
                    .setDisableNotification(true)
                    .setKeepBond(keepBond)
                    .setForceDfu(forceDfu)
                    .setZip(uri);

            // Unregistering first keeps repeated starts from registering the listener twice, which
            // would duplicate every Unity message.
            DfuServiceListenerHelper.unregisterProgressListener(getUnityApplicationContext(), progressListener);
            DfuServiceListenerHelper.registerProgressListener(getUnityApplicationContext(), progressListener);
            serviceController = starter.start(getUnityApplicationContext(), AndroidDfu.class);
            return true;
        }
        catch (Exception e) {
            unitySendMessage("OnError", e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing if no run was started or it was already stopped; clearing the field makes
     * repeated calls harmless.
     */
    public void stopDfu() {
        if (serviceController != null) {
            serviceController.abort();
            serviceController = null;
        }
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() { return null; }

    @Override
    protected boolean isDebug() { return false; }

    /**
     * Requires UnityPlayer.currentActivity to be set; listener registration and the service start
     * both use the application context taken from it.
     */
    private Context getUnityApplicationContext() { return UnityPlayer.currentActivity.getApplicationContext(); }

    /**
     * Each call goes to the Unity object named "DfuService" and invokes its method named
     * methodName with the string argument.
     */
    static void unitySendMessage(String methodName, String message) { UnityPlayer.UnitySendMessage("DfuService", methodName, message); }

}
