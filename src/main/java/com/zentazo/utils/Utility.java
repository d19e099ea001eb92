package com.zentazo.utils;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

/**
 * The application. It holds whether the PPU connection is up, for as long as the process lives.
 */
public class Utility extends Application {
    private boolean bleConnected;

    public boolean isBLEConnected() {
        return bleConnected;
    }

    public void setBleConnected(boolean bleConnected) {
        this.bleConnected = bleConnected;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
