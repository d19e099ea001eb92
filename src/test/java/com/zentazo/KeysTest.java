/*
 * Exercises the control panel's keys once connect("215") has shown it, and checks the command
 * frames that CommandPacketsPPU builds. Every send is read back from ppu.written(): two writes are
 * already there after connecting, so the first key command lands at index 2, and what goes out is
 * the byteInverse of the frame, which the expected values mirror. touch gives a key a MotionEvent
 * whose event time is the milliseconds it has been held.
 */
package com.zentazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zentazo.utils.CommandPacketsPPU;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeysTest extends Phone {

    @Test
    public void aShortPressSendsTheKeyOnRelease() {
        ScanActivity activity = connect("215");
        View enter = activity.findViewById(R.id.imgOn);
        touch(enter, MotionEvent.ACTION_DOWN, 0);
        // Pressing alone writes nothing; the key goes out on release.
        assertEquals(2, ppu.written().size());
        touch(enter, MotionEvent.ACTION_UP, 100);
        assertEquals(3, ppu.written().size());
        assertArrayEquals(inverse(CommandPacketsPPU.BLE_KeyEnter(0)), ppu.written().get(2));
    }

    @Test
    public void aHeldKeyRepeatsWithRisingSpeedAndSendsNoSinglePress() {
        ScanActivity activity = connect("215");
        View enter = activity.findViewById(R.id.imgOn);
        touch(enter, MotionEvent.ACTION_DOWN, 0);
        // With the key still down, each of three main-looper tasks fires one repeat; the writes at
        // 2, 3 and 4 carry speeds 0, 1 and 2, and the release after 1000 ms adds no single press,
        // so the total stays 5.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        touch(enter, MotionEvent.ACTION_UP, 1000);
        idle();
        List<byte[]> written = ppu.written();
        assertEquals(5, written.size());
        for (int speed = 0; speed < 3; speed++) {
            assertArrayEquals(inverse(CommandPacketsPPU.BLE_KeyEnter(speed)), written.get(2 + speed));
        }
    }

    @Test
    public void aKeyWithNoConnectionGivesServiceNotFound() {
        ScanActivity activity = launch();
        View esc = activity.findViewById(R.id.imgEscape);
        touch(esc, MotionEvent.ACTION_DOWN, 0);
        touch(esc, MotionEvent.ACTION_UP, 100);
        // With no connection the press only ends in the service_not_found toast.
        assertEquals(string(R.string.service_not_found), latestToast());
    }

    @Test
    public void motorKeysFollowTheStatusByte() {
        ScanActivity activity = connect("215");
        View runLeft = activity.findViewById(R.id.imgLeftPower);
        View reset = activity.findViewById(R.id.imgUpPower);

        // State 0: run does nothing, STP reset sends at once.
        ppu.send(firstLine(0x00, "A"));
        idle();
        // Kept so assertSame can prove that run in state 0 opened no dialog.
        Dialog before = latestDialog();
        touch(runLeft, MotionEvent.ACTION_DOWN, 0);
        assertSame(before, latestDialog());
        touch(reset, MotionEvent.ACTION_DOWN, 0);
        assertEquals(3, ppu.written().size());
        assertArrayEquals(inverse(CommandPacketsPPU.BLE_STPReset(0)), ppu.written().get(2));

        // State 1: run asks first, and Yes sends it.
        ppu.send(firstLine(0x80, "A"));
        idle();
        touch(runLeft, MotionEvent.ACTION_DOWN, 0);
        assertEquals("Do you want to run motor?", message(latestDialog()));
        confirm(latestDialog());
        assertArrayEquals(inverse(CommandPacketsPPU.BLE_RunLeft(0)), ppu.written().get(3));

        // State 2: STP reset asks first.
        ppu.send(firstLine(0x81, "A"));
        idle();
        touch(reset, MotionEvent.ACTION_DOWN, 0);
        assertEquals("Do you want to stop motor?", message(latestDialog()));
        // Asking first means nothing new is written before an answer.
        assertEquals(4, ppu.written().size());
    }

    @Test
    public void locPlusOnTheKeyCombinationSheetSendsItsCommand() {
        ScanActivity activity = connect("215");
        // firstOption opens the key combination sheet, whose LOC+ item sends at once.
        activity.findViewById(R.id.firstOption).performClick();
        click(latestDialog(), R.id.tv_loc_plus);
        assertArrayEquals(inverse(CommandPacketsPPU.BLE_KeyLOCPlus()), ppu.written().get(2));
    }

    @Test
    public void everyCommandIsAFrameOfItsOwn() {
        byte[][] commands = {CommandPacketsPPU.BLE_KeyEnter(0), CommandPacketsPPU.BLE_KeyEsc(0),
                CommandPacketsPPU.BLE_KeyPlus(0), CommandPacketsPPU.BLE_KeyMinus(0), CommandPacketsPPU.BLE_KeyNext(0),
                CommandPacketsPPU.BLE_KeyPrev(0), CommandPacketsPPU.BLE_KeyToggle(0), CommandPacketsPPU.BLE_STPReset(0),
                CommandPacketsPPU.BLE_RunLeft(0), CommandPacketsPPU.BLE_RunRight(0), CommandPacketsPPU.BLE_KeyLOCPlus(),
                CommandPacketsPPU.BLE_KeyLOCMinus(), CommandPacketsPPU.BLE_StartData(), CommandPacketsPPU.BLE_SetRTC()};
        Set<String> distinct = new HashSet<>();
        for (byte[] command : commands) {
            // Every frame starts with 1 and 23 and holds its own length in byte 4; distinct first
            // six bytes over all fourteen frames show that no two commands share a header, and the
            // inverse flips byte 2 bit by bit.
            assertEquals(1, command[0]);
            assertEquals(23, command[1]);
            assertEquals(command.length, command[4]);
            distinct.add(Arrays.toString(Arrays.copyOf(command, 6)));
            assertEquals((byte) ~command[2], inverse(command)[2]);
        }
        assertEquals(commands.length, distinct.size());
        // Arguments beyond a byte's range must give the same byte 6 as 255.
        assertEquals(CommandPacketsPPU.BLE_KeyEnter(255)[6], CommandPacketsPPU.BLE_KeyEnter(300)[6]);
    }

    private static byte[] inverse(byte[] command) {
        return CommandPacketsPPU.byteInverse(command);
    }

    private static void touch(View key, int action, long heldFor) {
        // Down time 0 and event time heldFor make the held duration heldFor milliseconds; recycle
        // hands the event back to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(0, heldFor, action, 1, 1, 0);
        key.dispatchTouchEvent(event);
        event.recycle();
    }
}
