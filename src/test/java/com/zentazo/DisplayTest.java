/*
 * Sends display packets from the PPU after connecting and checks how ScanActivity renders them. It
 * covers the cell lists of each line, the two status lamps, clock resends and Chinese translation.
 * Attribute and page expectations come from CommandPacketsPPU's character tables.
 */
package com.zentazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zentazo.models.PPUModel;
import com.zentazo.utils.CommandPacketsPPU;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DisplayTest extends Phone {

    @Test
    public void aPacketOnTxFillsTheFirstDisplayLine() throws ReflectiveOperationException {
        ScanActivity activity = connect("215");
        ppu.send(firstLine(0, "SPEED 12"));
        idle();
        assertEquals("SPEED 12", text(cells(activity, "firstPPUInfoList")));
    }

    @Test
    public void attributesChooseThePageTheBlinkAndTheCursor() throws ReflectiveOperationException {
        ScanActivity activity = connect("215");
        // Cells follow as attribute and character pairs: 0x01 with 0x41, then 0x04 with 'B', 0x08
        // with 'C', 0x00 with 'D'.
        byte[] secondLine = packet(1, 23, 215, 36, 0, 0x01, 0x41, 0x04, 'B', 0x08, 'C', 0x00, 'D');
        ppu.send(secondLine);
        idle();
        List<PPUModel> cells = cells(activity, "secondPPUInfoList");
        // The first cell comes from page 2, 'B' is marked animated, and the 0x08 cell shows a full
        // block in place of 'C'.
        assertEquals(CommandPacketsPPU.preparePage2Chars()[0x41] + "B\u2588D", text(cells));
        assertFalse(cells.get(0).isAnimate());
        assertTrue(cells.get(1).isAnimate());

        // The cursor cell shows its own character on every other packet.
        ppu.send(secondLine);
        // The same packet sent again shows 'C', so the cursor alternates with each packet.
        idle();
        assertEquals(CommandPacketsPPU.preparePage2Chars()[0x41] + "BCD", text(cells(activity, "secondPPUInfoList")));
    }

    @Test
    public void theStatusByteLightsTheLamps() {
        ScanActivity activity = connect("215");
        View red = activity.findViewById(R.id.imgTriangle);
        View green = activity.findViewById(R.id.imgSymbol);

        // Status 0x11 lights both lamps steadily.
        ppu.send(firstLine(0x11, "A"));
        idle();
        assertEquals(R.drawable.triangle_red, background(red));
        assertEquals(R.drawable.reload_green, background(green));

        // Both blink at 2 Hz while the PPU keeps reporting it, a packet every 90 ms.
        Set<Integer> redShown = new HashSet<>();
        Set<Integer> greenShown = new HashSet<>();
        // Eight packets 90 ms apart span 720 ms, more than one 250 ms half-period of a 2 Hz blink,
        // so each lamp must be seen in both states.
        for (int i = 0; i < 8; i++) {
            ppu.send(firstLine(0x33, "A"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
            redShown.add(background(red));
            greenShown.add(background(green));
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.triangle, R.drawable.triangle_red)), redShown);
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.reload, R.drawable.reload_green)), greenShown);

        ppu.send(firstLine(0x00, "A"));
        // After status 0x00 and one second, both lamps rest unlit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.triangle, background(red));
        assertEquals(R.drawable.reload, background(green));
    }

    @Test
    public void theClockIsResentWhilePacketsReportItUnset() {
        connect("215");
        byte[] clockUnset = firstLine(0, "A");
        // Byte 5 of the packet is zeroed to report the clock unset.
        clockUnset[5] = 0;
        for (int i = 0; i < 4; i++) {
            ppu.send(clockUnset);
        }
        idle();
        // Four such packets add no write beyond the two from connecting.
        assertEquals(2, ppu.written().size());

        ppu.send(clockUnset);
        idle();
        // The fifth adds one write, a clock frame, checked on its first five bytes because its
        // payload is the current time.
        assertEquals(3, ppu.written().size());
        byte[] rtc = CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_SetRTC());
        assertArrayEquals(Arrays.copyOf(rtc, 5), Arrays.copyOf(ppu.written().get(2), 5));
    }

    @Test
    public void chineseModeTranslatesEachSegmentAndKeepsItsWidth() throws ReflectiveOperationException {
        ScanActivity activity = connect("215");
        activity.findViewById(R.id.secondOption).performClick();
        // Opens the language dialog and picks the Chinese option.
        click(latestDialog(), R.id.tv_chinese);

        // A segment that the translation file lacks stays as it is.
        ppu.send(firstLine(0, "SPEED  RUN  12"));
        idle();
        // The line stays 14 characters wide: the translated segments plus the padding spaces fill
        // the same width as "SPEED  RUN  12".
        assertEquals("\u901f\u5ea6      \u8fd0\u884c  12", text(cells(activity, "firstPPUInfoList")));
    }

    private static int background(View view) {
        // Identifies a lamp's state by the drawable resource its background was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
