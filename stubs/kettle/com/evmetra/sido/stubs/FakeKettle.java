// Stand-in for the kettle: a BLE peripheral with the Nordic UART service, on Robolectric's Bluetooth shadows.
package com.evmetra.sido.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the kettle. Once installed it is in range: every 100 ms while not connected it
 * answers the running LE scans with its name and address; it accepts the GATT connection, offers
 * the UART service and answers each command written to RX with a TX notification (once the app
 * has enabled them), from the public state below. A test may set that state at any time and
 * push() a message of its own, e.g. "S#B20", "S#W1" or a new "C#T".
 */
public class FakeKettle {

    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -50;

    public boolean cradle = true;
    public boolean boiling = false;
    public int temperature = 25;
    public int setTemperature = 100;
    public int option = 0;
    public int usage = 0;
    public String version = "1.0.0";
    public boolean updateMode = false;
    /** The answer to U#D. */
    public String updateAnswer = "U#D1";
    /** Every command the app wrote, in order. */
    public final List<String> received = new ArrayList<>();

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private boolean inRange = false;
    private Link link; // the app's connection, while connected
    private boolean notifying = false;

    public FakeKettle(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(tx);
    }

    /** Brings the kettle in range. */
    public FakeKettle install() {
        inRange = true;
        handler.removeCallbacks(advertise);
        handler.postDelayed(advertise, 100);
        return this;
    }

    /** Takes the kettle out of range, dropping the connection. */
    public void uninstall() {
        inRange = false;
        handler.removeCallbacks(advertise);
        if (link != null) {
            shadowOf(link.gatt).notifyDisconnection(device.getAddress());
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (link == null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, RSSI, new byte[0]);
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                                new ScanResult(device, null, RSSI, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            handler.postDelayed(this, 100);
        }
    };

    /** Called inside the app's connectGatt: the connection completes on the main looper. */
    private void accept(BluetoothGatt gatt) {
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).setGattCallback(new Link(gatt, shadowOf(gatt).getGattCallback()));
        handler.post(() -> {
            if (inRange) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    /** Sends a message to the app as a TX notification, when connected with notifications on. */
    public void push(String message) {
        if (link == null || !notifying) {
            return;
        }
        byte[] value = message.getBytes(StandardCharsets.UTF_8);
        tx.setValue(value);
        link.app.onCharacteristicChanged(link.gatt, tx, value);
    }

    private void answer(String command) {
        received.add(command);
        String reply = null;
        switch (command) {
            case "S#C": reply = "S#C" + (cradle ? 1 : 0); break;
            case "S#B": reply = "S#B" + (boiling ? 1 : 0); break;
            case "C#T": reply = "C#T" + temperature; break;
            case "S#U": reply = "S#U" + usage; break;
            case "S#UC": usage = 0; break;
            case "C#V": reply = "C#V" + version; break;
            case "C#B": reply = "C#B" + setTemperature; break;
            case "C#O": reply = "C#O" + option; break;
            case "C#O0": case "C#O1": option = command.charAt(3) - '0'; break;
            case "C#P0": case "C#P1": boiling = command.equals("C#P1"); reply = "S#B" + (boiling ? 1 : 0); break;
            case "U#D": updateMode = true; reply = updateAnswer; break;
            default:
                if (command.matches("C#B\\d+")) {
                    setTemperature = Integer.parseInt(command.substring(3));
                }
        }
        if (reply != null) {
            push(reply);
        }
    }

    /** Sits between the shadow GATT and the app's callback to see the link from the kettle's side. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
                notifying = false;
            } else if (link == this) {
                link = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String command = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            app.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> answer(command));
        }
    }
}
