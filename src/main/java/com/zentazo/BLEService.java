/*
 * Keeps at most one BluetoothGatt client in a shared field: connect closes any earlier client and
 * opens a new one, and every later call works on whichever client is current. initialize must
 * succeed first, because connect returns false while the adapter is null. Once the link is up, the
 * callback starts service discovery. After that, a caller looks up the service with getService,
 * turns on notifications and writes commands. Both of those steps first check that the given
 * address belongs to the current client. Notification bytes reach the registered Handler as a
 * Message, so they are handled on that Handler's thread.
 */
package com.zentazo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zentazo.utils.BLEGattAttributes;

import java.util.UUID;

/**
 * Holds the GATT connection to one PPU. Connection events go out as broadcasts that ScanActivity
 * listens for; every notification on the TX characteristic goes to the handler set with
 * SetHandler, as a Message whose obj is the value as Byte[].
 */
public class BLEService extends Service {
    /**
     * Receivers match on these exact action strings, so changing one means changing the filter
     * that listens for it.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Parsed once, when the class loads; a malformed string in BLEGattAttributes makes
     * UUID.fromString throw and the class fail to initialize.
     */
    public static final UUID DONGLE_SERVICE = UUID.fromString(BLEGattAttributes.DONGLE_SERVICE);
    public static final UUID STDONGLE_TX_CHARACTERISTIC = UUID.fromString(BLEGattAttributes.STDONGLE_TX_CHARACTERISTIC);
    public static final UUID STDONGLE_RX_CHARACTERISTIC = UUID.fromString(BLEGattAttributes.STDONGLE_RX_CHARACTERISTIC);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    /**
     * A client in the same process casts the IBinder from onBind to LocalBinder and calls
     * getService to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the first connect; replaced, after closing the old one, on each later connect.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * While null, incoming notifications are dropped.
     */
    private Handler mHandler;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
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
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all, so anyone waiting for it hears
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored.
            if (mHandler != null && STDONGLE_TX_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                // The bytes are boxed one by one because receivers cast obj to Byte[]; a 20-byte
                // notification becomes a Byte[20].
                Byte[] data = new Byte[value.length];
                for (int i = 0; i < value.length; i++) {
                    data[i] = value[i];
                }
                mHandler.obtainMessage(0, data).sendToTarget();
            }
        }
    };

    /**
     * Returns false where the device has no Bluetooth.
     */
    public boolean initialize() {
        // getSystemService can return null, and the adapter stays null on a device without
        // Bluetooth.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the device; the outcome arrives as a broadcast.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing the previous client before opening a new one keeps a single connection.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt rather than waiting for the device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * The client is kept after disconnect; the next connect closes it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Null before any connect, or when the service has not been discovered.
     */
    public BluetoothGattService getService(UUID uuid) {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
    }

    public void SetHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Switches notifications of the characteristic on or off, locally and on the device through
     * its client configuration descriptor.
     */
    public void setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Only compares the address with the current client's device; the link state is not
        // checked.
        if (!isConnectedTo(address)) {
            return;
        }
        // Enabling locally does not make the device send; the descriptor write below asks it to.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * True only means the write was handed to the stack, not that the device received it.
     */
    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isConnectedTo(address)) {
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean isConnectedTo(String address) {
        // String.equals is case-sensitive, so "AA:BB:…" and "aa:bb:…" do not match.
        return mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address);
    }
}
