/*
 * Keeps one GATT link to a device offering the UART service and reports everything as local
 * broadcasts. A bound client calls initialize, may scan with scanLeDevice (which stops itself
 * after ten seconds), then calls connectWrapper. mGattCallback broadcasts the connection and
 * starts discovery, after which the client enables TX notifications and writes commands through
 * writeRXCharacteristic. Replies leave as ACTION_DATA_AVAILABLE. disconnect then close ends a
 * session and clears the notification flag.
 */
package com.evmetra.sido.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Nordic UART service over GATT: the app writes commands to RX and reads replies notified on TX.
 * Every event goes out as a local broadcast.
 */
public class CBluetoothService extends Service {

    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on TX is what makes the device start notifying.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These actions are sent only through LocalBroadcastManager, so a receiver registered with
     * Context.registerReceiver never hears them.
     */
    private static final String ACTION_GATT_CONNECTED = "com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.dknp.sido.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.dknp.sido.nrfUART.EXTRA_DATA";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.dknp.sido.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    private static final long SCAN_PERIOD = 10000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * The handler is bound to the main looper, so the scan timeout runs on the UI thread whichever
     * thread started the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The callback is kept so cancelScan can stop the scan with the same instance it was started
     * with, which stopLeScan needs.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private boolean mTXNotification = false;

    public class LocalBinder extends Binder {
        public CBluetoothService getService() {
            return CBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery must finish before getUartCharacteristic can find the UART service.
                // Its result comes back in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The device travels under the extra key "connected device 2". A discovery with
                // any other status sends no broadcast.
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED).putExtra("connected device 2", gatt.getDevice()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }
    };

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean initialize() {
        // getAdapter gives null where there is no Bluetooth. Scanning and connecting use
        // mBluetoothAdapter unchecked, so initialize must have returned true first.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return mBluetoothAdapter != null;
    }

    private final Runnable mScanFinish = new Runnable() {
        @Override
        public void run() {
            cancelScan();
            broadcastUpdate(new Intent("scan finish"));
        }
    };

    /**
     * A started scan ends by itself after SCAN_PERIOD with a "scan finish" broadcast.
     */
    public void scanLeDevice(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        // Any pending timeout is dropped first, so stopping cancels it and restarting begins a
        // fresh window. Enable at 0 s and again at 4 s, and the scan ends at 14 s.
        mHandler.removeCallbacks(mScanFinish);
        if (enable) {
            mLeScanCallback = callback;
            mHandler.postDelayed(mScanFinish, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(callback);
        } else {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    public void stopScan() {
        cancelScan();
        broadcastUpdate(new Intent("ACTION_STOP_SCAN"));
    }

    /**
     * Stops scanning without any broadcast.
     */
    public void cancelScan() {
        scanLeDevice(false, mLeScanCallback);
    }

    public boolean connectWrapper(String address) {
        // autoConnect is false, so this is one direct attempt. getRemoteDevice throws on a
        // malformed address; otherwise the result is true and the outcome arrives through
        // mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setStateDisConnection() {
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * This keeps the BluetoothGatt object; the DISCONNECTED callback follows, and only close
     * releases it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mTXNotification = false;
    }

    public boolean isBluetoothGatt() {
        return mBluetoothGatt != null;
    }

    public boolean isEnabledTXNotification() {
        return mTXNotification;
    }

    /**
     * Broadcasts DEVICE_DOES_NOT_SUPPORT_UART and returns null when the UART service or the
     * characteristic is missing.
     */
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        // mBluetoothGatt must not be null here. Before discovery, getService finds nothing, so
        // calling too early also sends DEVICE_DOES_NOT_SUPPORT_UART.
        BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = getUartCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            return;
        }
        // Both steps are needed. The local flag routes notifications to onCharacteristicChanged,
        // and the descriptor write asks the device to send them.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mTXNotification = mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Returns null when the UART service is missing, else whether the write was started.
     */
    public Boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rxChar = getUartCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            return null;
        }
        rxChar.setValue(value);
        // The result only says Android started the write. Only one GATT operation may be pending,
        // so a write issued while the descriptor write is still pending can return false.
        return mBluetoothGatt.writeCharacteristic(rxChar);
    }
}
