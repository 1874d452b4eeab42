/*
 * Binds poll answers from a JSON array to plain text rows, each with the answer text, an optional
 * percentage and a result icon, but no image. The event string given at construction decides which
 * rows get the icon. For "sh_poll2" it marks the stored answer and for "poll_answered_response2"
 * the answers flagged "selected". For "poll_final_response2" it marks the player's own answer,
 * coloured by the result string, or otherwise the correct answer.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll2NormalListAdapter extends BaseAdapter {

	private Context mContext;
	JSONArray mAnswers;
	String mEvent;
	String mResult;
	String mQuestionId;
	
	public Poll2NormalListAdapter(Context context, JSONArray answers, String event, String result, String questionID){
		this.mContext = context;
		this.mAnswers = answers;
		this.mEvent = event;
		this.mResult = result;
		this.mQuestionId = questionID;
	}
	
	@Override
	public int getCount() {
		return mAnswers.length();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = mAnswers.get(position);
		} catch (JSONException e) {
			Log.e("Poll2NormalListAdapter", "getItem", e);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View cView, ViewGroup parent) {
		
		LinearLayout itemView = null;
		if(cView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			itemView = (LinearLayout) inflater.inflate(R.layout.poll2_normal_list_item, parent,false);
		} else{
			itemView = (LinearLayout) cView;
		}
		
		// Positions past the array return the row without binding.
		if(mAnswers.length() > i){
			JSONObject jsonOption;
	
			try {
				jsonOption = this.mAnswers.getJSONObject(i);
				TextView txtOption = (TextView) itemView.findViewById(R.id.txtOption);
				// A missing "text" key throws here and leaves the rest of the row as it was.
				txtOption.setText(jsonOption.getString("text"));
				
				TextView txtPercentage = (TextView) itemView.findViewById(R.id.txtPercentage);
				
				boolean hasToShowPercentage = jsonOption.has("percentage");
				// "smsTo" in the metadata hides the percentage even when one is present.
				if(jsonOption.has("metadata") && (jsonOption.optJSONObject("metadata").has("smsTo")))
				{
					hasToShowPercentage = false;
				}
				
				if(hasToShowPercentage){
					txtPercentage.setVisibility(View.VISIBLE);
					int percentage = jsonOption.getInt("percentage");
					// For example, a percentage of 7 becomes "7%".
					String sPercentage = "" + percentage + "%";
					txtPercentage.setText(sPercentage);
				} else {
					// Only the visibility changes here; the old text stays in the hidden view.
					txtPercentage.setVisibility(View.GONE);
				}
				
				int checkIfPollAlreadyAnswered = AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId);
				
				ImageView optionResult = (ImageView) itemView.findViewById(R.id.optionResult);
				// Reset to hidden on every bind so recycled rows start without an icon.
				optionResult.setVisibility(View.GONE);

				
				if(this.mEvent.equals("sh_poll2")){
					// Only the row whose index equals the value returned for this question gets
					// the selection icon.
					if(checkIfPollAlreadyAnswered == i){
						
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion_normal);
					}
					
				} else if(this.mEvent.equals("poll_answered_response2")){
					if(jsonOption.has("selected")){
						
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion_normal);
					}
					
				} else if(this.mEvent.equals("poll_final_response2")){
					if(jsonOption.has("selected")){
						optionResult.setVisibility(View.VISIBLE);
						// "won" and "loser" pick the hit and miss icons with matching percentage
						// colours; any other result keeps the plain selection look.
						if(this.mResult.equals("won")){
							optionResult.setImageResource(R.drawable.ico_usuario_acierto_normal);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
						}
						else if(this.mResult.equals("loser")){
							optionResult.setImageResource(R.drawable.ico_usuario_falla_normal);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_fail));
						}
						else{
							optionResult.setImageResource(R.drawable.ico_usuario_seleccion_normal);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_selected));
						}
						
					} else {
						// Answers the player did not choose are marked only when "correct" is
						// true, and a missing flag counts as false.
						boolean isCorrect = jsonOption.optBoolean("correct");
						if(isCorrect){
							optionResult.setVisibility(View.VISIBLE);
							optionResult.setImageResource(R.drawable.ico_opcion_correcta_normal);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
						}
					}
				}
				
			}catch (Exception ex) {
				Log.e("Poll2ImageGridAdapter", "getView", ex);
			}
		}
		return itemView;
	}
}
