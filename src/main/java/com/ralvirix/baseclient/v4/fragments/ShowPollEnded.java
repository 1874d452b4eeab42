/*
 * Shows a poll that can no longer be answered, either as finished or with its results. newInstance
 * stores a JSON string whose "event" picks the mode and whose "data" object holds the poll.
 * findAndInitViews reads both, and getPollInfo fills the shared option, image and percentage
 * lists. The views are then built from those lists: as an image grid when any image entries exist,
 * or else as a list of disabled option rows. refreshFragment repeats the whole pass, clearing the
 * lists and the option container first so nothing is duplicated.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.PollImageGridAdapter;
import com.ralvirix.baseclient.v4.adapters.ShPollOptionItem;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPollEnded extends BaseFragment {

	@Override
	public String getFragmentPageName() {
		return "";
	}

	// Data
	protected boolean hasAnswered = false;
	protected boolean hasLeft = false;

	/**
	 * Percentages per option as strings, in option order; null when the data has no "results".
	 */
	ArrayList<String> mResults = new ArrayList<String>();
	private boolean mPollResult = false;

	// Strings
	private String mQuestion;
	/**
	 * Index of the option the user picked, as a string, or null when the data has no "answered"
	 * key.
	 */
	private String mAnswered;

	// Arrays con labels y otros opciones
	ArrayList<String> mOptions;
	ArrayList<String> mImageOptions;

	// Views
	private View myView;
	protected TextView pollQuestion;
	protected TextView countDownLabel;
	protected TextView timeToAnswer;
	protected GridView gridView;
	protected LinearLayout optionsContainer;
	protected TextView pollFinished;
	protected ShPollOptionItem selectedOption;
	protected TextView comienzaEn;
	protected ArrayList<ShPollOptionItem> items;

	public ShowPollEnded() {
		// Empty constructor
		mOptions = new ArrayList<String>();
		mImageOptions = new ArrayList<String>();
	}

	protected void getPollInfo(String argsString) {
		mOptions.clear();
		mImageOptions.clear();
		// A fresh list, since an earlier pass may have set this field to null.
		mResults = new ArrayList<String>();

		try {

			JSONObject args = new JSONObject(argsString);

			if (args.has("question")) {
				mQuestion = args.getString("question");
			} else {
				mQuestion = "Pregunta: (default)";
			}
			if (args.has("answered")) {
				mAnswered = args.getString("answered");
			} else {
				mAnswered = null;
			}
			// Rellenamos las opciones (todos los poll tienen)
			JSONArray jsonOpt = args.getJSONArray("responses");
			for (int i = 0; i < jsonOpt.length(); i++) {
				// Entries must be JSON strings; any other type throws ClassCastException, which is
				// not caught by this method's JSONException handler.
				String option = (String) jsonOpt.get(i);
				mOptions.add(option);
			}

			// Rellenamos los imageId (no todos los poll tienen)
			if (args.has("imageResponses") && !args.isNull("imageResponses")) {
				JSONArray jsonImOpt = args.getJSONArray("imageResponses");

				for (int i = 0; i < jsonImOpt.length(); i++) {
					// An empty-string entry adds an empty placeholder so image ids stay at the
					// same index as their options; an object without "id" adds nothing.
					if (!(jsonImOpt.get(i).toString()).equals("")) {
						JSONObject jsonImageData = jsonImOpt.getJSONObject(i);
						if (jsonImageData.has("id")) {
							String imgOption = jsonImageData.getString("id");
							mImageOptions.add(imgOption);
						}
					} else {
						mImageOptions.add("");
					}
				}
			}
			// trae una lista con la cantidad de votos de cada alternativa
			if (args.has("results")) {
				ArrayList<String> results = new ArrayList<String>();
				JSONArray jsonRes = args.getJSONArray("results");
				for (int i = 0; i < jsonRes.length(); i++) {
					// Vote counts must be JSON integers; they are turned into strings here and
					// parsed back when summed.
					String option = "" + (Integer) jsonRes.get(i);
					results.add(option);
				}

				Iterator<String> iterator = results.iterator();
				int cantVotos = 0;
				while (iterator.hasNext()) {
					String voto = iterator.next();
					cantVotos += Integer.valueOf(voto);
				}
				int porcentaje;
				int acumulado = 0;

				// Each option except the last gets its truncated share, and the last takes
				// whatever is left, so the list sums to 100. For votes 1,1,1 the total is 3: the
				// first two get 33 each and the last gets 100-66=34. With zero total votes the
				// division gives NaN, which casts to 0, so the last option shows 100.
				for (int i = 0; i < results.size(); i++) {
					String voto = results.get(i);
					if (i == results.size() - 1) {
						mResults.add("" + (100 - acumulado));
					} else {
						porcentaje = (int) (Double.valueOf(voto) / cantVotos * 100);
						acumulado += porcentaje;
						mResults.add("" + porcentaje);
					}
				}
			} else {
				mResults = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			myView = inflater.inflate(R.layout.fragment_show_poll_options_main,
					container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPollEnded", e);
		}
		return myView;
	}

	/**
	 * Find all views and initialize, placed in a separate method
	 * 
	 */
	protected void findAndInitViews(View v) throws JSONException {
		// create views and initialize them

		Log.d("vivo", "poll ended");
		JSONObject argsStringAux = new JSONObject(getArguments()
				.getString("args"));
		String event = argsStringAux.getString("event");
		// The "poll_sh_results" event, matched ignoring case, shows percentages; any other event
		// shows the poll as finished without them.
		if (event.equalsIgnoreCase("poll_sh_results"))
			mPollResult = true;
		else
			mPollResult = false;

		String argsString = argsStringAux.getJSONObject("data").toString();

		Log.d("vivo", "args=" + argsStringAux.toString());

		getPollInfo(argsString);

		// Get views
		gridView = (GridView) v.findViewById(R.id.gridview);
		pollFinished = (TextView) v.findViewById(R.id.pollFinished);

		pollQuestion = (TextView) v.findViewById(R.id.sh_poll_title);
		comienzaEn = (TextView) v.findViewById(R.id.sh_poll_comienza_en);
		countDownLabel = (TextView) v.findViewById(R.id.countDownLabel);
		timeToAnswer = (TextView) v.findViewById(R.id.countdown_to_answer);
		optionsContainer = (LinearLayout) v
				.findViewById(R.id.sh_poll_options_container);
		// Cleared because refreshFragment reuses this view and fillOptionsList appends rows.
		optionsContainer.removeAllViews();

		// Configure views and initialize data
		pollFinished.setTypeface(AtcodeManager.fontFace);
		pollQuestion.setTypeface(AtcodeManager.fontFace);
		countDownLabel.setTypeface(AtcodeManager.fontFace);
		comienzaEn.setTypeface(AtcodeManager.fontFace);
		timeToAnswer.setTypeface(AtcodeManager.fontFace);

		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		pollQuestion.setTextColor(defColor);
		countDownLabel.setTextColor(defColor);
		comienzaEn.setTextColor(defColor);
		timeToAnswer.setTextColor(defColor);
		pollFinished.setTextColor(defColor);

		if (mPollResult) {
			pollFinished.setVisibility(View.GONE);
		} else {
			pollFinished.setVisibility(View.VISIBLE);
		}
		TextView loQueDice = (TextView) v.findViewById(R.id.loqueDice);
		// This label is optional in the layout, so it is only toggled when found.
		if (loQueDice != null) {
			if (mPollResult) {
				pollFinished.setVisibility(View.GONE);
				loQueDice.setVisibility(View.VISIBLE);
			} else {
				pollFinished.setVisibility(View.VISIBLE);
				loQueDice.setVisibility(View.GONE);
			}
		}

		pollQuestion.setText(mQuestion);
		items = new ArrayList<ShPollOptionItem>();
		timeToAnswer.setVisibility(View.GONE);

		// mImageOptions is created in the constructor, so in practice emptiness decides: any image
		// entry switches to the grid and hides the row container.
		if (mImageOptions != null && !mImageOptions.isEmpty()) {
			PollImageGridAdapter pollAdapter = new PollImageGridAdapter(
					getActivity(), mOptions, mImageOptions, mResults);
			optionsContainer.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(pollAdapter);
			// The click listener has an empty body, so tapping a cell changes nothing.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
				}
			});
		} else {
			optionsContainer.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			fillOptionsList();
		}

		countDownLabel.setVisibility(View.GONE);
		comienzaEn.setVisibility(View.GONE);
		timeToAnswer.setVisibility(View.GONE);
		countDownLabel.setVisibility(View.GONE);
		comienzaEn.setVisibility(View.GONE);
	}

	private void fillOptionsList() {

		int i = 0;
		Iterator<String> it = mOptions.iterator();

		while (it.hasNext()) {
			ShPollOptionItem auxOption = null;
			String optionAux = it.next();

			// In results mode mResults must hold an entry for every option index, otherwise this
			// get throws.
			if (mPollResult) {
				auxOption = new ShPollOptionItem(null, myView.getContext(),
						optionAux, null, i, mResults.get(i));
			} else {
				auxOption = new ShPollOptionItem(null, myView.getContext(),
						optionAux, null, i, null);
			}
			// Every row is disabled, and the one whose index equals the parsed "answered" value is
			// shown checked; "answered" must therefore be an integer string.
			auxOption.setEnabled(false);
			auxOption.inhabilitar(true);
			if (mAnswered != null && Integer.parseInt(mAnswered) == i)
				auxOption.checkThisOneView();
			optionsContainer.addView(auxOption);

			items.add(auxOption);
			i++;
		}
	}

	@Override
	public void refreshFragment() {
		try {
			findAndInitViews(myView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.refreshFragment();
	}

	public static ShowPollEnded newInstance(String args) {
		ShowPollEnded fragment = new ShowPollEnded();

		Bundle bundle = new Bundle();
		bundle.putString("args", args);
		fragment.setArguments(bundle);

		return fragment;
	}
}
