/*
 * Fills the about layout with the current atcode's about text rendered as HTML and a version line
 * from Utilities.getVersions. Taps on the version line are counted on the fragment, and the fifth
 * calls the listener set through setDebugEnableListener.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

/**
 * About screen: the atcode's "about" text and the app version. Five taps on the version line
 * enable the debug mode through the DebugEnableListener.
 */
public class ShowAboutFragment extends BaseFragment {

    public interface DebugEnableListener {
        void onDebugEnable();
    }

    DebugEnableListener mDebugEnableListener;
    /**
     * Kept on the fragment, not on the view, so taps add up across view recreations of the same
     * instance.
     */
    int mVersionTaps = 0;

    public void setDebugEnableListener(DebugEnableListener listener) {
        mDebugEnableListener = listener;
    }

    public String getFragmentTag() {
        return "fragmentAbout";
    }

    @Override
    public String getFragmentPageName() {
        return "aboutPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            // Failures while inflating or filling the views show the generic error layout instead.
            v = inflater.inflate(R.layout.fragment_show_about, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowAboutFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) {
        String about = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optString("about");
        ((TextView) v.findViewById(R.id.about_text)).setText(Html.fromHtml(about));

        TextView version = (TextView) v.findViewById(R.id.about_version);
        version.setText(Utilities.getVersions(getActivity(), true, AtcodeManager.currentAtcode));
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fifth tap enables the debug mode; later taps do nothing more.
                mVersionTaps++;
                // Equality rather than at-least makes the call happen at most once per instance;
                // if no listener is set by the fifth tap, it never fires.
                if (mVersionTaps == 5 && mDebugEnableListener != null) {
                    mDebugEnableListener.onDebugEnable();
                }
            }
        });
    }
}
