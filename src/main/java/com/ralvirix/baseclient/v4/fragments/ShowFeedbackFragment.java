/*
 * Shows the question with a text field and a send button. Sending posts the typed text together
 * with the question through ApiCalls.sendUserMsg for the current atcode and reports the result as
 * a toast.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;

/**
 * Feedback form: the "msg" argument is the question; the answer is sent as a user message.
 */
public class ShowFeedbackFragment extends BaseFragment {

    public String getFragmentTag() {
        return "fragmentFeedback";
    }

    @Override
    public String getFragmentPageName() {
        return "feedbackPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_feedback, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowFeedbackFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) {
        // Without arguments this throws, and onCreateView shows the error layout instead.
        final String question = getArguments().getString("msg");
        final EditText text = (EditText) v.findViewById(R.id.feedback_text);
        ((TextView) v.findViewById(R.id.feedback_question)).setText(question);

        v.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback(getActivity(), question, text.getText().toString());
                // The field is cleared as soon as the request starts, before the server answers,
                // so after a failure toast the typed text is already gone.
                text.setText("");
            }
        });
    }

    /**
     * Posts the answer to the current atcode and shows the result as a toast. Also used by
     * FeedbackDialogFragment.
     */
    static void sendFeedback(Context context, String question, String msg) {
        // The application context is used because the reply arrives later, so the toasts do not
        // depend on the activity still existing.
        final Context ctx = context.getApplicationContext();
        try {
            // The current atcode is read when the request is made, not when the screen was built.
            ApiCalls.sendUserMsg(AtcodeManager.currentAtcode, question, msg, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(ctx, R.string.feedback_sent, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(String responseBody, Throwable error) {
                    Toast.makeText(ctx, R.string.there_was_an_error_please_try_again, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Errors thrown while starting the request are only logged; no toast appears for them.
            Log.e("feedback", "sendUserMsg", e);
        }
    }
}
