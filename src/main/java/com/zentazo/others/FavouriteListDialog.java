/*
 * Dialog that lists saved favourite items, lets the user pick at most one, and hands the pick to
 * the host activity for login or deletion. The host is captured when the fragment attaches and
 * must implement FavouriteListAdapterInterface. onCreateView reads the list from the arguments,
 * shows an empty-list message when it is absent or empty, and binds it to FavouriteListAdapter
 * with a click listener that keeps single selection by rewriting each item's selected flag. The
 * Login and Delete buttons call getIsSelected to find the chosen item and report it to the host,
 * or show a toast when nothing is chosen; the dialog does not dismiss itself after reporting.
 */
package com.zentazo.others;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zentazo.R;
import com.zentazo.adapter.FavouriteListAdapter;
import com.zentazo.models.FavouriteItem;
import com.zentazo.utils.SharedDataManager;

import java.util.ArrayList;

public class FavouriteListDialog extends DialogFragment {
    private Context mContext;
    private SharedDataManager sharedDataManager;
    /**
     * Index of the selected item, or -1 when none; getIsSelected refreshes it before each use.
     */
    private int selectedPosition = -1;
    private FavouriteListAdapterInterface favouriteListAdapterInterface;
    private Button btCancel, btLogin, btDelete;
    private ArrayList<FavouriteItem> favouriteItems;
    private FavouriteListAdapter mAdapter;
    private RecyclerView recyclerView;
    TextView tvFavListEmptyMsg;

    /**
     * On API 23 and later the framework calls this overload, and the base implementation also
     * calls onAttach(Activity); the SDK check there stops the setup from running twice.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload is called, so it does the setup itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        mContext = context;
        sharedDataManager = SharedDataManager.getInstance(mContext);
        // The cast throws ClassCastException if the host does not implement the interface.
        favouriteListAdapterInterface = (FavouriteListAdapterInterface) mContext;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_favourite_list_dialog_layout, null);
        recyclerView = view.findViewById(R.id.recycler_view);
        tvFavListEmptyMsg = view.findViewById(R.id.tv_fav_list_empty_msg);
        btCancel = view.findViewById(R.id.bt_cancel);
        btDelete = view.findViewById(R.id.bt_delete);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btLogin = view.findViewById(R.id.bt_login);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favouriteListAdapterInterface != null) {
                    if (getIsSelected() && selectedPosition != -1) {
                        favouriteListAdapterInterface.login(FavouriteListDialog.this, favouriteItems.get(selectedPosition));
                    } else {
                        Toast.makeText(mContext, getResources().getString(R.string.select_ppu_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favouriteListAdapterInterface != null) {
                    if (getIsSelected() && selectedPosition != -1) {
                        favouriteListAdapterInterface.delete(FavouriteListDialog.this, favouriteItems.get(selectedPosition));
                    } else {
                        Toast.makeText(mContext, getResources().getString(R.string.select_ppu_to_delete_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The list must be supplied under the argument key favouriteList; the adapter is given
        // this same list, so the selection changes made below are visible to it directly.
        favouriteItems = getArguments().getParcelableArrayList("favouriteList");
        if (favouriteItems != null && favouriteItems.size() > 0) {
            tvFavListEmptyMsg.setVisibility(View.GONE);
        } else {
            tvFavListEmptyMsg.setVisibility(View.VISIBLE);
        }
        FavouriteListAdapter.OnItemClickListener onItemClickListener = new FavouriteListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FavouriteItem item, int position) {
                // The tapped item, matched by reference, flips its selected flag and every other
                // item is cleared, so at most one stays selected: with item 2 selected, tapping
                // item 0 selects 0 and clears 2, and tapping item 0 again leaves none selected.
                for (int i = 0; i < favouriteItems.size(); i++) {
                    if (favouriteItems.get(i) == item && favouriteItems.get(i).isSelected()) {
                        favouriteItems.get(i).setSelected(false);
                    } else if (favouriteItems.get(i) == item && !favouriteItems.get(i).isSelected()) {
                        favouriteItems.get(i).setSelected(true);
                    } else {
                        favouriteItems.get(i).setSelected(false);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        mAdapter = new FavouriteListAdapter(mContext, favouriteItems, onItemClickListener);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Finds the first selected item, stores its index in selectedPosition and returns true; with
     * none selected, or a null or empty list, it sets selectedPosition to -1 and returns false.
     * For flags false, true, false it returns true with index 1.
     */
    private boolean getIsSelected() {
        boolean found = false;
        if (favouriteItems != null && favouriteItems.size() > 0) {
            for (int i = 0; i < favouriteItems.size(); i++) {
                found = false;
                if (favouriteItems.get(i).isSelected()) {
                    found = true;
                    selectedPosition = i;
                    break;
                }
            }
        }
        if (!found) {
            selectedPosition = -1;
        }
        return found;
    }

    public interface FavouriteListAdapterInterface {
        void login(FavouriteListDialog dialog, FavouriteItem favouriteItem);

        void delete(FavouriteListDialog dialog, FavouriteItem favouriteItem);

    }
}
