package com.ralvirix.baseclient.v4.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.R;

/**
 * Base of every screen shown by MainActivity: title, tag, analytics page name, refresh, search and
 * share hooks that the subclasses override.
 */
public class BaseFragment extends Fragment {

    protected String mTitle;

    public String getFragmentPageName() {
        return getClass().getSimpleName();
    }

    public String getFragmentTag() {
        return getClass().getSimpleName();
    }

    public void setFragmentTitle(String title) {
        mTitle = title;
    }

    public String getFragmentTitle() {
        return mTitle;
    }

    public void refreshFragment() {
    }

    public void refreshFragment(String id) {
        refreshFragment();
    }

    public boolean searchImplemented() {
        return false;
    }

    public String getSearchDeeplink(String searchTerm) {
        return null;
    }

    // Items from a premium room show the marker view (id premium_label) when the layout has one.
    public void showPremiumLabel(View v, String room) {
        View label = v != null ? v.findViewById(R.id.premium_label) : null;
        if (label != null)
            label.setVisibility(room != null && !room.equals("") ? View.VISIBLE : View.GONE);
    }

    public void trackEvent(String atcode, String category, String label) {
        if (getActivity() != null)
            GoogleAnalyticsManager.sendEventToAnalytics(getActivity(), atcode, category, label);
    }

    public boolean canShareContent() {
        return false;
    }

    public String getShareURL() {
        return "";
    }

    public String getShareImageURL() {
        return "";
    }

    public String getShareCaption() {
        return "";
    }
}
