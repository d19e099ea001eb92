/*
 * Dialog offering two choices, showing the language hint or turning Chinese on or off, and
 * reporting the chosen one to the host activity as a SelectedLanguageOptions value. The two text
 * views behave as a pair of radio options: tapping one marks it selected with a check drawable and
 * clears the other. Done closes the dialog and then reports whichever option is selected; with
 * neither chosen it only closes. The host is captured on attach and must implement
 * SelectedLanguageInterface.
 */
package com.zentazo.others;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentazo.R;
import com.zentazo.SelectedLanguageOptions;

public class SelectedLanguageDialog extends DialogFragment {
    private Context mContext;
    private SelectedLanguageInterface selectedLanguageInterface;
    private Button btCancel, btDone;
    private TextView tv_selected_ppu_lang, tv_turn_on_off_chinese;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload runs; on later versions onAttach(Context) does the
        // setup, and this check keeps it from running twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        mContext = context;
        // The cast throws ClassCastException if the host does not implement
        // SelectedLanguageInterface.
        selectedLanguageInterface = (SelectedLanguageInterface) mContext;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_selected_language_list_dialog_layout, null);
        Bundle bundle = getArguments();
        tv_selected_ppu_lang = view.findViewById(R.id.tv_selected_ppu_lang);
        // Both options start unselected, so Done reports nothing until the user taps one.
        tv_selected_ppu_lang.setSelected(false);
        tv_turn_on_off_chinese = view.findViewById(R.id.tv_turn_on_off_chinese);
        tv_turn_on_off_chinese.setSelected(false);
        btCancel = view.findViewById(R.id.bt_cancel);
        btDone = view.findViewById(R.id.bt_done);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_turn_on_off_chinese.setText(mContext.getResources().getString(R.string.select_chinese_lang));
        tv_selected_ppu_lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_selected_ppu_lang.setSelected(true);
                tv_turn_on_off_chinese.setSelected(false);
                // The check drawable goes in the right-hand slot and the other option's drawables
                // are cleared, so only the selected option shows a check.
                tv_selected_ppu_lang.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
                tv_turn_on_off_chinese.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        });
        tv_turn_on_off_chinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_selected_ppu_lang.setSelected(false);
                tv_turn_on_off_chinese.setSelected(true);
                tv_turn_on_off_chinese.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
                tv_selected_ppu_lang.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        });
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the host is told, so the host receives a dialog that
                // is already being dismissed.
                dismiss();
                if (tv_selected_ppu_lang.isSelected()) {
                    selectedLanguageInterface.done(SelectedLanguageDialog.this, SelectedLanguageOptions.LANGUAGE_HINT);
                } else if (tv_turn_on_off_chinese.isSelected()) {
                    selectedLanguageInterface.done(SelectedLanguageDialog.this, SelectedLanguageOptions.TURN_ON_OFF_CHINESE);
                }
            }
        });
        return view;
    }

    public interface SelectedLanguageInterface {
        void done(SelectedLanguageDialog dialog, SelectedLanguageOptions selectedLanguageOptions);

    }
}
