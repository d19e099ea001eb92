/*
 * Drives ScanActivity's favourites under Robolectric: saving the typed PPU id under a name through
 * the star icon and a name dialog, listing the last-connected id and the saved entries in a dialog
 * for login, and deleting entries after a confirmation. Each test starts from preferences that
 * Phone's @Before cleared, so the favourite list is empty unless launchWithLastConnectedAndPumpA
 * fills it before launch. The helpers open the dialogs, wait for them on the main looper and lay
 * out the list so that its rows exist.
 */
package com.zentazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentazo.utils.SharedDataManager;

import org.junit.Test;

public class FavouritesTest extends Phone {

    @Test
    public void theStarSavesTheIdUnderANameOnce() {
        ScanActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_ppu_id)).setText("215");
        // The star only shows for a typed id that is not saved yet; after the save below it goes,
        // since 215 is now a favourite.
        View star = activity.findViewById(R.id.iv_fav);
        assertEquals(View.VISIBLE, star.getVisibility());
        save(activity, "Pump A");
        assertEquals("[{\"name\":\"Pump A\",\"id\":\"215\"}]", SharedDataManager.getInstance(app).getFavouriteListData());
        assertEquals(View.GONE, star.getVisibility());
        assertEquals(string(R.string.ppu_success_msg), latestToast());

        ((EditText) activity.findViewById(R.id.et_ppu_id)).setText("216");
        // A different id under a name already in the list is refused.
        save(activity, "Pump A");
        assertEquals(string(R.string.ppu_already_error_msg), latestToast());
        // Counting occurrences of "name" counts entries: one entry splits into two pieces, so 2 -
        // 1 = 1 proves 216 was not added.
        assertEquals(1, SharedDataManager.getInstance(app).getFavouriteListData().split("name").length - 1);
    }

    @Test
    public void theListOffersLastConnectedAndTheSavedOnesForLogin() {
        ScanActivity activity = launchWithLastConnectedAndPumpA();
        Dialog list = openList(activity);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Row 0 comes from the last-connected id, row 1 from the saved list.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Last-Connected", name(rows, 0));
        assertEquals("Pump A", name(rows, 1));

        // Login with no row picked only shows a hint.
        click(list, R.id.bt_login);
        assertEquals(string(R.string.select_ppu_msg), latestToast());

        pick(rows, 1);
        click(list, R.id.bt_login);
        // The stored id is "0216", yet the field gets "216" with the leading zero dropped, and
        // Login then starts an LE scan, seen as a registered scan callback.
        assertEquals("216", ((EditText) activity.findViewById(R.id.et_ppu_id)).getText().toString());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void deleteAsksAndRemovesButKeepsLastConnected() {
        ScanActivity activity = launchWithLastConnectedAndPumpA();
        Dialog list = openList(activity);
        RecyclerView rows = list.findViewById(R.id.recycler_view);

        click(list, R.id.bt_delete);
        assertEquals(string(R.string.select_ppu_to_delete_msg), latestToast());

        // The last-connected row is refused by name.
        pick(rows, 0);
        click(list, R.id.bt_delete);
        assertEquals(string(R.string.ppu_can_not_delete_error_msg, "Last-Connected"), latestToast());

        pick(rows, 1);
        click(list, R.id.bt_delete);
        // Pump A is removed only after the confirmation's positive button, leaving an empty JSON
        // array.
        assertEquals(string(R.string.delete_ppu_msg, "Pump A"), message(latestDialog()));
        confirm(latestDialog());
        assertEquals("[]", SharedDataManager.getInstance(app).getFavouriteListData());
        assertEquals(string(R.string.ppu_delete_success_msg, "Pump A"), latestToast());
    }

    @Test
    public void anEmptyListShowsItsMessage() {
        Dialog list = openList(launch());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_fav_list_empty_msg).getVisibility());
    }

    /**
     * 215 was connected last; 216 is saved as "Pump A", typed with a leading zero.
     */
    private ScanActivity launchWithLastConnectedAndPumpA() {
        // Set before launch so the activity finds both ids when it starts.
        SharedDataManager.getInstance(app).putLastConnectedDataId("215");
        SharedDataManager.getInstance(app).putFavouriteListData("[{\"name\":\"Pump A\",\"id\":\"0216\"}]");
        return launch();
    }

    private static void save(ScanActivity activity, String name) {
        activity.findViewById(R.id.iv_fav).performClick();
        Dialog dialog = fragmentDialog(activity, "DialogWithInputField");
        ((EditText) dialog.findViewById(R.id.et_ppu_name)).setText(name);
        click(dialog, R.id.bt_save);
    }

    private static Dialog openList(ScanActivity activity) {
        activity.findViewById(R.id.bt_fav).performClick();
        Dialog list = fragmentDialog(activity, "FavouriteList");
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Without a measure and layout the RecyclerView has bound no view holders and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return list;
    }

    private static String name(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    private static void pick(RecyclerView rows, int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Laid out again so that what the click changed in the adapter is bound before the next
        // lookup or button press.
        rows.layout(0, 0, 480, 800);
    }
}
