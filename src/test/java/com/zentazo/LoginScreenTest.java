/*
 * Checks the login screen at start, the star that appears once an id is typed, and the version
 * line that the activity hides while a shrunken root layout signals an on-screen keyboard.
 */
package com.zentazo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class LoginScreenTest extends Phone {

    @Test
    public void startShowsVersionAndTheStarForAnUnsavedId() {
        ScanActivity activity = launch();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_fav).getVisibility());

        ((EditText) activity.findViewById(R.id.et_ppu_id)).setText("215");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fav).getVisibility());
    }

    @Test
    public void theKeyboardTakingRoomHidesTheVersionLineUntilItGoesAway() {
        ScanActivity activity = launch();
        View root = activity.findViewById(R.id.activity_main);
        View version = activity.findViewById(R.id.tv_version);
        int width = root.getWidth();
        int height = root.getHeight();

        // Halving the root's height and firing the global layout callback imitates a keyboard
        // opening; restoring the full height imitates it closing.
        root.layout(0, 0, width, height / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, version.getVisibility());

        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, version.getVisibility());
    }
}
