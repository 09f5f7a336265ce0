/*
 * Maps Cordova actions onto one RwCard created when the plugin starts. Most actions call RwCard on
 * the thread that calls execute and pass the return value straight to success. The two reader
 * connection actions instead hand over the callback and leave the answer to RwCard. The device
 * list is set up on the UI thread and keeps its callback open, so one call can receive many
 * results. Unknown actions return false.
 */
package com.renletro.cordova.rwcard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

/**
 * Cordova plugin of the Bluetooth card reader: each action is the RwCard method of that name, and
 * "deviceList" keeps its callback open for the nearby readers that DeviceListHelper finds.
 */
public class RwCardPlugin extends CordovaPlugin {
    private RwCard rwCard;
    private DeviceListHelper deviceListHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        rwCard = new RwCard(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("setAddress".equals(action)) {
            rwCard.setAddress(args.getString(0));
            callbackContext.success();
        } else if ("readIDCardSync".equals(action)) {
            callbackContext.success(rwCard.readIDCardSync());
        } else if ("queryImsi".equals(action)) {
            callbackContext.success(rwCard.queryImsi());
        } else if ("queryUsimNo".equals(action)) {
            callbackContext.success(rwCard.queryUsimNo());
        } else if ("readCardInfo".equals(action)) {
            callbackContext.success(rwCard.readCardInfo());
        } else if ("insertCard".equals(action)) {
            callbackContext.success(rwCard.insertCard(args.getString(0), args.getString(1), args.getString(2), args.getString(3)));
        } else if ("listCard".equals(action)) {
            // listCard's array is wrapped as a JSON array so the page gets a list.
            callbackContext.success(new JSONArray(Arrays.asList(rwCard.listCard())));
        } else if ("connectCard".equals(action)) {
            callbackContext.success(rwCard.connectCard(args.getString(0)));
        } else if ("transmitAPDU".equals(action)) {
            callbackContext.success(rwCard.transmitAPDU(args.getString(0), args.getString(1)));
        } else if ("disconnectCard".equals(action)) {
            callbackContext.success(rwCard.disconnectCard(args.getString(0)));
        } else if ("ConnetReader".equals(action)) {
            // No result is sent here: the callback is passed on and the answer is left to RwCard.
            rwCard.ConnetReader(callbackContext, cordova.getActivity());
        } else if ("DisConnetReader".equals(action)) {
            rwCard.DisConnetReader(callbackContext);
        } else if ("deviceList".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Created lazily on first use and then reused; onDestroy relies on this field
                    // to unregister it.
                    if (deviceListHelper == null) {
                        deviceListHelper = new DeviceListHelper(cordova.getActivity());
                    }
                    // Each call installs a listener tied to this call's callback.
                    deviceListHelper.setOnBluetoothListener(new DeviceListHelper.OnBluetoothListener() {
                        public void BluetoothListening(String arr) {
                            PluginResult result = new PluginResult(PluginResult.Status.OK, arr);
                            // Keeps the callback alive so each later device report reaches the
                            // same page callback.
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        }
                    });
                }
            });
        } else {
            // False tells Cordova the action is unknown.
            return false;
        }
        // True means accepted, even when the answer is still to come.
        return true;
    }

    @Override
    public void onDestroy() {
        // Null when deviceList was never called, so there is no receiver to drop.
        if (deviceListHelper != null) {
            deviceListHelper.unregisterReceiver();
        }
        super.onDestroy();
    }
}
