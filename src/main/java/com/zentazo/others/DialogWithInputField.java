/*
 * Shows the PPU id taken from the arguments and an editable name field. Save checks the name and
 * passes the dialog, the name and the id to the host activity through the interface. The host is
 * captured when the fragment attaches. Cancel only dismisses the dialog.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentazo.R;

/**
 * Asks for the name under which the PPU id from the "ppuId" argument is saved. Save hands both to
 * the host, which must implement DialogWithInputFieldInterface and dismisses the dialog once the
 * name is accepted.
 */
public class DialogWithInputField extends DialogFragment {
    private Context mContext;
    private DialogWithInputFieldInterface dialogWithInputFieldInterface;
    private Button btCancel, btSave;
    private EditText etPpuName;
    private TextView tvPpuId;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        // From API 23, the framework's onAttach(Context) also calls onAttach(Activity); the
        // version guard there keeps onAttachToContext from running twice.
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) only exists from API 23. Below that, setup happens here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        mContext = context;
        // Throws ClassCastException when the host activity does not implement
        // DialogWithInputFieldInterface.
        dialogWithInputFieldInterface = (DialogWithInputFieldInterface) mContext;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.custom_dialog_with_input_field_layout, null);
        // The "ppuId" argument must be set before the dialog is shown; without arguments,
        // getArguments returns null and this line throws.
        final String ppuId = getArguments().getString("ppuId");
        tvPpuId = view.findViewById(R.id.tv_ppu_id);
        tvPpuId.setText(ppuId);
        etPpuName = view.findViewById(R.id.et_ppu_name);
        btCancel = view.findViewById(R.id.bt_cancel);
        btSave = view.findViewById(R.id.bt_save);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ppuName = etPpuName.getText().toString();
                // A name made only of spaces is refused, but an accepted name is passed on
                // untrimmed, so "  Pump " arrives with its spaces.
                if (ppuName.trim().isEmpty()) {
                    Toast.makeText(mContext, getResources().getString(R.string.field_not_blank), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays open here; closing it is left to the host.
                    dialogWithInputFieldInterface.onSave(DialogWithInputField.this, ppuName, ppuId);
                }
            }
        });
        return view;
    }

    public interface DialogWithInputFieldInterface {
        void onSave(DialogWithInputField dialog, String ppuName, String ppuId);

    }
}
