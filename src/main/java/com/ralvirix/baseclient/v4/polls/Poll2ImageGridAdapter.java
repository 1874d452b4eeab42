/*
 * Binds poll answers from a JSON array to grid cells, each with an optional image, the answer
 * text, an optional percentage and a result icon. The event string given at construction decides
 * how the icon is chosen. For "sh_poll2" it marks the stored answer, for "poll_answered_response2"
 * it follows the "selected" flag, and for "poll_final_response2" it uses the selected flag, the
 * result string and the "correct" flag. Cells are recycled, so each bind restores the percentage
 * colour and hides the icon before deciding again.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll2ImageGridAdapter extends BaseAdapter {

	private Context mContext;
	JSONArray mAnswers;
	String mEvent;
	String mResult;
	String mQuestionID;
	boolean mHideBorder = true;
	boolean mCircularImage = true;
	
	public Poll2ImageGridAdapter(Context context, JSONArray answers, String event, String result, String questionID, boolean hideBorder, boolean circularImage){
		this.mContext = context;
		this.mAnswers = answers;
		this.mEvent = event;
		this.mResult = result;
		this.mQuestionID = questionID;
		this.mHideBorder = hideBorder;
		this.mCircularImage = circularImage;
	}
	
	@Override
	public int getCount() {
		return mAnswers.length();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item =  mAnswers.get(position);
		} catch (JSONException e) {
			Log.e("Poll2ImageGridAdapter", "getItem", e);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		
		LinearLayout itemView = null;
		
		if(cView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			itemView = (LinearLayout) inflater.inflate(R.layout.poll2_image_list_item, parent,false);
			TextView newPercentage = (TextView) itemView.findViewById(R.id.txtPercentage);
			// Saves the layout's original percentage colours in the view's tag on first inflation,
			// so every later bind can restore them.
			newPercentage.setTag(newPercentage.getTextColors());
		} else{
			itemView = (LinearLayout) cView;
		}
		
		if(mAnswers.length() > position){
			JSONObject jsonOption;
			
			try {
				jsonOption = this.mAnswers.getJSONObject(position);
				
				// Obtención del imageView y procesamiento de la imagen
				ImageView imgOption = (ImageView) itemView.findViewById(R.id.optionImage);
				
				//Estableciendo imagen para la opción
				setImageForAnswer(imgOption, jsonOption);
				
				// Paints the image background fully transparent so no border shows around it.
				if(this.mHideBorder)
					imgOption.setBackgroundColor(Color.parseColor("#00000000"));
				
				//Estableciendo el texto para la opción
				TextView txtOption = (TextView) itemView.findViewById(R.id.txtOption);
				// getString throws when "text" is missing, which skips the rest of this cell's
				// binding.
				txtOption.setText(jsonOption.getString("text"));
				
				TextView txtPercentage = (TextView) itemView.findViewById(R.id.txtPercentage);
				// Restores the saved colours, since a recycled cell may still carry the correct,
				// fail or selected colour from an earlier answer.
				txtPercentage.setTextColor((ColorStateList) txtPercentage.getTag());
				
				boolean hasToShowPercentage = jsonOption.has("percentage");
				// Answers whose metadata holds "smsTo" show no percentage. If "metadata" exists
				// but is not an object, optJSONObject returns null and the call throws into the
				// catch below.
				if(jsonOption.has("metadata") && (jsonOption.optJSONObject("metadata").has("smsTo")))
				{
					hasToShowPercentage = false;
				}
				
				if(hasToShowPercentage){
					txtPercentage.setVisibility(View.VISIBLE);
					int percentage = jsonOption.getInt("percentage");
					String sPercentage = "" + percentage + "%";
					txtPercentage.setText(sPercentage);
				} else {
					txtPercentage.setText("");
					txtPercentage.setVisibility(View.GONE);
				}
				int checkIfPollAlreadyAnswered = AtcodeManager.checkIfPollAlreadyAnswered(mQuestionID);
				ImageView optionResult = (ImageView) itemView.findViewById(R.id.optionResult);
				// Hidden first so a recycled cell never keeps an old icon; each branch below only
				// turns it on.
				optionResult.setVisibility(View.GONE);
				
				if(this.mEvent.equals("sh_poll2")){
					// The value from AtcodeManager is compared directly with this cell's position,
					// so only the cell at that index gets the selection icon.
					if(checkIfPollAlreadyAnswered == position){
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion_image);
					}
					
				} else if(this.mEvent.equals("poll_answered_response2")){
	
					if(jsonOption.has("selected")){
						
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion_image);
					}
					
				} else if(this.mEvent.equals("poll_final_response2")){
					if(jsonOption.has("selected")){
						optionResult.setVisibility(View.VISIBLE);
						// For the player's own answer, "won" gives the correct icon and colour,
						// "loser" gives the fail ones, and any other result gives the plain
						// selection ones.
						if(this.mResult.equals("won")){
							optionResult.setImageResource(R.drawable.ico_usuario_acierto_image);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
						}
						else if(this.mResult.equals("loser")){
							optionResult.setImageResource(R.drawable.ico_usuario_falla_image);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_fail));
						}
						else{
							optionResult.setImageResource(R.drawable.ico_usuario_seleccion_image);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_selected));
						}
						
					} else {
						// An answer the player did not choose is marked only when "correct" is
						// true; optBoolean reads a missing key as false.
						boolean isCorrect = jsonOption.optBoolean("correct");
						if(isCorrect){
							optionResult.setVisibility(View.VISIBLE);
							optionResult.setImageResource(R.drawable.ico_opcion_correcta_image);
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
	
	/**
	 * Loads the answer image from a URL built as basePath + filename + "." + first format + "." +
	 * ext. For basePath "img/", filename "opt1", formats ["small"] and ext "png", that gives
	 * "img/opt1.small.png". Without "image" or "formats" nothing is requested, and an empty
	 * formats array throws JSONException to the caller.
	 */
	private void setImageForAnswer(View view, JSONObject answer) throws JSONException{
		if(answer.has("image")){
			JSONObject image = answer.getJSONObject("image");
			if(image.has("formats")){
				
				JSONArray imageFormats = image.getJSONArray("formats");
				String format = imageFormats.getString(0);
			
				String strImg =  image.getString("basePath") + image.getString("filename") + "." + format + "." + image.getString("ext");
				// Circular mode crops the image to fill the view before rounding it; otherwise the
				// whole image is fitted inside the view.
				if(mCircularImage)
				{
					Picasso.with(mContext)
					.load(strImg)
					.fit()
					.centerCrop()
					.transform(new CircularTransformation())
					.into((ImageView)view);
				}
				else{
					Picasso.with(mContext)
					.load(strImg)
					.fit()
					.centerInside()
					.into((ImageView)view);
				}
					
			}
		}
	}
}
