package com.zentazo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zentazo.models.PPUModel;
import com.zentazo.stubs.PpuStandIn;
import com.zentazo.utils.SharedDataManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The phone's part for the tests and the launcher: Bluetooth LE present and on, permissions
 * granted, location on, and the stand-in PPU "PPU215" in range. Of the app, only the statics that
 * would carry one test's favourites and language into the next are cleared.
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
        login(activity, ppuId);
        ppu.advertise();
        idle();
        return activity;
    }

    protected static void login(ScanActivity activity, String ppuId) {
        ((EditText) activity.findViewById(R.id.et_ppu_id)).setText(ppuId);
        activity.findViewById(R.id.bt_login).performClick();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A packet as the PPU frames it: the bytes given, then two checksum bytes; byte 4 is set to
     * the length of the whole packet.
     */
    protected static byte[] packet(int... bytes) {
        byte[] packet = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        packet[4] = (byte) packet.length;
        return packet;
    }

    /**
     * A first-line packet with the clock reported set, the given lamp status and plain cells.
     */
    protected static byte[] firstLine(int status, String text) {
        int[] bytes = new int[7 + 2 * text.length()];
        bytes[0] = 1;
        bytes[1] = 23;
        bytes[2] = 191;
        bytes[3] = 36;
        bytes[5] = 0x80;
        bytes[6] = status;
        for (int i = 0; i < text.length(); i++) {
            bytes[8 + 2 * i] = text.charAt(i);
        }
        return packet(bytes);
    }

    /**
     * The cells of a display line ("firstPPUInfoList" and so on) as the grid shows them.
     */
    @SuppressWarnings("unchecked")
    protected static List<PPUModel> cells(ScanActivity activity, String line) throws ReflectiveOperationException {
        Field field = ScanActivity.class.getDeclaredField(line);
        field.setAccessible(true);
        return (List<PPUModel>) field.get(activity);
    }

    protected static String text(List<PPUModel> cells) {
        StringBuilder text = new StringBuilder();
        for (PPUModel cell : cells) {
            text.append(cell.getPPUChar());
        }
        return text.toString();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog of a DialogFragment that the activity showed under the tag.
     */
    protected static Dialog fragmentDialog(ScanActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static void confirm(Dialog alert) {
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
