/*
 * Feeds single characters to an AdapterView, drawing each in a custom font and making cells whose
 * model is flagged blink by fading their alpha out and back in. getView reuses rows through a
 * ViewHolder kept in the view's tag, so the text view lookup, font assignment and animation are
 * created once per row view. Each bind sets the text, then starts or cancels that row's animation
 * according to the model's flag.
 */
package com.zentazo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

import com.zentazo.R;
import com.zentazo.models.PPUModel;
import com.zentazo.utils.AutoResizeTextView;

import java.util.ArrayList;

public class PPUInfoAdapter extends BaseAdapter {
    private ViewHolder holder;
    private Context mContext;
    private Typeface cgFont;
    private ArrayList<PPUModel> ppuInfoList;

    public PPUInfoAdapter(Context mContext, ArrayList<PPUModel> ppuInfoList) {
        this.mContext = mContext;
        this.ppuInfoList = ppuInfoList;
        // The font is loaded once per adapter and shared by every row.
        cgFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/CGFontwithnxbar1.ttf");
    }

    @Override
    public int getCount() {
        return ppuInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ppu_info_layout, null);
            holder.ppuCharTextView = convertView.findViewById(R.id.ppuCharTextView);
            holder.ppuCharTextView.setTypeface(cgFont);
            // With 600 ms per pass and REVERSE mode, the text fades out over 600 ms and back in
            // over the next 600 ms, a 1.2 s blink cycle that never stops on its own.
            holder.animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
            holder.animation.setDuration(600);
            holder.animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            holder.animation.setRepeatMode(Animation.REVERSE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PPUModel ppuModel = ppuInfoList.get(position);
        // The empty-string concatenation turns the char into a String so it is shown as text
        // rather than passed as an int.
        holder.ppuCharTextView.setText("" + ppuModel.getPPUChar());
        if (ppuModel.isAnimate()) {
            // Starting only when the animation has not begun or has ended keeps rebinding a
            // blinking row from restarting its fade mid-cycle.
            if (!holder.animation.hasStarted() || holder.animation.hasEnded()) {
                startAnimation(holder.animation, holder.ppuCharTextView);
            }
        } else {
            stopAnimation(holder.animation, holder.ppuCharTextView);
        }
        return convertView;
    }

    public void startAnimation(Animation anim, View v) {
        if (anim != null && v != null) {
            v.startAnimation(anim);
            v.setAnimation(anim);
        }
    }

    public void stopAnimation(Animation anim, View v) {
        if (anim != null && v != null) {
            anim.cancel();
            v.setAnimation(anim);
        }
    }

    class ViewHolder {
        AutoResizeTextView ppuCharTextView;
        Animation animation;
    }
}
