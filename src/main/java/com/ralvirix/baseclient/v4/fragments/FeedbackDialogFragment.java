package com.ralvirix.baseclient.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.ralvirix.baseclient.v4.R;

/**
 * Question pushed by the operator (sh_user_text): a dialog with a text field; Send posts the
 * answer like the feedback screen.
 */
public class FeedbackDialogFragment extends DialogFragment {

    public FeedbackDialogFragment() {
    }

    public FeedbackDialogFragment(String question) {
        // Kept in the arguments so a recreated dialog still has its question.
        Bundle args = new Bundle();
        args.putString("msg", question);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String question = getArguments().getString("msg");
        final EditText text = new EditText(getActivity());
        text.setHint(R.string.feedback_hint);

        return new AlertDialog.Builder(getActivity())
                .setMessage(question)
                .setView(text)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShowFeedbackFragment.sendFeedback(getActivity(), question, text.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
