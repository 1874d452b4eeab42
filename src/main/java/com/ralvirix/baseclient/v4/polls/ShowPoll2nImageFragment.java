/*
 * Shows an image poll with any number of answers in a grid. onCreateView reads the args and event
 * from the arguments bundle, inflates the grid layout, and findAndInitViews feeds the answers to a
 * Poll2ImageGridAdapter. A tap on a grid item votes by its position when the poll is unanswered
 * and the socket state is 1; otherwise it shows a connectivity message. Outside the final state, a
 * tap also calls voteSMS when the answer's metadata has both smsTo and smsMessage.
 */
package com.ralvirix.baseclient.v4.polls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPoll2nImageFragment extends ShowPoll2Fragment {
			
	public ShowPoll2nImageFragment() {
	}
			
	public ShowPoll2nImageFragment(String argsString, String event, String room) {
		Bundle args = new Bundle();
		args.putString("args", argsString);
		args.putString("room", room);
		// The event is stored in the bundle as well as the field, so onCreateView can restore it
		// from the arguments.
		args.putString("event", event);
		setArguments(args);
		
		mEvent = event;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			mArgsString = getArguments().getString("args");
			mEvent = getArguments().getString("event");
			JSONObject jsonArgs = new JSONObject(mArgsString);
			
			Log.d("poll2.nImage.json", jsonArgs.toString());
			
			myView = inflater.inflate(R.layout.fragment_show_poll2_nimage, container, false);			
			findAndInitViews(myView, jsonArgs);
		} catch(Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
		}
		return myView;
	}
	
	@Override
	protected void findAndInitViews(View v, JSONObject jsonArgs) throws JSONException {
		super.findAndInitViews(v, jsonArgs);
		
		// Defaults to an empty array, so a missing "answers" key yields an empty grid rather than
		// an exception.
		JSONArray answers = new JSONArray();
		if (jsonArgs.has("answers")) {
			answers = jsonArgs.getJSONArray("answers");
		}
		
		Log.d("poll2."+mQuestionId, "evento "+mEvent);
		Poll2ImageGridAdapter pollAdapter = new Poll2ImageGridAdapter(getActivity(), answers, mEvent,
				mResult, mQuestionId, false,
				mActivity.getString(R.string.circular_profile_images).equals("true"));

		GridView gridView = (GridView) v.findViewById(R.id.gridResults);
		gridView.setVisibility(View.VISIBLE);
		gridView.setAdapter(pollAdapter);
		
		Utilities.setGridViewHeightBasedOnChildren(gridView, 3);
		
		// The anonymous listener can only capture an effectively final variable, and answers is
		// reassigned above, so it is copied here.
		final JSONArray finalAnswers = answers;
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			
				boolean hasOffset = AtcodeManager.hasServerOffset(mActivity);		
				Log.d("poll2", "offset "+hasOffset);
				Log.d("poll2", "click position "+position);
										
				// When AtcodeManager reports no server offset, the open-time check is bypassed and
				// only the already-answered check (result -2) applies.
				if((AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2) && 
						((mIsAvailableToVote && getCurrentOpenTime() > 0) || !hasOffset)) {		
										
					final View poll2Status = myView.findViewById(R.id.poll2_status);
					final TextView poll2StatusText = (TextView) myView.findViewById(R.id.poll2_status_text);
					
					// 1 = socket connected
					if (IamatConnectionManager.getSocketIOState() == 1) {
						((MainActivity)mActivity).debug("Click");
						vote(position);
						poll2Status.setVisibility(View.VISIBLE);
						poll2StatusText.setVisibility(View.VISIBLE);
						poll2StatusText.setText(getString(R.string.poll2_sending));
						
						// Here v is the tapped grid item, not the fragment root, so the selection
						// icon appears on that cell immediately.
						ImageView optionResult = (ImageView) v.findViewById(R.id.optionResult);
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion_image);
					} else {
						poll2Status.setVisibility(View.VISIBLE);
						poll2StatusText.setVisibility(View.VISIBLE);
						poll2StatusText.setText("Tenes problemas de conectividad, intentá nuevamente");
					}
				}
				
				// This path runs whatever the vote outcome and uses the same position to index the
				// answers array that was given to the adapter.
				if(!mEvent.equals("poll_final_response2")) {
					JSONObject metadata = finalAnswers.optJSONObject(position).optJSONObject("metadata");					
					if(metadata != null && !(metadata.optString("smsTo").isEmpty()) && !(metadata.optString("smsMessage").isEmpty()))
						voteSMS(finalAnswers.optJSONObject(position));
				}
			}
		});
	}
	
	private int calcColumns(int answers) {
		int columns = answers % 2 == 0 ? 2 : 3;
		return columns;
	}	
}
