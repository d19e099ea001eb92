/*
 * STAND-IN: a plain stand-in for the PPU device, for the tests and the launcher under
 * Robolectric's Bluetooth shadows. It is not the device: it only advertises, connects, offers the
 * dongle service, keeps what the app writes and notifies the packets that it is given.
 */
package com.zentazo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zentazo.utils.BLEGattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PpuStandIn {
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;
    private final List<byte[]> written = new ArrayList<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private Runnable answer;
    private BluetoothGatt gatt;

    /**
     * A PPU under the given name, LE and not bonded, at the given address.
     */
    public PpuStandIn(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);

        service = new BluetoothGattService(uuid(BLEGattAttributes.DONGLE_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(uuid(BLEGattAttributes.STDONGLE_TX_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(uuid(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // The app sets the value of RX and then writes it: each value set is one command.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                uuid(BLEGattAttributes.STDONGLE_RX_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value.clone());
                return super.setValue(value);
            }
        };
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        // A connection attempt is answered on the next pass of the main loop, as a radio would.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(tx);
            answer = () -> shadowOf(newGatt).notifyConnection(address);
            radio.post(answer);
        });
    }

    private static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    /**
     * Shows the device to every LE scan that is running.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /**
     * Everything the app wrote on RX, oldest first.
     */
    public List<byte[]> written() {
        return written;
    }

    /**
     * Sends the packet on TX as a notification.
     */
    public void send(byte[] packet) {
        tx.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    /**
     * The device goes away: the connection drops, or a connection not yet answered fails.
     */
    public void drop() {
        radio.removeCallbacks(answer);
        if (shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        } else {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
