package com.zentazo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Properties;

/**
 * Builds the commands written to the PPU and holds the tables that decode its display.
 *
 * A command is framed like the packets the PPU sends: node 1, function 23, a two-byte register,
 * the length of the whole frame, the payload, and a CRC-16 (polynomial 0xA001, start 0xFFFF) sent
 * low byte first. Commands go out through byteInverse.
 */
public class CommandPacketsPPU {
    private static final int NODE = 1;
    private static final int FUNCTION = 23;

    /**
     * Registers: one for keys, where the payload is the key code and the repeat speed, and one for
     * each other command.
     */
    private static final int REGISTER_KEY = 0x2000;
    private static final int REGISTER_START_DATA = 0x2010;
    private static final int REGISTER_RTC = 0x2020;

    private static final int KEY_ENTER = 1;
    private static final int KEY_ESC = 2;
    private static final int KEY_PLUS = 3;
    private static final int KEY_MINUS = 4;
    private static final int KEY_NEXT = 5;
    private static final int KEY_PREV = 6;
    private static final int KEY_TOGGLE = 7;
    private static final int KEY_STP_RESET = 8;
    private static final int KEY_RUN_LEFT = 9;
    private static final int KEY_RUN_RIGHT = 10;
    private static final int KEY_LOC_PLUS = 11;
    private static final int KEY_LOC_MINUS = 12;

    /**
     * The translations that ship in assets, key=value in UTF-8.
     */
    private static final String CHINESE_FILE = "chinese.properties";

    /**
     * Read once; every line of every packet in Chinese mode looks words up here.
     */
    private static Properties chinese;

    private static byte[] frame(int register, int... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = NODE;
        frame[1] = FUNCTION;
        frame[2] = (byte) (register >> 8);
        frame[3] = (byte) register;
        frame[4] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
        }
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * The speed is the repeat count of a held key; it stays at 255 once it gets there.
     */
    private static byte[] key(int code, int speed) {
        return frame(REGISTER_KEY, code, Math.min(speed, 255));
    }

    public static byte[] BLE_KeyEnter(int speed) {
        return key(KEY_ENTER, speed);
    }

    public static byte[] BLE_KeyEsc(int speed) {
        return key(KEY_ESC, speed);
    }

    public static byte[] BLE_KeyPlus(int speed) {
        return key(KEY_PLUS, speed);
    }

    public static byte[] BLE_KeyMinus(int speed) {
        return key(KEY_MINUS, speed);
    }

    public static byte[] BLE_KeyNext(int speed) {
        return key(KEY_NEXT, speed);
    }

    public static byte[] BLE_KeyPrev(int speed) {
        return key(KEY_PREV, speed);
    }

    public static byte[] BLE_KeyToggle(int speed) {
        return key(KEY_TOGGLE, speed);
    }

    public static byte[] BLE_STPReset(int speed) {
        return key(KEY_STP_RESET, speed);
    }

    public static byte[] BLE_RunLeft(int speed) {
        return key(KEY_RUN_LEFT, speed);
    }

    public static byte[] BLE_RunRight(int speed) {
        return key(KEY_RUN_RIGHT, speed);
    }

    public static byte[] BLE_KeyLOCPlus() {
        return key(KEY_LOC_PLUS, 0);
    }

    public static byte[] BLE_KeyLOCMinus() {
        return key(KEY_LOC_MINUS, 0);
    }

    /**
     * Asks the PPU to start sending its display.
     */
    public static byte[] BLE_StartData() {
        return frame(REGISTER_START_DATA, 1);
    }

    /**
     * Sets the PPU's clock to now: seconds, minutes, hours, day, month, year of the century.
     */
    public static byte[] BLE_SetRTC() {
        Calendar now = Calendar.getInstance();
        return frame(REGISTER_RTC, now.get(Calendar.SECOND), now.get(Calendar.MINUTE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
    }

    /**
     * A copy of the frame with every bit of every byte inverted.
     */
    public static byte[] byteInverse(byte[] frame) {
        byte[] inverse = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            inverse[i] = (byte) ~frame[i];
        }
        return inverse;
    }

    /**
     * Character page 1: the code's own character (ASCII and Latin-1). Control codes show as their
     * control pictures, 127 to 159 as a middle dot.
     */
    public static String[] preparePage1Chars() {
        String[] chars = new String[256];
        for (int code = 0; code < 256; code++) {
            if (code < 32) {
                chars[code] = String.valueOf((char) (0x2400 + code));
            } else if (code >= 127 && code < 160) {
                chars[code] = "\u00B7";
            } else {
                chars[code] = String.valueOf((char) code);
            }
        }
        return chars;
    }

    /**
     * Character page 2: line, block and geometric symbols, U+2500 onwards.
     */
    public static String[] preparePage2Chars() {
        String[] chars = new String[256];
        for (int code = 0; code < 256; code++) {
            chars[code] = String.valueOf((char) (0x2500 + code));
        }
        return chars;
    }

    /**
     * The Chinese for a word of the display, or the word itself where the file has none.
     */
    public static String getProperty(String key, Context context) throws IOException {
        if (chinese == null) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(context.getAssets().open(CHINESE_FILE), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            chinese = properties;
        }
        return chinese.getProperty(key, key);
    }

    public static void closeSoftKeyboard(Context context, Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
