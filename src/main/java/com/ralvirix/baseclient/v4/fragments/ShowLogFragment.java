/*
 * Shows a list of strings in a TextView, one per line. The list passed to the constructor is kept
 * by reference, so entries a caller adds later appear after refreshFragment rebinds the view kept
 * from onCreateView.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;

import java.util.ArrayList;

public class ShowLogFragment extends BaseFragment {

    @Override
    public String getFragmentPageName() {
        return "";
    }

    ArrayList<String> mLog;
    View mView;

    public ShowLogFragment() {
        this(new ArrayList<String>());
    }

    /**
     * The list lives only in this field; a fragment recreated through the no-argument constructor
     * starts with an empty log.
     */
    public ShowLogFragment(ArrayList<String> log) {
        super();
        mLog = log;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_log, container, false);
            mView = v;
            findAndInitViews(v);
        } catch (Exception e) {
            // Inflation or binding failures fall back to the error layout without logging.
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
        }
        return v;
    }

    @Override
    public void refreshFragment() {
        if (mView != null) {
            findAndInitViews(mView);
        }
    }


    /**
     * Each entry is followed by a newline, so ["a", "b"] gives "a\nb\n" and an empty list gives
     * "".
     */
    protected void findAndInitViews(View v) {
        String listString = "";

        for (String s : mLog) {
            listString += s + "\n";
        }
        TextView txt = (TextView) v.findViewById(R.id.sh_text_recieved);
        txt.setText(listString);
    }


    public String getFragmentTag() {
        return "LOG_FRAGMENT";
    }


}
