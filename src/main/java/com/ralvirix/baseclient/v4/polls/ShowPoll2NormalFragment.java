/*
 * Shows a poll as a list of answers in the order they are received and turns a tap on a row into a
 * vote. The constructor stores the JSON string and the event name under "args" and "event", and
 * onCreateView reads them back, inflates the layout and calls findAndInitViews, showing the error
 * layout on any exception. findAndInitViews runs the base setup, binds Poll2NormalListAdapter,
 * sizes the list to its rows and installs a click handler that votes through the inherited vote
 * method and may also send an SMS vote.
 */
package com.ralvirix.baseclient.v4.polls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPoll2NormalFragment extends ShowPoll2Fragment {

    public ShowPoll2NormalFragment() {
    }

    public ShowPoll2NormalFragment(String argsString, String eventName, String room) {
        Bundle args = new Bundle();
        args.putString("args", argsString);
        args.putString("room", room);
        // The key here is "event", unlike the "eventName" key used by the image poll fragment, and
        // onCreateView reads this same key back.
        args.putString("event", eventName);
        setArguments(args);
        mEvent = eventName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // With the no-argument constructor there are no arguments, so this throws and the
            // catch shows the error layout.
            mArgsString = getArguments().getString("args");
            mEvent = getArguments().getString("event");
            JSONObject jsonArgs = new JSONObject(mArgsString);

            myView = inflater.inflate(R.layout.fragment_show_poll2_normal, container, false);

            findAndInitViews(myView, jsonArgs);
        }
        catch (Exception e){
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
        }

        return myView;

    }


    @Override
    protected void findAndInitViews(View v, JSONObject jsonArgs) throws JSONException {

        super.findAndInitViews(v, jsonArgs);

        // A missing "answers" key leaves an empty array, which gives an empty list with no
        // clickable rows.
        JSONArray answersJson = new JSONArray();
        if( jsonArgs.has("answers")) {
            answersJson = jsonArgs.getJSONArray("answers");
        }

        Log.d("poll2."+mQuestionId, "evento " + mEvent);

        // ADAPTER
        Poll2NormalListAdapter pollAdapter = new Poll2NormalListAdapter(getActivity(),answersJson, mEvent, mResult, mQuestionId);

        ListView listView = (ListView) v.findViewById(R.id.poll2_list_container);

        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(pollAdapter);

        // ADJUST LISTVIEW HEIGHT
        Utilities.setListViewHeightBasedOnChildren(listView);

        // ON CLICK LISTENER
        final JSONArray finalAnswersJson = answersJson;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> argumentParent, View argumentView, int argumentPosition, long argumentId)
            {

                boolean mOffset = AtcodeManager.hasServerOffset(mActivity);
                Log.d("poll2", "offset " + mOffset);

                Log.d("poll2", "click position " + argumentPosition);

                // -2: ENCUESTA TODAVIA SIN RESPONDER
                if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2
                        && (mIsAvailableToVote && getCurrentOpenTime() > 0 || mOffset == false)
                        ) {

                    View statusView = myView.findViewById(R.id.poll2_status);
                    TextView textView = (TextView) myView.findViewById(R.id.poll2_status_text);
                    // 1: SOCKET CONECTADO
                    if (IamatConnectionManager.getSocketIOState() == 1) {
                        // The list is not reordered, so the row position is also the index into
                        // the original answers array.
                        vote(argumentPosition);
                        statusView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(getString(R.string.poll2_sending));

                        ImageView optionResult = (ImageView)argumentView.findViewById(R.id.optionResult);
                        optionResult.setVisibility(View.VISIBLE);
                        // Only the tapped row gets the selection icon, and only after vote has
                        // been called while the socket is connected.
                        optionResult.setImageResource(R.drawable.ico_usuario_seleccion_normal);

                    } else {
                        statusView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("Tenes problemas de conectividad, intentá nuevamente");
                    }

                }

                // SMS votes are skipped for the "poll_final_response2" event. Otherwise they are
                // sent for any answer with non-empty smsTo and smsMessage, whatever the outcome of
                // the socket vote.
                if (!mEvent.equals("poll_final_response2")) {
                    JSONObject answerJsonMetadata = finalAnswersJson.optJSONObject(argumentPosition).optJSONObject("metadata");
                    if (answerJsonMetadata != null
                            && !answerJsonMetadata.optString("smsTo").isEmpty()
                            && !answerJsonMetadata.optString("smsMessage").isEmpty()) {
                        voteSMS(finalAnswersJson.optJSONObject(argumentPosition));
                    }
                }
            }
        });

    }

}
