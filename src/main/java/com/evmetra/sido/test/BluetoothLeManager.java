/*
 * Manages a bound CBluetoothService and a BLE scan for devices whose name contains "Stockholm".
 * Initialize starts the bind, but btService is only set later in onServiceConnected, so the
 * connect, scan and send methods return quietly until then. A scan clears the name and address
 * lists, then the callback fills them and deviceListItems, broadcasts each match, and stops the
 * scan once a match arrives more than 2000 ms after the start. connect then targets the first
 * address listed.
 */
package com.evmetra.sido.test;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evmetra.sido.bluetooth.CBluetoothService;

import java.util.ArrayList;

/**
 * Wraps LE scanning and a bound CBluetoothService. Matching devices are reported through local
 * broadcasts.
 */
public class BluetoothLeManager {
    /**
     * Request code for the enable-Bluetooth prompt; its result goes to the activity's
     * onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    public final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Action of the local broadcast sent for each matching result, carrying EXTRA_FOUND_DEVICE
     * (the BluetoothDevice) and EXTRA_FOUND_DEVICE_RSSI (an int).
     */
    public final static String ACTION_DEVICE_FOUND = "device found";
    public final static String EXTRA_FOUND_DEVICE = "connected device";
    public final static String EXTRA_FOUND_DEVICE_RSSI = "connected device rssi";
    public final static String EXTRA_FOUND_SCANRECORD = "scanRecord";
    public final static String ACTION_SCAN_FINISH = "scan finish";

    /**
     * Unique by name and address together. It is never cleared here, so entries build up across
     * scans.
     */
    private ArrayList<DeviceListItem> deviceListItems = new ArrayList<DeviceListItem>();

    /**
     * Parallel lists: index i of the names matches index i of the addresses. They are unique by
     * name, so a second device sharing a name keeps only the first address. Both are cleared at
     * each scan start.
     */
    public ArrayList<CharSequence> device_list_name = new ArrayList<CharSequence>();
    public ArrayList<CharSequence> device_list_address = new ArrayList<CharSequence>();


    /**
     * Null until the bind completes and again after the service disconnects.
     */
    CBluetoothService btService;
    BluetoothLeScanner btScanner;


    BluetoothManager btManager;
    BluetoothAdapter btAdapter;

    // Variable
    private Context m_context = null;
    private Activity m_activity = null;

    /**
     * Wall-clock milliseconds at scan start, compared against each matching result's arrival time.
     */
    long start_bt_scan_time;
    long end_bt_scan_time;

    public BluetoothLeManager(Activity activity, Context context) {
        m_activity = activity;
        m_context = context;
    }

    /**
     * Returns false only for a null context. It returns true even without an adapter, and it needs
     * a non-null activity for getApplication and the enable prompt.
     */
    public boolean Initialize() {
        if ( m_context == null ) return false;

        btManager = (BluetoothManager) m_context.getSystemService( Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // Without an adapter there is no scanner. With Bluetooth off it is null too, and
        // startScanning takes it once Bluetooth is on.
        btScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        // Binding completes asynchronously, so btService is still null when Initialize returns.
        service_init(m_activity.getApplication(), m_context);

        // Bluetooth가 비활성 상태인 경우
        if (btAdapter != null && !btAdapter.isEnabled()) {
            // Request User Permission on Bluetooth service
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            m_activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }


        return true;
    }

    // Code to Manage Service life cycle.
    private void service_init(Application application, Context context) {
        // Skips binding once a service is held; a bind still in progress leaves btService null,
        // and another bind is made.
        if (btService == null) {
            Intent intent = new Intent(application, CBluetoothService.class);
            context.bindService(intent, btServiceConnection, Context.BIND_AUTO_CREATE);
        }

        return;
    }


    // Code to manage Service lifecycle.
    private ServiceConnection btServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only for the LocalBinder of an in-process CBluetoothService.
            btService = ((CBluetoothService.LocalBinder) service).getService();
            // Runs once per connection, before any connect or write can reach the service.
            btService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            btService = null;
        }
    };

    /**
     * Connects to the first device the scan listed.
     */
    public void connect() {
        if (btService == null || device_list_address.isEmpty()) return;
        // Avoids reconnecting when a link is already up.
        if (btService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            btService.connectWrapper(device_list_address.get(0).toString());
        }
    }

    public void connect_address(int index) {
        if (btService == null) return;
        // The index must exist in device_list_address, or get throws IndexOutOfBoundsException.
        btService.connectWrapper(device_list_address.get(index).toString());
    }

    public void disconnect() {
        if(btService == null) return;
        btService.disconnect();
    }

    public boolean is_connected() {
        if (btService != null && btService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    public void startScanning() {
        if (btService == null || btAdapter == null) return;
        // Fetched here as well for when Bluetooth was turned on after Initialize.
        if (btScanner == null) btScanner = btAdapter.getBluetoothLeScanner();
        if (btScanner == null) return;

        // Taken before the task runs, so the 2000 ms limit counts from this call.
        start_bt_scan_time = System.currentTimeMillis();
        // Clearing and starting happen on an AsyncTask thread after this method returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                device_list_name.clear();
                device_list_address.clear();
               btScanner.startScan(leScanCallback);
            }
        });
    }

    public void stopScanning() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Must pass the same callback object that started the scan. btScanner is only set
                // once startScanning or Initialize found one.
                btScanner.stopScan(leScanCallback);
            }
        });
    }

    public void test_ble() {
        if (btService == null) return;

        // Writes the default-charset bytes of "C#T" without checking the connection state, unlike
        // send_command.
        byte[] data = "C#T".getBytes();
        btService.writeRXCharacteristic(data);
    }

    public ArrayList get_bt_device_list() {
        return deviceListItems;
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Devices with no advertised name are dropped. The match is a case-sensitive substring
            // test.
            if((result.getDevice().getName() != null)&&result.getDevice().getName().contains("Stockholm")) {
                super.onScanResult(callbackType, result);
                if (!device_list_name.contains(result.getDevice().getName())) {
                    device_list_name.add(result.getDevice().getName());
                    device_list_address.add(result.getDevice().getAddress());
                }

                DeviceListItem item = new DeviceListItem(result.getDevice().getName(), result.getDevice().getAddress());
                if( !deviceListItems.contains(item) ) {
                    deviceListItems.add(item);
                }

                //ongoing if time exceed, finish scan
                end_bt_scan_time = System.currentTimeMillis();
                // Checked only when a match arrives. A scan started at 0 ms with a match at 2500
                // ms is stopped, yet that match is still recorded and broadcast. With no later
                // matches the scan keeps running.
                if( (end_bt_scan_time-start_bt_scan_time) > 2000){
                    stopScanning();
                }

                Intent intent = new Intent();
                intent.setAction(ACTION_DEVICE_FOUND);
                intent.putExtra(EXTRA_FOUND_DEVICE, result.getDevice());
                intent.putExtra(EXTRA_FOUND_DEVICE_RSSI, result.getRssi());
                // Sent for every matching result, including devices already listed.
                LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
            }
        }
    };

    public void send_command(String command) {

        if (btService == null) return;

        if (btService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

            // Default-charset encoding. When the link is down the command is dropped, not queued.
            byte[] data = command.getBytes();
            btService.writeRXCharacteristic(data);
        }
    }

    public void send_command(byte[] command) {

        if (btService == null) return;

        if (btService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

            btService.writeRXCharacteristic(command);
        }
    }
}
