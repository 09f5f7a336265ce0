/*
 * Keeps a list of Bluetooth devices whose names start with "SR" and reports it to a listener as a
 * JSON array of names. The constructor registers one receiver for found-device and
 * discovery-finished broadcasts and starts a thread that posts a refresh message every 3 seconds.
 * On each refresh the handler adds bonded SR devices, restarts discovery and passes the list to
 * the listener, while the receiver adds discovered unbonded SR devices to the same list.
 * unregisterReceiver sets the stop flag that ends both the loop and the handler's work, cancels
 * discovery and unregisters the receiver.
 */
package com.renletro.cordova.rwcard;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DeviceListHelper {


    private final static int BLUETOOTHFRESH = 1;
    private List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    /**
     * volatile because the polling thread reads it while unregisterReceiver sets it from another
     * thread.
     */
    private volatile boolean mStopped;
    public OnBluetoothListener onBluetoothListener = null;

    /**
     * Receivers are registered here and stay registered until unregisterReceiver is called; the
     * polling thread is started here too, and unregisterReceiver stops it.
     */
    public DeviceListHelper(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        new Thread(new BluethoothThread()).start();
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * DeviceListHelper; discovery, list reads and the listener call all happen there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {

            // Checked again here because a message posted just before stopping can arrive after
            // mStopped is set.
            if (message.what == BLUETOOTHFRESH && !mStopped) {
                doDiscovery();
                String arr = getStringBluetoothDevices();
                if (onBluetoothListener != null)
                    onBluetoothListener.BluetoothListening(arr);
            }
        }
    };

    class BluethoothThread implements Runnable {

        @Override
        public void run() {
            // Sleeps before each post, so the first refresh comes about 3 seconds after
            // construction; after a stop at most one more message is posted, and the handler drops
            // it.
            while (!mStopped) {
                try {
                    Thread.sleep(3000);
                    Message msg = new Message();
                    msg.what = DeviceListHelper.BLUETOOTHFRESH;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setOnBluetoothListener(OnBluetoothListener obl) {
        onBluetoothListener = obl;
    }

    /**
     * Returns the live list itself, which the receiver and doDiscovery keep adding to.
     */
    public List<BluetoothDevice> getBluetoothDevices() {
        return mBluetoothDeviceList;
    }

    public BluetoothDevice getBluetoothDevicesByName(String name) {
        BluetoothDevice bluetoothDevice = null;
        for (BluetoothDevice mBluetoothDevice : mBluetoothDeviceList) {
            // Gives the first device whose name equals name, or null when none match.
            if (mBluetoothDevice.getName().equals(name)) {
                bluetoothDevice = mBluetoothDevice;
                break;
            }
        }
        return bluetoothDevice;
    }

    public String getStringBluetoothDevices() {
        // With the adapter off the list is emptied, so the listener receives "[]" until devices
        // are found again.
        if (!mBtAdapter.isEnabled()) {
            mBluetoothDeviceList.clear();
        }
        JSONArray callbackArgs = new JSONArray();
        for (BluetoothDevice bluetoothDevice : mBluetoothDeviceList) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", bluetoothDevice.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Two devices named SR1 and SR2 give [{"name":"SR1"},{"name":"SR2"}].
            callbackArgs.put(item);
        }
        return callbackArgs.toString();
    }

    /**
     * The constructor registered mReceiver under two filters; one unregisterReceiver call removes
     * both registrations.
     */
    public void unregisterReceiver() {
        mStopped = true;
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        mContext.unregisterReceiver(mReceiver);

    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only unbonded devices are taken here; bonded ones are added by doDiscovery
                    // instead.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (device != null || !device.getName().equals("")) {
                            if (device.getName().startsWith("SR")) {

                                // indexOf keeps duplicates out, since found events can repeat for
                                // the same device across scans.
                                if (mBluetoothDeviceList.indexOf(device) == -1) {
                                    mBluetoothDeviceList.add(device);
                                }
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                        .equals(action)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A scan still running is cancelled first, so every refresh starts a fresh discovery.
     */
    private void doDiscovery() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                // Bonded devices are added only when their name is non-null and starts with "SR".
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith("SR")) {
                    if (mBluetoothDeviceList.indexOf(bluetoothDevice) == -1) {
                        mBluetoothDeviceList.add(bluetoothDevice);
                    }
                }
            }

        }
        mBtAdapter.startDiscovery();
    }

    //设备监听接口
    public interface OnBluetoothListener {
        public void BluetoothListening(String arr);
    }
}
