/*
 * Shows a multiple-choice poll that may open after a countdown and close after another.
 * findAndInitViews calls readJSONData to load the question, options, optional image ids, timings
 * and any earlier answers from the "args" JSON. It then styles the views and wires the send
 * button, which sends the indexes of selected rows to MainActivity.orderToService as
 * "poll_answered". When both timings are present, a start timer counts down, then builds the
 * option rows and starts the answer timer; otherwise the rows are built at once. Both timers are
 * shared fields, cancelled in onDestroyView and before refreshFragment rebuilds.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.AgendaEventoSeparador;
import com.ralvirix.baseclient.v4.adapters.PollMulitpleOptionItem;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPollMultipleFragment extends BaseFragment {
	// Data
	protected String mQuestionId;
	protected String mQuestion;
	protected ArrayList<String> mOptions, mImageOptions;
	/**
	 * Delays in milliseconds added to the start time; -1 when the key is absent.
	 */
	protected int mTimeToRespond, mTimeToStart;
	protected CountDownTimer timeToAnswerCountDown, timeToStartCountDown;
	protected boolean hasAnswered = false;
	protected String mServerTime;
	/**
	 * True when the data carries an "answered" array, meaning the poll is shown as already
	 * answered and its rows are disabled.
	 */
	protected boolean pollFinishedBool;
	protected String mArgsString;
	/**
	 * Option indexes from "answered", checked again whenever the rows are built.
	 */
	protected int[] mSelectionArray;

	// Views
	private View myView;
	protected TextView pollQuestion, countDownLabel, timeToAnswer;
	protected Button mSendPoll;
	protected LinearLayout optionsContainer;
	protected TextView pollFinished;
	protected TextView comienzaEn;
	protected ArrayList<PollMulitpleOptionItem> items;

	public ShowPollMultipleFragment() {
		// Empty constructor
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			myView = inflater.inflate(
					R.layout.fragment_show_poll_multiple_options, container,
					false);
			findAndInitViews(myView);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPollMultipleFragment", e);
		}
		return myView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void readJSONData() throws JSONException {

		mArgsString = getArguments().getString("args");
		JSONObject jsonArgs = new JSONObject(mArgsString);

		// Rellenamos los labels (todos los poll tienen)
		mQuestion = jsonArgs.getString("question");
		if (jsonArgs.has("id"))
			mQuestionId = jsonArgs.getString("id");
		else
			mQuestionId = null;

		if (jsonArgs.has("answered")) {
			JSONArray jsonArray = jsonArgs.getJSONArray("answered");
			int arraylen = jsonArray.length();
			mSelectionArray = new int[arraylen];
			for (int i = 0; i < arraylen; i++) {
				// Each entry must be an integer index into "responses"; fillOptionsList passes it
				// straight to items.get.
				mSelectionArray[i] = jsonArray.getInt(i);
			}
			pollFinishedBool = true;
		} else {
			pollFinishedBool = false;
		}
		// poll tiene un timeToRespond y un timeToStart
		if (jsonArgs.has("ttr")) {
			String answerTime = jsonArgs.getString("ttr");
			// Read through getString and parsed, so the value may be a JSON number or a numeric
			// string.
			mTimeToRespond = Integer.valueOf(answerTime);
		} else {
			mTimeToRespond = -1;
		}

		if (jsonArgs.has("tts")) {
			String startDelay = jsonArgs.getString("tts");
			mTimeToStart = Integer.valueOf(startDelay);
		} else {
			mTimeToStart = -1;
		}
		if (jsonArgs.has("starttime")) {
			// Start time in milliseconds on the same scale as Date.getTime once the server offset
			// is subtracted; it must be present whenever both ttr and tts are, since the timer
			// setup parses it.
			mServerTime = jsonArgs.getString("starttime");
		} else {
			mServerTime = null;
		}
		// Rellenamos las opciones (todos los poll tienen)
		mOptions = new ArrayList<String>();
		JSONArray jsonOpt = jsonArgs.getJSONArray("responses");
		for (int i = 0; i < jsonOpt.length(); i++) {
			String option = (String) jsonOpt.get(i);
			mOptions.add(option);
		}

		// Rellenamos los imageId (no todos los poll tienen)
		mImageOptions = null;
		if (jsonArgs.has("imageResponses")
				&& !jsonArgs.isNull("imageResponses")) {
			mImageOptions = new ArrayList<String>();
			JSONArray jsonImOpt = jsonArgs.getJSONArray("imageResponses");

			for (int i = 0; i < jsonImOpt.length(); i++) {
				// An empty entry keeps a placeholder so image ids line up with option indexes;
				// fillOptionsList reads imageOptions.get(i) for each option, so this list must be
				// at least as long as "responses".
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
	}

	/**
	 * Find all views and initialize, placed in a separate method
	 * 
	 */
	protected void findAndInitViews(View v) throws JSONException {
		// ********** Read Data **********
		Log.d("viewpager", getArguments().getString("args"));
		readJSONData();

		// ********** Create View and init them **********
		// Get views

		pollFinished = (TextView) v.findViewById(R.id.pollFinished);
		pollQuestion = (TextView) v.findViewById(R.id.sh_poll_title);
		comienzaEn = (TextView) v.findViewById(R.id.sh_poll_comienza_en);
		countDownLabel = (TextView) v.findViewById(R.id.countDownLabel);
		timeToAnswer = (TextView) v.findViewById(R.id.countdown_to_answer);
		optionsContainer = (LinearLayout) v
				.findViewById(R.id.sh_poll_options_container);
		// Cleared because refreshFragment reuses the same view and fillOptionsList appends to it.
		optionsContainer.removeAllViews();
		mSendPoll = (Button) v.findViewById(R.id.send_selections);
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

		pollQuestion.setText(mQuestion);
		items = new ArrayList<PollMulitpleOptionItem>();
		timeToAnswer.setVisibility(View.GONE);

		mSendPoll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Calendar c = Calendar.getInstance();
					String time;
					time = "" + c.getTimeInMillis();
					JSONObject args = new JSONObject();
					// indexes of the selected options
					int i = 0;
					JSONArray selectionArray = new JSONArray();

					// items holds only option rows, not the separators, so its position equals the
					// option index sent to the server.
					for (PollMulitpleOptionItem aux : items) {
						if (aux.isSelected()) {
							selectionArray.put(i);
						}
						i++;
					}

					args.put("atcode", AtcodeManager.currentAtcode);
					args.put("id", mQuestionId);
					args.put("result", selectionArray);
					args.put("time", time);

					Log.d("viewpager", "poll args=" + args);
					MainActivity.orderToService((MainActivity) getActivity(), "poll_answered", args.toString());

					// Stopping the answer timer keeps its onFinish from running after a real
					// answer.
					if (timeToAnswerCountDown != null)
						timeToAnswerCountDown.cancel();
					hasAnswered = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Set up countdowns, if any
		if (mTimeToRespond != -1 && mTimeToStart != -1) {
			// Time left is the start time minus the server offset, plus the answer window, minus
			// now. With starttime S, offset 200, ttr 10000 and now S+1000, the result is 8800 ms.
			// A negative value means the window has already closed, so the finished label is
			// shown.
			long timeleftToAnswer = Long.valueOf(mServerTime)
					- AtcodeManager.getServerOffset(getActivity())
					+ mTimeToRespond - (new Date()).getTime();
			if (timeleftToAnswer < 0)
				pollFinished.setVisibility(View.VISIBLE);
			else
				pollFinished.setVisibility(View.GONE);
			timeToAnswerCountDown = new CountDownTimer(timeleftToAnswer, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
					timeToAnswer.setVisibility(View.VISIBLE);
					// millisUntilFinished / 100 is integer division, and dividing by 10 then gives
					// tenths of a second: 2345 ms shows as 2.3.
					timeToAnswer.setText(""
							+ (Math.floor(millisUntilFinished / 100)) / 10);

					float progress = 1f - (float) millisUntilFinished
							/ timeleftToAnswer;
				}

				@Override
				public void onFinish() {
					Calendar c = Calendar.getInstance();
					String time;
					time = "" + c.getTimeInMillis();
					JSONObject args = new JSONObject();
					try {
						args.put("atcode", AtcodeManager.currentAtcode);
						args.put("id", mQuestionId);
						// On expiry, a payload with result "-1" is built and logged.
						args.put("result", "-1");
						args.put("time", time);
						Log.d("polls", "poll args=" + args);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			// Start countdown to fill and enable options and start
			// timeToAnswerCountdown
			long timeleftToStart = Long.valueOf(mServerTime)
					- AtcodeManager.getServerOffset(getActivity())
					+ mTimeToStart - (new Date()).getTime();
			timeToStartCountDown = new CountDownTimer(timeleftToStart, 100) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Recomputed from the clock on each tick rather than taken from
					// millisUntilFinished; ceil shows 3800 ms as 4 seconds and counts any partial
					// second as a full one.
					long timeleft = Long.valueOf(mServerTime)
							- AtcodeManager
									.getServerOffset(ShowPollMultipleFragment.this
											.getActivity()) + mTimeToStart
							- (new Date()).getTime();

					int time = (int) Math.ceil(timeleft / 1000d);
					countDownLabel.setText("" + time);
				}

				@Override
				public void onFinish() {
					// Rows appear only once the start delay has passed; on an answered poll they
					// are disabled right after being built.
					fillOptionsList();
					if (pollFinishedBool) {
						for (PollMulitpleOptionItem item : items) {
							item.inhabilitar(true);
						}
					}
					countDownLabel.setVisibility(View.GONE);
					comienzaEn.setVisibility(View.GONE);
					// The answer timer runs only for a positive window.
					if (mTimeToRespond > 0) {
						timeToAnswerCountDown.start();
					} else {
						timeToAnswer.setVisibility(View.GONE);
					}
				}

			};
			timeToStartCountDown.start();
		} else {
			countDownLabel.setVisibility(View.GONE);
			comienzaEn.setVisibility(View.GONE);
			pollFinished.setVisibility(View.GONE);
			fillOptionsList();
		}

		// On the countdown path items is still empty at this point, so disabling there depends on
		// the start timer's onFinish running the same loop.
		if (pollFinishedBool) {
			for (PollMulitpleOptionItem item : items) {
				item.inhabilitar(true);
			}
			pollFinished.setVisibility(View.VISIBLE);
		}
	}

	private void fillOptionsList() {

		int i = 0;
		Iterator<String> it = mOptions.iterator();
		ArrayList<String> imageOptions = mImageOptions;

		// A separator precedes the first row and follows each row, so separators outnumber options
		// by one.
		optionsContainer.addView(new AgendaEventoSeparador(myView.getContext(),
				false));
		while (it.hasNext()) {
			PollMulitpleOptionItem auxOption = null;
			String optionAux = it.next();
			if (imageOptions != null) {
				auxOption = new PollMulitpleOptionItem(this,
						myView.getContext(), optionAux, imageOptions.get(i), i);
			} else {
				auxOption = new PollMulitpleOptionItem(this,
						myView.getContext(), optionAux, null, i);
			}
			optionsContainer.addView(auxOption);
			optionsContainer.addView(new AgendaEventoSeparador(myView
					.getContext(), false));
			items.add(auxOption);
			i++;
		}
		if (mSelectionArray != null) {
			for (int j = 0; j < mSelectionArray.length; j++) {
				// Restores earlier selections by index; an index outside the option range throws
				// here.
				items.get(mSelectionArray[j]).setCheckbox();
			}
		}
	}

	// Public methods
	public void selectThisOne(PollMulitpleOptionItem newOption) {
	}

	public void responderYa(PollMulitpleOptionItem selectedOption) {
		if (selectedOption != null) {
			try {
				Calendar c = Calendar.getInstance();
				String time;
				time = "" + c.getTimeInMillis();
				JSONObject args = new JSONObject();
				args.put("atcode", AtcodeManager.currentAtcode);
				args.put("id", mQuestionId);
				// Only the tapped option's index goes into the payload, which is built and logged.
				args.put("result", "" + selectedOption.getOptionNumber());
				args.put("time", time);

				Log.d("polls", "poll args=" + args);

				if (timeToAnswerCountDown != null)
					timeToAnswerCountDown.cancel();
				hasAnswered = true;

				// Deshabilitar las demas opciones
				for (PollMulitpleOptionItem aux : items) {
					// Passes false only for the selected row and true for every other row.
					aux.inhabilitar(selectedOption != aux);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cancel all countdowns
		if (timeToAnswerCountDown != null)
			timeToAnswerCountDown.cancel();
		// Cancelling both timers stops their callbacks from updating views after the view is
		// destroyed.
		if (timeToStartCountDown != null)
			timeToStartCountDown.cancel();
		super.onDestroyView();
	}

	@Override
	public void refreshFragment() {
		// Old timers are cancelled first so they do not keep ticking alongside the ones
		// findAndInitViews creates.
		if (timeToAnswerCountDown != null)
			timeToAnswerCountDown.cancel();
		if (timeToStartCountDown != null)
			timeToStartCountDown.cancel();
		try {
			findAndInitViews(myView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.refreshFragment();
	}

	public static ShowPollMultipleFragment newInstance(String args) {
		ShowPollMultipleFragment fragment = new ShowPollMultipleFragment();

		Bundle bundle = new Bundle();
		bundle.putString("args", args);
		fragment.setArguments(bundle);

		return fragment;
	}
}
