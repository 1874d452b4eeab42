/*
 * Shows a poll with exactly two image answers. onCreateView parses the "args" JSON string and
 * picks one of two layouts by its "type". findAndInitViews then loads each answer's image, wires a
 * click handler per option and, depending on the event string given to the constructor, reveals
 * percentages and selection or correctness markers. Any exception while building the view falls
 * back to an error layout. A click calls the inherited vote only when the poll is unanswered and
 * open. When the event is not final and the answer's metadata carries both smsTo and smsMessage,
 * the click also calls voteSMS.
 */
package com.ralvirix.baseclient.v4.polls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPoll2TwoImagesFragment extends ShowPoll2Fragment {
	
	/**
	 * Only "args" and "room" go into the arguments bundle; the event is kept solely in the mEvent
	 * field.
	 */
	public ShowPoll2TwoImagesFragment(String argsString, String event, String room) {
		Bundle args = new Bundle();
		args.putString("args", argsString);
		args.putString("room", room);
		setArguments(args);
		
		mEvent = event;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			mArgsString = getArguments().getString("args");
			JSONObject jsonArgs = new JSONObject(mArgsString);

			// optString yields an empty string when "type" is absent, so a missing type selects
			// the plain two-image layout.
			if(jsonArgs.optString("type").equals("twoImageField")) {
				myView = inflater.inflate(R.layout.fragment_show_poll2_two_images_field, container, false);
				findAndInitViews(myView, jsonArgs);
			} else {
				myView = inflater.inflate(R.layout.fragment_show_poll2_two_images, container, false);
				findAndInitViews(myView, jsonArgs);
			}
		} catch(Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
		}
		return myView;
	}
	
	@Override
	protected void findAndInitViews(View v, JSONObject jsonArgs) throws JSONException {
		// The base class initialises its views first, and the branches below read its fields such
		// as mResult.
		super.findAndInitViews(v, jsonArgs);
		
		// Without an "answers" array, no image, click handler or marker is set up on either
		// option.
		if (jsonArgs.has("answers")) {
			JSONArray answers = jsonArgs.getJSONArray("answers");
			
			View option0= v.findViewById(R.id.option0);			
			ImageView option0Result = (ImageView) v.findViewById(R.id.option0Result);
			// Only indices 0 and 1 are read, so extra answers are ignored; optJSONObject returns
			// null for a missing index, and setImageForAnswer skips null.
			JSONObject jsonOption0 = answers.optJSONObject(0);
			setImageForAnswer(option0, jsonOption0);
			setOnClickAnswer(option0, option0Result, 0, jsonOption0);
			
			View option1= v.findViewById(R.id.option1);			
			ImageView option1Result = (ImageView) v.findViewById(R.id.option1Result);
			JSONObject jsonOption1 = answers.optJSONObject(1);
			setImageForAnswer(option1, jsonOption1);
			setOnClickAnswer(option1, option1Result, 1, jsonOption1);
			
			TextView txtPercentage1 = (TextView) v.findViewById(R.id.txtPercentage1);
			TextView txtPercentage0 = (TextView) v.findViewById(R.id.txtPercentage0);

			// In the answered state, an option's marker is shown whenever its "selected" key
			// exists, whatever its value, and the marker keeps the layout's default image.
			if (mEvent.equals("poll_answered_response2")) {
				// Cuando el poll es de tipo SMS no se muestra el porcentaje en la app.
				if(jsonOption0.has("percentage") && !(jsonOption0.has("metadata") && jsonOption0.optJSONObject("metadata").has("smsTo"))) {
					txtPercentage0.setVisibility(View.VISIBLE);
					// getInt throws JSONException for a non-numeric value, which propagates to
					// onCreateView and replaces the whole poll with the error layout.
					int percentage = jsonOption0.getInt("percentage");
					txtPercentage0.setText(percentage+"%");
				}
				
				// Cuando el poll es de tipo SMS no se muestra el porcentaje en la app.
				if(jsonOption1.has("percentage") && !(jsonOption1.has("metadata") && jsonOption1.optJSONObject("metadata").has("smsTo"))) {
					txtPercentage1.setVisibility(View.VISIBLE);
					int percentage = jsonOption1.getInt("percentage");
					txtPercentage1.setText(percentage+"%");
				}
				
				if(jsonOption0.has("selected")) {
					option0Result.setVisibility(View.VISIBLE);
				}
				
				if(jsonOption1.has("selected")) {
					option1Result.setVisibility(View.VISIBLE);
				}
				
			} else if (mEvent.equals("poll_final_response2")) {
				// Cuando el poll es de tipo SMS no se muestra el porcentaje en la app.
				if(jsonOption0.has("percentage") && !(jsonOption0.has("metadata") && jsonOption0.optJSONObject("metadata").has("smsTo"))) {
					txtPercentage0.setVisibility(View.VISIBLE);
					int percentage = jsonOption0.getInt("percentage");
					txtPercentage0.setText(percentage+"%");
				}
				
				// Cuando el poll es de tipo SMS no se muestra el porcentaje en la app.
				if(jsonOption1.has("percentage") && !(jsonOption1.has("metadata") && jsonOption1.optJSONObject("metadata").has("smsTo"))) {
					txtPercentage1.setVisibility(View.VISIBLE);
					int percentage = jsonOption1.getInt("percentage");
					txtPercentage1.setText(percentage+"%");
				}
				
				// In the final state, "selected" and "correct" are read with optBoolean, so a
				// missing key counts as false. For example, if option 0 is selected, mResult is
				// "loser" and option 1 is correct, option 0 gets the fail icon and colour and
				// option 1 gets the correct icon and colour.
				if(jsonOption0.optBoolean("selected")) {
					option0Result.setVisibility(View.VISIBLE);
					if (mResult.equals("won")) {
						option0Result.setImageResource(R.drawable.ico_usuario_acierto_image);
						txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
					} else if (mResult.equals("loser")) {
						option0Result.setImageResource(R.drawable.ico_usuario_falla_image);
						txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
					} else {
						option0Result.setImageResource(R.drawable.ico_usuario_seleccion_image);
						txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));
					}
					
					if(jsonOption1.optBoolean("correct")) {
						option1Result.setVisibility(View.VISIBLE);
						option1Result.setImageResource(R.drawable.ico_opcion_correcta_image);
						txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
					}
				} else if(jsonOption1.optBoolean("selected")) {	
					option1Result.setVisibility(View.VISIBLE);
					if (mResult.equals("won")) {
						option1Result.setImageResource(R.drawable.ico_usuario_acierto_image);
						txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
					} else if (mResult.equals("loser")) {
						option1Result.setImageResource(R.drawable.ico_usuario_falla_image);
						txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
					} else {
						option1Result.setImageResource(R.drawable.ico_usuario_seleccion_image);
						txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));
					}
					
					if(jsonOption0.optBoolean("correct")) {
						option0Result.setVisibility(View.VISIBLE);
						option0Result.setImageResource(R.drawable.ico_opcion_correcta_image);
						txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
					}
				}
			}
			
		}
	}
	
	/**
	 * Builds the URL as basePath + filename + ".medium." + ext: basePath "img/", filename "a1" and
	 * ext "jpg" give "img/a1.medium.jpg". An empty or missing basePath skips loading. The answer
	 * view is cast to ImageView, and a circular transform is added only when the
	 * circular_profile_images string resource equals "true".
	 */
	private void setImageForAnswer(View answerView, JSONObject jsonOption) throws JSONException {
		if (jsonOption != null && jsonOption.has("image")) {
			JSONObject imageOption = jsonOption.getJSONObject("image");
			String basePath = imageOption.optString("basePath");
			
			if(!basePath.equals("")) {
				String url = basePath+imageOption.getString("filename")+".medium."+imageOption.getString("ext");
				if(getActivity().getString(R.string.circular_profile_images).equals("true")) {
					Picasso.with(getActivity()).load(url)
					.fit()
					.centerCrop()
					.transform(new CircularTransformation())
					.into(((ImageView) answerView));
				} else {
					Picasso.with(getActivity()).load(url)
					.fit()
					.centerCrop()
					.into(((ImageView) answerView));						
				}
			}

		}
	}
	
	/**
	 * A null view gets no listener. The marker is shown as soon as vote is called, before any
	 * response arrives.
	 */
	protected void setOnClickAnswer(View answerView, 
			final ImageView imageOptionResult,
			final int index,
			final JSONObject answer) {
		
		 if(answerView != null){
			 answerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("poll2TwoImages", "click answer "+index);
					// Voting requires checkIfPollAlreadyAnswered to return -2, mIsAvailableToVote
					// to be set and a positive open time.
					if((AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2) && mIsAvailableToVote && getCurrentOpenTime() > 0) {
						vote(index);
						imageOptionResult.setVisibility(View.VISIBLE);
					} else {
						Log.d("poll2TwoImages", "poll already answered");
					}
					
					// The SMS path runs whether or not the vote above happened, and only outside
					// the final state.
					if(!mEvent.equals("poll_final_response2")) {
						JSONObject metadata = answer.optJSONObject("metadata");
						
						if(metadata != null && !(metadata.optString("smsTo").isEmpty()) && !(metadata.optString("smsMessage").isEmpty()))
							voteSMS(answer);
					}
				}
			});
		}
	}
}
