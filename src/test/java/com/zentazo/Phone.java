package com.zentazo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.zentazo.stubs.PpuStandIn;
import com.zentazo.utils.SharedDataManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part for the tests and the launcher: Bluetooth LE present and on, permissions
 * granted, location on, and the stand-in PPU "PPU215" in range. Nothing of the app is set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    protected Application app;
    protected PpuStandIn ppu;

    @Before
    public void preparePhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The app keeps its preferences handle and language in statics, which outlive one test.
        new SharedDataManager(app).clearSharedAllData();
        ScanActivity.isLanguageChinese = false;
        ppu = new PpuStandIn("PPU215", "00:11:22:33:44:55");
    }

    protected ScanActivity launch() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Types the id, presses Login and lets the stand-in answer the scan: the control panel shows.
     */
    protected ScanActivity connect(String ppuId) {
        ScanActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_ppu_id)).setText(ppuId);
        activity.findViewById(R.id.bt_login).performClick();
        ppu.advertise();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
