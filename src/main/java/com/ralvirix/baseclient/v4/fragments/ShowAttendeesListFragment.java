/*
 * Loads attendees asynchronously through ChatManager and, when data arrives, builds a new
 * AttendeesListViewAdapter over it and sets it on the list. refreshFragment reruns the same load
 * on the stored root view, and searchImplemented reports true so search is offered for this
 * screen.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter;
import com.ralvirix.baseclient.v4.chat.ChatManager;

/**
 * Shows the attendees loaded by ChatManager as a list that the action bar search filters.
 */
public class ShowAttendeesListFragment extends BaseFragment {

    ListView mAttendeesListView;
    /**
     * Null until the first successful load, and replaced by a new adapter on every later one.
     */
    public AttendeesListViewAdapter mAttendeesListAdapter;

    /**
     * The root view is stored so refreshFragment can reload into the same list.
     */
    View mView;

    public String getFragmentTag() {
        return "fragmentAttendeesList";
    }

    @Override
    public String getFragmentPageName() {
        return "attendeeslistfragment";
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_attendees_list, container, false);
            findAndInitViews(mView);
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowAttendeesListFragment", e);
        }
        return mView;
    }

    public void findAndInitViews(View v) {
        mAttendeesListView = (ListView) v.findViewById(R.id.attendees_list);

        ChatManager.getAttendees(getActivity(), new ChatManager.AttendeesCallback() {
            @Override
            public void onAtendees(String attendees) {
                // A failed load (null) or a reply after detaching leaves the list as it was.
                if (attendees != null && isAdded()) {
                    // Each reply replaces the whole adapter rather than updating the old one.
                    mAttendeesListAdapter = new AttendeesListViewAdapter((MainActivity) getActivity(), attendees);
                    mAttendeesListView.setAdapter(mAttendeesListAdapter);
                }
            }
        });
    }

    @Override
    public void refreshFragment() {
        // The base refreshFragment is empty, so the reload is the whole refresh.
        findAndInitViews(mView);
        super.refreshFragment();
    }
}
