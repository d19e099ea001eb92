/*
 * Shows favourite items in a RecyclerView, one row per item with its name and a check mark that is
 * visible only while the item is flagged selected. Rows are inflated in onCreateViewHolder, their
 * child views are looked up once in MyViewHolder, and they are filled in onBindViewHolder. The
 * adapter keeps the caller's list rather than its own, so selection changes the caller makes to
 * that list appear once the caller calls notifyDataSetChanged. Taps are handed to the listener
 * given at construction, which owns all selection logic.
 */
package com.zentazo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentazo.R;
import com.zentazo.models.FavouriteItem;

import java.util.ArrayList;

public class FavouriteListAdapter extends RecyclerView.Adapter<FavouriteListAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<FavouriteItem> favouriteItems;
    private OnItemClickListener onItemClickListener;

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favourite_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final FavouriteItem item = favouriteItems.get(position);
        holder.name.setText(item.getName());
        // Both branches are needed because a recycled holder keeps the visibility it had for its
        // previous item.
        if (item.isSelected()) {
            holder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
        }
        // The click listener is replaced on every bind, so it always reports the item and position
        // of the latest binding.
        holder.viewForeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return favouriteItems.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCheck;
        public TextView name;
        public RelativeLayout viewForeground;

        public MyViewHolder(View view) {
            super(view);
            ivCheck = view.findViewById(R.id.iv_check);
            name = view.findViewById(R.id.name);
            viewForeground = view.findViewById(R.id.view_foreground);
        }
    }

    public FavouriteListAdapter(Context context, ArrayList<FavouriteItem> favouriteItems, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.favouriteItems = favouriteItems;
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(FavouriteItem item, int position);
    }
}
