/*
 * Shows the user's opened chats as a list and opens the attendees section from a new-chat button.
 * View setup fills the list first from ChatManager's static opened-chat IDs, then from messages
 * that getMessages either returns at once or delivers later through its callback. Each message
 * string starts an attendees load, and when that load answers, the user IDs drawn from those
 * messages become the list's rows. A load counter makes sure only the newest load redraws the
 * list. A refresh repeats the same setup on the stored root view.
 */
package com.ralvirix.baseclient.v4.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

import java.util.ArrayList;

import org.json.JSONException;

public class ShowChatsListFragment extends BaseFragment {

    View mView;
    ListView mPeopleListView;
    ChatsOpenedListViewAdapter mAttendeesListAdapter;
    /**
     * Counts attendee loads; each load keeps its own number so its callback can tell whether a
     * newer load has started since.
     */
    int mLoads;


    public String getFragmentTag() {
        return "fragmentChatList";
    }

    @Override
    public String getFragmentPageName() {
        return "peoplelistfragment";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View setup runs inside the try, so an exception from findAndInitViews also falls back to
        // the error layout.
        try {
            mView = inflater.inflate(R.layout.fragment_show_chats_list, container, false);
            findAndInitViews(mView);
            return mView;
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPeopleListFragment", e);
            return mView;
        }
    }

    private void showListView(ArrayList<String> arrayIDs, final View v) {
        // A new adapter is built on every call, so each load replaces the rows rather than adding
        // to them.
        mAttendeesListAdapter = new ChatsOpenedListViewAdapter((MainActivity) getActivity(), arrayIDs);
        mPeopleListView = (ListView) v.findViewById(R.id.people_list);
        if (mPeopleListView != null)
            mPeopleListView.setAdapter(mAttendeesListAdapter);
        else
            mPeopleListView.setVisibility(View.GONE);
    }


    private void listChatsStarted(final String messages, final View v) throws JSONException {
        // Example: returned messages take load 1 and callback messages take load 2, leaving mLoads
        // at 2; if load 1's attendees answer later, 1 != 2 and that answer is skipped.
        final int load = ++mLoads;
        ChatManager.getAttendees(getActivity(), new ChatManager.AttendeesCallback() {
            @Override
            public void onAtendees(String attendees) {
                // The cached and the fresh messages each load attendees; an older answer arriving last is dropped.
                if (load != mLoads) return;
                ArrayList<String> arrayIDs = ChatManager.getUserIDsListFromMessages(getActivity(), messages);
                showListView(arrayIDs, v);
            }
        });
    }

    public void findAndInitViews(final View v) {

        Button newChatButton = (Button) v.findViewById(R.id.newChat);
        newChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSection("attendees");
            }
        });

        // Known opened chats are shown at once, so the list has rows before any messages arrive.
        if (ChatManager.openedChatIDsList != null && ChatManager.openedChatIDsList.size() > 0) {
            showListView(ChatManager.openedChatIDsList, v);
        }

        // Messages may come back both as the return value and through the callback; each non-null
        // string goes through listChatsStarted.
        String data = ChatManager.getMessages(getActivity(), new ChatManager.MessagesCallback() {
            @Override
            public void onMessages(String response) {
                if (response != null) {
                    try {
                        listChatsStarted(response, v);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (data != null) {
            try {
                listChatsStarted(data, v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshFragment() {
        // Repeats the full view setup on the stored root, reattaching the button listener and
        // reloading messages.
        findAndInitViews(mView);
        super.refreshFragment();
    }


}
