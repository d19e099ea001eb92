/*
 * Drives ScanActivity through login, scanning, connecting and losing the link, and checks the
 * screens, toasts and bytes written to the PPU. Each test starts from launch or connect, then
 * advances the main looper. Scan results are checked through the LE scan callbacks the Bluetooth
 * adapter shadow still holds. Written commands are compared with CommandPacketsPPU frames after
 * byteInverse.
 */
package com.zentazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zentazo.stubs.PpuStandIn;
import com.zentazo.utils.CommandPacketsPPU;
import com.zentazo.utils.SharedDataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

public class ConnectionTest extends Phone {

    @Test
    public void loginFindsThePpuConnectsAndStartsItsDisplay() {
        ScanActivity activity = connect("0215");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_ppu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals("0215", SharedDataManager.getInstance(app).getLastConnectedDataId());
        // Exactly two writes follow connection: start-data first, then the clock.
        assertEquals(2, ppu.written().size());
        assertArrayEquals(CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_StartData()), ppu.written().get(0));
        byte[] rtc = CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_SetRTC());
        // The clock frame's payload is the current time, so only its first five bytes are
        // compared: node, function, the two register bytes and the frame length (6 payload + 7 =
        // 13), all inverted.
        assertArrayEquals(Arrays.copyOf(rtc, 5), Arrays.copyOf(ppu.written().get(1), 5));
    }

    @Test
    public void withNoPpuInRangeTheScanEndsNotFoundAfterTenSeconds() {
        ScanActivity activity = launch();
        login(activity, "215");
        // Ten seconds of main-looper time pass with nothing advertising; an empty callback list
        // shows the scan was stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(string(R.string.ppu_device_either_in_use_or_not_found), latestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void onlyAnUnbondedLePpuWhoseDigitsMatchTheIdIsTaken() {
        PpuStandIn bonded = new PpuStandIn("PPU215", "00:11:22:33:44:56");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:56")).setBondState(BluetoothDevice.BOND_BONDED);
        PpuStandIn classic = new PpuStandIn("PPU215", "00:11:22:33:44:57");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:57")).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        PpuStandIn otherName = new PpuStandIn("ABC215", "00:11:22:33:44:58");
        PpuStandIn longerNumber = new PpuStandIn("PPU0215", "00:11:22:33:44:59");
        ScanActivity activity = launch();
        login(activity, "215");
        for (PpuStandIn device : new PpuStandIn[] {bonded, classic, otherName, longerNumber}) {
            device.advertise();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(string(R.string.ppu_device_either_in_use_or_not_found), latestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
    }

    @Test
    public void anEmptyIdGivesFieldNotBlankAndStartsNoScan() {
        ScanActivity activity = launch();
        activity.findViewById(R.id.bt_login).performClick();
        assertEquals(string(R.string.field_not_blank), latestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void loginAsksForWhatTheScanNeeds() {
        ScanActivity activity = launch();
        ShadowActivity screen = shadowOf(activity);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login(activity, "215");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        login(activity, "215");
        assertEquals("Please enable GPS for scan ppu devices", message(latestDialog()));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        login(activity, "215");
        Intent enable = screen.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The adapter is switched on before the result arrives, so the activity resumes the scan
        // against an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(enable, Activity.RESULT_OK, null);
        ppu.advertise();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_ppu).getVisibility());
    }

    @Test
    public void aLostConnectionReturnsToLoginWithTheDisconnectedToast() {
        ScanActivity activity = connect("215");
        ppu.drop();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_ppu).getVisibility());
        assertEquals(string(R.string.unforunetly_ppu_disconnected), latestToast());
        // The id field is cleared after a drop from the panel.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_ppu_id)).getText().toString());
    }

    @Test
    public void aConnectionLostBeforeThePanelShowedIsUnableToConnect() {
        ScanActivity activity = launch();
        login(activity, "215");
        ppu.advertise();
        ppu.drop();
        idle();
        assertEquals(string(R.string.unable_to_connect), latestToast());
        assertEquals("215", ((EditText) activity.findViewById(R.id.et_ppu_id)).getText().toString());
    }

    @Test
    public void bluetoothTurningOffOnThePanelReturnsToLogin() {
        ScanActivity activity = connect("215");
        // Only the system state broadcast is sent; the GATT link itself is not dropped.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(string(R.string.unforunetly_ppu_disconnected), latestToast());
    }
}
