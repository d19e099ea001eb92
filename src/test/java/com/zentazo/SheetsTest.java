/*
 * Tests the second-option sheet of the connected panel: the Chinese item, the language dialog,
 * logout, and what back does on the panel and on login. Phone resets
 * ScanActivity.isLanguageChinese to false before each test, since the static would otherwise carry
 * over, so every test starts in the non-Chinese mode.
 */
package com.zentazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SheetsTest extends Phone {

    @Test
    public void theChineseItemFlipsItsLabelAndTheMode() {
        ScanActivity activity = connect("215");
        activity.findViewById(R.id.secondOption).performClick();
        Dialog sheet = latestDialog();
        TextView chinese = sheet.findViewById(R.id.tv_chinese);
        assertEquals("Turn On - Chinese Language", chinese.getText().toString());
        // Each click flips both the static flag and the item's label.
        click(sheet, R.id.tv_chinese);
        assertTrue(ScanActivity.isLanguageChinese);
        assertEquals("Turn Off - Chinese Language", chinese.getText().toString());
        click(sheet, R.id.tv_chinese);
        assertFalse(ScanActivity.isLanguageChinese);
    }

    @Test
    public void theLanguageDialogGivesTheHintOrTurnsChineseOn() {
        ScanActivity activity = connect("215");
        Dialog languages = openLanguageDialog(activity);
        // Done after picking the selected-language item only shows the help hint and leaves
        // Chinese off.
        click(languages, R.id.tv_selected_ppu_lang);
        click(languages, R.id.bt_done);
        assertEquals(string(R.string.ppu_lang_help_msg), latestToast());
        assertFalse(ScanActivity.isLanguageChinese);

        // Opened again from the sheet for the second choice.
        languages = openLanguageDialog(activity);
        click(languages, R.id.tv_turn_on_off_chinese);
        click(languages, R.id.bt_done);
        assertTrue(ScanActivity.isLanguageChinese);
    }

    @Test
    public void logoutConfirmedDisconnectsAndReturnsToLoginWithNoToast() {
        ScanActivity activity = connect("215");
        activity.findViewById(R.id.secondOption).performClick();
        click(latestDialog(), R.id.tv_logout);
        // Counted before confirming so the test can prove logout adds no toast.
        int toasts = ShadowToast.shownToastCount();
        confirm(latestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_ppu).getVisibility());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void backAsksToLogOutOnThePanelAndLeavesFromLogin() {
        ScanActivity activity = connect("215");
        // On the panel back only asks; once logout is confirmed and login shows, back finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(string(R.string.logout_text), message(latestDialog()));
        assertFalse(activity.isFinishing());
        confirm(latestDialog());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static Dialog openLanguageDialog(ScanActivity activity) {
        activity.findViewById(R.id.secondOption).performClick();
        click(latestDialog(), R.id.tv_ppu_lang_help);
        return fragmentDialog(activity, "SelectedLanguageDialog");
    }
}
