package com.ralvirix.baseclient.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

/**
 * Asks for the short atcode of a tag build. OK hands the typed code to the callback (the caller
 * adds prefix and suffix and checks it); Cancel reports a failure.
 */
public class ChooseAtcodeDialogFragment extends DialogFragment {

    String mTitle;
    AtcodeManager.StringCallback mCallback;

    public ChooseAtcodeDialogFragment() {
    }

    public ChooseAtcodeDialogFragment(String title, AtcodeManager.StringCallback callback) {
        mTitle = title;
        mCallback = callback;
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system recreates the dialog without its callback; the recreated screen asks again.
        if (mCallback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText code = new EditText(getActivity());
        code.setHint(R.string.atcode_choose_hint);

        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(code)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onFinishRequest(code.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onFailureRequest(getString(R.string.atcode_choose_fail));
                    }
                })
                .create();
    }
}
