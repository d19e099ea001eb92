package com.zentazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.zentazo.utils.CommandPacketsPPU;
import com.zentazo.utils.SharedDataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ConnectionTest extends Phone {

    @Test
    public void loginFindsThePpuConnectsAndStartsItsDisplay() {
        ScanActivity activity = connect("0215");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_ppu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals("0215", SharedDataManager.getInstance(app).getLastConnectedDataId());
        assertEquals(2, ppu.written().size());
        assertArrayEquals(CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_StartData()), ppu.written().get(0));
        byte[] rtc = CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_SetRTC());
        assertArrayEquals(Arrays.copyOf(rtc, 5), Arrays.copyOf(ppu.written().get(1), 5));
    }
}
