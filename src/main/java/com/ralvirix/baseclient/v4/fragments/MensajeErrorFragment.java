/*
 * Shows one message string in a full-screen layout. The text comes from the constructor and is
 * written to the saved state. When the field is empty, onCreateView reads it back, so a recreated
 * instance still shows it.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;

/**
 * Full-screen message (connection limit, offline). The message is kept in a field because
 * MainActivity.replaceFragment sets null arguments.
 */
public class MensajeErrorFragment extends BaseFragment {

    String mMessage;

    public MensajeErrorFragment() {
    }

    public MensajeErrorFragment(String message) {
        mMessage = message;
    }

    public String getFragmentTag() {
        return "fragmentMensajeError";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mensajeErrorMessage", mMessage);
    }

    @Override
    public String getFragmentPageName() {
        return "mensajeErrorPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Only a null field is restored, so a message given to the constructor wins over any saved
        // one.
        if (mMessage == null && savedInstanceState != null) {
            mMessage = savedInstanceState.getString("mensajeErrorMessage");
        }
        // Any exception while inflating or filling the layout, such as a missing
        // mensaje_error_text view, shows the generic error layout instead.
        try {
            v = inflater.inflate(R.layout.fragment_mensaje_error, container, false);
            ((TextView) v.findViewById(R.id.mensaje_error_text)).setText(mMessage);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "MensajeErrorFragment", e);
        }
        return v;
    }
}
