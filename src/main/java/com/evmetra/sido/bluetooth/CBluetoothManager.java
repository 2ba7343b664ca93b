/*
 * Wraps a bound Bluetooth LE service behind one app-wide instance. The constructor binds the
 * service and registers a local receiver; scan, connect and send calls are then forwarded to the
 * service once the binding callback has stored it. Scan results pass through addDevice, which
 * skips repeated addresses and broadcasts "device found" for names that match the search name.
 * Connection events come back as local broadcasts handled by UARTStatusChangeReceiver: it updates
 * mState, promotes the pending device to the current one, enables notifications after service
 * discovery and hands incoming text to MessageReceiver. mService stays null until binding
 * completes, so most calls return early, and string sends rebind and retry.
 */
package com.evmetra.sido.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evmetra.sido.util.CLOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CBluetoothManager {

    public static final int REQUEST_SELECT_DEVICE = 1;
    /**
     * Request code that checkBT passes to startActivityForResult, so the activity gets it back
     * with the user's answer to the enable prompt.
     */
    public static final int REQUEST_ENABLE_BT = 1009;

    public static final int UART_PROFILE_READY = 10;
    /**
     * mState takes only CONNECTED or DISCONNECTED in this class and starts as DISCONNECTED.
     */
    public static final int UART_PROFILE_CONNECTED = 20;
    public static final int UART_PROFILE_DISCONNECTED = 21;

    public static final java.lang.String ACTION_BLUETOOTH_STATE_ON = "com.dknp.sido.ACTION_BLUETOOTH_STATE_ON";
    /**
     * mBroadcastReceiver sends this locally when the system adapter reports STATE_OFF.
     */
    public static final java.lang.String ACTION_BLUETOOTH_STATE_OFF = "com.dknp.sido.ACTION_BLUETOOTH_STATE_OFF";
    public static final java.lang.String ACTION_BLUETOOTH_SERVICE_MESSAGE = "com.dknp.sido.ACTION_BLUETOOTH_SERVICE_MESSAGE";

    public static final int BT_MSG_TYPE_NONE = 0;
    public static final int BT_MSG_TYPE_BLE_CONNECTING = 1;
    public static final int BT_MSG_TYPE_BLE_CONNECTED = 2;
    public static final int BT_MSG_TYPE_BLE_DISCONNECTED = 3;
    public static final int BT_MSG_TYPE_BLE_FAIL = 4;
    public static final int BT_MSG_TYPE_BLE_SUCCESS = 5;
    public static final int BT_MSG_TYPE_BLE_NOTIFY = 6;
    public static final int BT_MSG_TYPE_BLE_WRITE = 7;

    /**
     * Created lazily by getInstance, so the context of the first call is the one kept for the life
     * of the instance.
     */
    private static CBluetoothManager mCBluetoothManager = null;

    private Context mContext;
    private CBluetoothService mService = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Runs the 2000 ms retry of the string sendMessage while the service is unbound.
     */
    Timer mTimer = new Timer();
    Timer initMessageTimer = new Timer();

    /**
     * scanLeDevice replaces this with a new list on every call, so a list returned earlier by
     * getScanedDeviceList stops receiving new devices.
     */
    ArrayList<BluetoothDevice> scanedDeviceList = new ArrayList<BluetoothDevice>();

    private String mConnectedDeviceName = null;
    private int mState = UART_PROFILE_DISCONNECTED;
    private boolean isScanning = false;
    private long measureFinishTime = 0;

    private static final int STATE_OFF = 10;

    private static final String DEFAULT_FIND_DEVICE_NAME = "BONKETTLE";
    private static final String DEFAULT_FIND_DEVICE_NAME_2 = "Stockholm";
    /**
     * addDevice matches this as a substring of the device name; startScan() with no argument
     * resets it to the default.
     */
    private String findDeviceName = DEFAULT_FIND_DEVICE_NAME;
    /**
     * A device with this name (case ignored) gets no TX notification enable after service
     * discovery.
     */
    public static final String FIRMWARE_BLUETOOTH_NAME = "DFU_BONK";

    /**
     * Reset to false on every GATT_CONNECTED broadcast; only callers set it to true, through the
     * setter.
     */
    private boolean isConnectAndFirstSend = false;

    BluetoothDevice mCurrentConnectedDevice; // 현재 연결된 기기
    /**
     * Set when connectWrapper succeeds, and copied into mCurrentConnectedDevice only when the
     * GATT_CONNECTED broadcast arrives.
     */
    BluetoothDevice mTempCurrentConnectedDevice;

    /**
     * Handed to the service when a scan starts; every scan result is passed to addDevice.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device, rssi, scanRecord);
        }
    };

    public CBluetoothManager(Context context) {
        super();
        mContext = context;

        // Created before service_init registers the receiver, so data broadcasts arriving from
        // then on can be parsed.
        messageReceiver = new MessageReceiver(mContext, this);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Binding is asynchronous: mService is still null when the constructor returns and is set
        // later in onServiceConnected.
        service_init(context);
    }

    public static CBluetoothManager getInstance(Context context) {
        if (mCBluetoothManager == null) {
            mCBluetoothManager = new CBluetoothManager(context);
        }
        return mCBluetoothManager;
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; close() unbinds only while
     * it is true.
     */
    boolean isBounded = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((CBluetoothService.LocalBinder) rawBinder).getService();
            isBounded = true;
            // A failed initialize is only logged; mService stays set and later calls still reach
            // it.
            if (mService.initialize() == false) {
                CLOG.debug("++ Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            CLOG.debug(">> onServiceDisconnected classname=" + classname);
            isBounded = false;
            // With mService null, the string sendMessage rebinds through service_init.
            mService = null;
        }
    };

    /**
     * Binding happens only while mService is null. The local receiver is registered once; a repeat
     * call replaces the earlier registration.
     */
    private void service_init(Context context) {
        CLOG.info(">> service_init()");
        if (mService == null) {
            Intent bindIntent = new Intent(context, CBluetoothService.class);
            context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Each action is tested by its own if, and only the firmware-device case in service discovery
     * returns early.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED")) {
                CLOG.debug("[mBroadcastReceiver][onReceive] ACTION_GATT_CONNECTED");
                mState = UART_PROFILE_CONNECTED;
                // The device recorded by a successful connect becomes the current device here.
                mCurrentConnectedDevice = mTempCurrentConnectedDevice;
                isConnectAndFirstSend = false;
            }

            if (action.equals("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED")) {
                CLOG.debug("[mBroadcastReceiver][onReceive] ACTION_GATT_DISCONNECTED");

                mState = UART_PROFILE_DISCONNECTED;
                mService.close();
            }

            // Only logged; it changes no state.
            if (action.equals("scan finish")) {
                CLOG.debug("[mBroadcastReceiver][onReceive] ACTION_SCAN_FINISH");
            }

            if (action.equals("com.dknp.sido.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                CLOG.debug("CBluetoothManager][UARTStatusChangeReceiver] ACTION_GATT_SERVICES_DISCOVERED");
                if (intent != null) {
                    try {
                        // If the extra is missing, has no name or reading it throws, control falls
                        // through and notifications are enabled.
                        BluetoothDevice device = intent.getParcelableExtra("connected device 2");
                        // Firmware update target: leave notifications off
                        if (device != null && device.getName() != null && device.getName().equalsIgnoreCase(FIRMWARE_BLUETOOTH_NAME)) {
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached for every discovered device except one with the firmware-update name.
                mService.enableTXNotification();
            }

            if (action.equals("com.dknp.sido.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                CLOG.debug(">> UARTStatusChangeReceiver() CBluetoothService.DEVICE_DOES_NOT_SUPPORT_UART)");

                // The synthetic GATT_DISCONNECTED broadcast comes back through this receiver, which
                // then sets mState and closes the service.
                if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    mService.disconnect();
                    mService.setStateDisConnection();

                    Intent intentState = new Intent("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED");
                    LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intentState);
                }
            }

            if (action.equals("com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE")) {
                String text = null;
                // The whole payload is decoded as UTF-8 and parsed as a single message.
                final byte[] data = intent.getByteArrayExtra("com.dknp.sido.nrfUART.EXTRA_DATA");
                try {
                    text = new String(data, "UTF-8");
                    CLOG.debug(">> UARTStatusChangeReceiver() ACTION_DATA_AVAILABLE  text=" + text);
                    if (messageReceiver != null) {
                        messageReceiver.parseMessage(text);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Must list every action that UARTStatusChangeReceiver tests; an action handled there but left
     * out here is never delivered.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.dknp.sido.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("scan finish");
        return intentFilter;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBtAdapter;
    }

    /**
     * Acts only while mService is set; close() does not clear mService or isBounded.
     */
    public void service_final() {
        CLOG.debug("service_final()");
        if (mService != null) {
            close();
        }
    }

    /**
     * An exception from unbinding is logged, not rethrown, and it skips the receiver unregister
     * that follows.
     */
    private void close() {
        CLOG.debug("close()");
        try {
            if (mServiceConnection != null && isBounded) {
                mContext.unbindService(mServiceConnection);
            }
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(UARTStatusChangeReceiver);

        } catch (Exception ignore) {
            CLOG.error(ignore);
        }
    }

    /**
     * Reads the default adapter each time instead of mBtAdapter. It returns false when there is no
     * adapter or it is off, and if an activity is given and onOff is true it also opens the system
     * enable prompt. The return value is still false, because the user's answer arrives later with
     * REQUEST_ENABLE_BT.
     */
    public boolean checkBT(Activity activity, boolean onOff) {
        CLOG.debug("[CBluetoothManager][checkBT()]");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (activity != null) {
                if (onOff) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same check as checkBT but on the adapter cached in the constructor, with no prompt.
     */
    public boolean isEnabledBluetoothAdapter() {
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    public int getBluetoothState() {
        return mState;
    }

    /**
     * Always returns false; the result arrives through callback with code 0 on a Timer thread. A
     * null device does nothing and never calls back. If the service reports STATE_CONNECTED,
     * the current link is dropped first and the new connection starts 200 ms later; otherwise it
     * starts at once on a new timer thread.
     */
    public boolean connect(final BluetoothDevice device, final Callback callback) {
        CLOG.debug(">> connect()  sensor=" + device);
        if (device != null) {
            if (mService == null) {
                return false;
            }

            if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                CLOG.debug("connect() mService.getConnectionState() == CONNECTED");

                disconnect();
                // The 200 ms delay separates the disconnect request from the new connect attempt
                // on the same service.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Boolean isFinishConnectWrapper = mService.connectWrapper(device.getAddress());
                        if (isFinishConnectWrapper) {
                            mTempCurrentConnectedDevice = device;
                        }

                        if (callback != null) {
                            callback.onCallback(0, isFinishConnectWrapper);
                        }
                    }
                }, 200);


            } else {
                CLOG.debug("connect() mService.getConnectionState() != CONNECTED");
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Boolean isFinishConnectWrapper = mService.connectWrapper(device.getAddress());
                        if (isFinishConnectWrapper) {
                            mTempCurrentConnectedDevice = device;
                        }

                        if (callback != null) {
                            callback.onCallback(0, isFinishConnectWrapper);
                        }
                    }
                }, 0);
            }
        }
        return false;
    }

    /**
     * Clears the current device at once; mState stays as it is until a GATT_DISCONNECTED broadcast
     * arrives.
     */
    public void disconnect() {
        if (mService == null) {
            return;
        }
        mService.disconnect();
        mCurrentConnectedDevice = null;
    }

    /**
     * Reflects mState, which follows broadcasts and send failures; it does not query the service.
     */
    public boolean isConntected() {
        return mState == UART_PROFILE_CONNECTED;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return mBtAdapter.getBondedDevices();
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Only callers set this flag; scanLeDevice, stopScan and cancelScan leave it untouched.
     */
    public void setScanning(boolean scanning) {
        isScanning = scanning;
    }

    /**
     * Does nothing while unbound. When bound, it clears the result list even if enable is false.
     */
    public void scanLeDevice(final boolean enable) {
        if (mService != null) {
            scanedDeviceList = new ArrayList<>();
            mService.scanLeDevice(enable, mLeScanCallback);
        }
    }

    public void startScan() {
        findDeviceName = DEFAULT_FIND_DEVICE_NAME;
        boolean enable = true;
        scanLeDevice(enable);
    }

    public void startScan(String deviceName) {
        findDeviceName = deviceName;
        boolean enable = true;
        scanLeDevice(enable);
    }

    public void stopScan() {
        if (mService != null) {
            mService.stopScan();
        }
    }

    public void cancelScan() {
        if (mService != null) {
            mService.cancelScan();
        }
    }

    /**
     * Checks addresses one by one, so the cost grows with the list. The first sighting of an
     * address is stored whatever its name, and later sightings are ignored. A broadcast follows
     * only on that first sighting and only if the name contains findDeviceName or the second
     * default name. Example: with the filter "BONKETTLE", a device named "BONKETTLE-01" is
     * broadcast once; a later result with the same address sends nothing.
     */
    private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        boolean deviceFound = false;

        Iterator itr = scanedDeviceList.iterator();
        while (itr.hasNext()) {
            BluetoothDevice listDev = (BluetoothDevice) itr.next();
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == false) {
            if (device.getName() != null) {
                CLOG.debug(" addDevice()       getName :" + device.getName());
            }

            scanedDeviceList.add(device);
            if (device.getName() != null && (device.getName().contains(findDeviceName) || device.getName().contains(DEFAULT_FIND_DEVICE_NAME_2))) {
                Intent newIntent = new Intent();
                newIntent.setAction("device found");
                newIntent.putExtra("connected device", device);
                newIntent.putExtra("connected device rssi", rssi);
                newIntent.putExtra("scanRecord", scanRecord);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
            }
        }

    }

    /**
     * Returns the live list, not a copy, and the scan callback keeps adding to it.
     */
    public ArrayList<BluetoothDevice> getScanedDeviceList() {
        return scanedDeviceList;
    }

    /**
     * Returns 0 while unbound, which equals BluetoothProfile.STATE_DISCONNECTED.
     */
    public int getServiceConnectionState() {
        if (mService == null) {
            return 0;
        }
        return mService.getConnectionState();
    }

    public boolean isBluetoothGatt() {
        if (mService == null) {
            return false;
        }
        return mService.isBluetoothGatt();
    }

    private BluetoothDevice getCurrentConnecteDevice() {
        return mCurrentConnectedDevice;
    }


    public boolean isEnabledTXNotification() {
        return mService.isEnabledTXNotification();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null unless the service reports STATE_CONNECTED, even if a device is still recorded.
     */
    public BluetoothDevice getCurrentConnectedDevice() {
        if (mService == null) {
            return null;
        }
        if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            return getCurrentConnecteDevice();
        } else {
            return null;
        }
    }

    /**
     * On a write failure the state is set to disconnected here and the service, if bound, closed.
     * No disconnect intent is sent.
     */
    public void sendMessage(byte[] message) {
        try {
            mService.writeRXCharacteristic(message);
        } catch (Exception e) {
            CLOG.error(e);
            mState = UART_PROFILE_DISCONNECTED;
            if (mService != null) mService.close();
            CLOG.error("++sendBroadcast() CBluetoothService.ACTION_GATT_DISCONNECTED");
        }
    }

    /**
     * Set in the constructor; UARTStatusChangeReceiver still checks it for null before parsing.
     */
    MessageReceiver messageReceiver;

    /**
     * While unbound, this rebinds and schedules itself again after 2000 ms, and it repeats every
     * 2000 ms until mService is set. Each repeat calls service_init again, which binds again and
     * re-registers the local receiver. When bound, the text is sent as UTF-8 bytes.
     */
    public void sendMessage(final String aMessage) {

        CLOG.warning(">> sendMessage() message=" + aMessage);

        try {
            if (mService == null) {
                CLOG.error("++ =" + mService + " / resetting service_init()");
                service_init(mContext);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendMessage(aMessage);
                    }
                }, 2000);
            } else {
                byte[] data = aMessage.getBytes("UTF-8");
                // A null result from the write counts as failure: mState becomes disconnected and
                // the service is closed, with no broadcast sent.
                if (mService.writeRXCharacteristic(data) == null) {
                    mState = UART_PROFILE_DISCONNECTED;
                    mService.close();
                }
            }
        } catch (Exception e) {
            CLOG.error(e);
            mState = UART_PROFILE_DISCONNECTED;
            mService.close();
            CLOG.error("++sendBroadcast() CBluetoothService.ACTION_GATT_DISCONNECTED");
        }
    }

    public boolean isConnectAndFirstSend() {
        return isConnectAndFirstSend;
    }

    public void setConnectAndFirstSend(boolean connectAndFirstSend) {
        isConnectAndFirstSend = connectAndFirstSend;
    }

    /**
     * Forwards only the adapter's STATE_OFF as a local ACTION_BLUETOOTH_STATE_OFF. Other states
     * are ignored, and a missing extra reads as -1, which matches no case.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            int state = 0;
            String intentAction = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intentAction)) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Intent broadcastIntentBTStateOff = new Intent(ACTION_BLUETOOTH_STATE_OFF);
                        if (mContext != null) {
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntentBTStateOff);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Registers with the stored context, so calling it twice without unregisterBleStateRecevier in
     * between registers the same receiver twice.
     */
    public void registerBleStateRecevier() {
        mContext.registerReceiver(mBroadcastReceiver, getBleStateFilter());
    }

    /**
     * Unregistering a receiver that is not registered throws in Android; the exception is
     * swallowed, so calling this extra times does no harm.
     */
    public void unregisterBleStateRecevier() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception ignore) {
        }
    }

    private IntentFilter getBleStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
}
