/*
 * Shows a timed poll built from JSON arguments, lets the user pick one option, and sends the pick
 * to MainActivity.orderToService as a "poll_answered" order. Building or refreshing the view
 * parses the arguments and styles the views. When both delays are given, it runs two
 * CountDownTimers in sequence. The start countdown reveals the options and starts a looping clock
 * sound; the answer countdown raises that sound's volume and rate and reports -1 if time runs out.
 * Answers come from grid taps or option rows through the two responderYa overloads, which share
 * hasAnswered so later taps send nothing.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.AgendaEventoSeparador;
import com.ralvirix.baseclient.v4.adapters.PollImageGridAdapter;
import com.ralvirix.baseclient.v4.adapters.PollReciever;
import com.ralvirix.baseclient.v4.adapters.ShPollOptionItem;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPollOptionsMainFragment extends BaseFragment implements PollReciever
{
	protected TextView comienzaEn, countDownLabel, pollQuestion, timeToAnswer, pollFinished;
	protected LinearLayout optionsContainer;
	protected ArrayList<ShPollOptionItem> items;
	/**
	 * Server start time as a millisecond string; both deadlines are measured from it after
	 * subtracting the stored server offset.
	 */
	protected String mServerTime;
	protected String mQuestion;
	protected String mQuestionId;
	protected String mArgsString;
	/**
	 * Millisecond offsets from the start time, or -1 when the argument is absent, which skips all
	 * countdowns and shows the options at once.
	 */
	protected int mTimeToRespond;
	protected int mTimeToStart;

	protected CountDownTimer timeToAnswerCountDown;
	protected CountDownTimer timeToStartCountDown;

	/**
	 * Holds the sample id from load() until the load listener replaces it with the playing stream
	 * id; -1 before any sound.
	 */
	private int mStreamNumber = -1;
	private SoundPool mSoundPool;
	
	private View myView;
	protected ArrayList<String> mOptions;
	protected ArrayList<String> mImageOptions;
	protected GridView gridView;
	
	/**
	 * Set by the first answer or by the answer timeout; both responderYa overloads return early
	 * once it is true.
	 */
	protected boolean hasAnswered = false;


	/**
	 * Creates a single-stream pool and starts the clock sound looping (-1) at zero volume once
	 * loading finishes; its stream id then replaces the load() id that callers keep.
	 */
	public int playSoundRaw() 
	{
		// Releasing any earlier pool first keeps a single pool alive, since several timer
		// callbacks call this method.
		if (mSoundPool != null)
			mSoundPool.release();
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC ,0);
		final int sound = mSoundPool.load(myView.getContext(), R.raw.clockstereo, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mStreamNumber = soundPool.play(sound, 0, 0, 0, -1, 1);
			}
        });
		return sound;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try{
			// Any exception while parsing or wiring views, including a JSONException or
			// NumberFormatException from readJSONData, swaps in the error layout instead.
			myView = inflater.inflate(R.layout.fragment_show_poll_options_main, container, false);
			findAndInitViews(myView);
		}
		catch (Exception e)
		{
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
		}
		

		return myView;
	}



	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	
	protected void readJSONData() throws JSONException
	{
		// question, id, starttime and responses are required: getString and getJSONArray throw
		// JSONException when one is missing.
		mArgsString = getArguments().getString("args");
		JSONObject jsonArgs = new JSONObject(mArgsString);
		mQuestion = jsonArgs.getString("question");
		mQuestionId = jsonArgs.getString("id");
		if (jsonArgs.has("ttr"))
		{
			String answerTime = jsonArgs.getString("ttr");
			// Integer.valueOf throws NumberFormatException for non-numeric text.
			mTimeToRespond = Integer.valueOf(answerTime);
		}
		else
			mTimeToRespond = -1;
		if (jsonArgs.has("tts"))
		{
			String startDelay = jsonArgs.getString("tts");
			mTimeToStart = Integer.valueOf(startDelay);
		}
		else
			mTimeToStart = -1;

		mServerTime = jsonArgs.getString("starttime");
		mOptions = new ArrayList<String>();
		JSONArray jsonOpt = jsonArgs.getJSONArray("responses");
		for(int i =0; i < jsonOpt.length(); i++)
		{
			// Each response must be a JSON string; any other type fails this cast with
			// ClassCastException.
			String option = (String) jsonOpt.get(i);
			mOptions.add(option);
		}
		
		mImageOptions = null;
		// An absent or explicit null key leaves mImageOptions null, which selects the plain list
		// layout.
		if(jsonArgs.has("imageResponses") && !jsonArgs.isNull("imageResponses")){
			mImageOptions = new ArrayList<String>();
			JSONArray jsonImOpt = jsonArgs.getJSONArray("imageResponses");
			for(int i =0; i < jsonImOpt.length(); i++)
			{
				// An entry that prints as empty keeps its slot with an empty id; an object entry
				// adds its id, or nothing when it has no id, so this list can be shorter than
				// mOptions.
				if(!jsonImOpt.get(i).toString().equals(""))
				{
					JSONObject jsonImageData = jsonImOpt.getJSONObject(i);
					if(jsonImageData.has("id")){
						String imgOption = jsonImageData.getString("id");
						mImageOptions.add(imgOption);
					}
				}
				else
					mImageOptions.add("");
			}
		}
	}
	
	protected void fillOptionsListCircles()
	{
		// Any image entry, even an empty one, selects the grid; a null or empty list falls back to
		// the text rows.
		if(mImageOptions!=null && mImageOptions.isEmpty()==false){
			PollImageGridAdapter pollAdapter = new PollImageGridAdapter(getActivity(), mOptions, mImageOptions, null);
			optionsContainer.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(pollAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The tapped grid position is sent directly as the answer number.
						responderYa(position);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					
				}
			});
		}
		else
		{
			optionsContainer.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			fillOptionsList();
		}
	}
	

	protected void findAndInitViews(View v) throws JSONException 
	{		
		// Parsing runs first, so a bad payload aborts before any view is touched; refreshFragment
		// calls this again on the same view.
		readJSONData();
		
		gridView = (GridView) v.findViewById(R.id.gridview);
		pollFinished = (TextView) v.findViewById(R.id.pollFinished);
		pollQuestion = (TextView) v.findViewById(R.id.sh_poll_title);
		comienzaEn = (TextView) v.findViewById(R.id.sh_poll_comienza_en);
		countDownLabel = (TextView) v.findViewById(R.id.countDownLabel);
		timeToAnswer = (TextView) v.findViewById(R.id.countdown_to_answer);
		optionsContainer = (LinearLayout) v.findViewById(R.id.sh_poll_options_container);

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
		// Recreated on every call so a refresh does not keep rows from the previous setup;
		// fillOptionsList fills it.
		items = new ArrayList<ShPollOptionItem>();


		timeToAnswer.setVisibility(View.GONE);

		// Either delay missing means no timing: the options appear immediately and no timer or
		// sound is started.
		if ((mTimeToRespond == -1) | (mTimeToStart == -1)) 
		{
			countDownLabel.setVisibility(View.GONE);
			comienzaEn.setVisibility(View.GONE);
			pollFinished.setVisibility(View.GONE);
			fillOptionsListCircles();
		} 
		else 
		{

			// Milliseconds from now until the answer deadline: starttime corrected by the server
			// offset, plus ttr, minus the device clock. For example, starttime minus offset =
			// 100000, ttr = 20000 and now = 105000 give 15000. The value is fixed here, but the
			// timer starts only when the start countdown finishes.
			long timeleftToAnswer = Long.valueOf(mServerTime)-AtcodeManager.getServerOffset(getActivity())+mTimeToRespond-(new Date()).getTime();
			Log.d("synctime", "servertime="+mServerTime);
			Log.d("synctime", "serverOffset="+AtcodeManager.getServerOffset(getActivity()));
			Log.d("synctime", "mTimeToRespond="+mTimeToRespond);
			Log.d("synctime", "mTimeToStart="+mTimeToStart);
			Log.d("synctime", "timelefttoanswer="+timeleftToAnswer);
			// A negative value means the deadline had already passed when the view was built, so
			// the finished label is shown.
			if(timeleftToAnswer<0)
				pollFinished.setVisibility(View.VISIBLE);
			else
				pollFinished.setVisibility(View.GONE);
			
			timeToAnswerCountDown = new CountDownTimer(timeleftToAnswer, 100) {
			     public void onTick(long millisUntilFinished) {
			    	 timeToAnswer.setVisibility(View.VISIBLE);
			    	 // millisUntilFinished/100 is long division, so the text shows tenths of a
			    	 // second rounded down: 7549 ms displays 7.5.
			    	 timeToAnswer.setText(""+Math.floor(millisUntilFinished/100)/10.0);   
			    	 //Adjust volume according to time left.
			    	 float volume = 1 - ((float)millisUntilFinished / (float)timeleftToAnswer);
			    	 // Volume rises from 0 to 1 as the window runs out and rate from 1 to 1.5:
			    	 // with 10000 ms total and 7500 left, volume is 0.25 and rate 1.125.
			    	 if (mSoundPool != null) 
			         {
			        	 mSoundPool.setVolume(mStreamNumber, volume, volume);
			        	 mSoundPool.setRate(mStreamNumber, (volume / 2 + 1));
			         }
			         else
			         {
			        	 mStreamNumber = playSoundRaw();
			        	 mSoundPool.setVolume(mStreamNumber, volume, volume);
			         }
			     }
			     public void onFinish() {
			    	 //Time is up: report the poll as unanswered (result -1).
			    	 AtcodeManager.addPollAnswerToList(mQuestionId, -1);
			    	 // This callback runs only when no answer came first, because both responderYa
			    	 // overloads cancel this timer; setting the flag then blocks late taps.
			    	 hasAnswered=true;
			    	 if (timeToAnswerCountDown !=null)
			    		 timeToAnswerCountDown.cancel();			    	
		    		 if (mSoundPool != null) 
		    			 mSoundPool.stop(mStreamNumber);
			    	 Calendar c = Calendar.getInstance();
			    	 // The sent time is the device clock in milliseconds, not corrected by the
			    	 // server offset.
			    	 String time = ""+c.getTimeInMillis();
			    	 JSONObject args = new JSONObject();
			    	 try {
						args.put("atcode", AtcodeManager.currentAtcode);
						args.put("id", mQuestionId);
						args.put("result", "-1");
						args.put("time", time);
						Log.d("polls", "poll args="+args);
						MainActivity.orderToService((MainActivity)getActivity(), "poll_answered", args.toString());
			    	} catch (JSONException e) {
			 		e.printStackTrace();
			    	}
			     }
			  };
			  
			// Same formula with tts, so both delays count from starttime rather than one after the
			// other; a start time already in the past makes this countdown finish at once.
			long timeleftToStart = Long.valueOf(mServerTime)-AtcodeManager.getServerOffset(getActivity())+mTimeToStart-(new Date()).getTime();
			Log.d("synctime", "timelefttostart="+timeleftToStart);
			timeToStartCountDown = new CountDownTimer(timeleftToStart, 100) {
			     public  void onTick(long millisUntilFinished) {	
			    	 
			    	 // Recomputed from the clock on each tick instead of using
			    	 // millisUntilFinished, then rounded up to whole seconds: 2300 ms shows 3.
			    	 long timeleft = Long.valueOf(mServerTime)-AtcodeManager.getServerOffset(getActivity())+mTimeToStart-(new Date()).getTime();
			    	 int time = (int) Math.ceil(timeleft/1000.);
			    	 
			    	 countDownLabel.setText(""+time);
			     }
			     public  void onFinish() {
			    	 // Options appear only now, so no answer can be given during the start
			    	 // countdown.
			    	 fillOptionsListCircles();
			    	 mStreamNumber = playSoundRaw();
			    	 mSoundPool.setVolume(mStreamNumber, 1, 1);
		        	 countDownLabel.setVisibility(View.GONE);
		        	 comienzaEn.setVisibility(View.GONE);
		        	 // A ttr of zero or less starts no answer countdown, so no timeout answer is
		        	 // ever reported.
		        	 if(mTimeToRespond>0)
		        		 timeToAnswerCountDown.start();
		        	 else 
		        		 timeToAnswer.setVisibility(View.GONE);
			     }
			  };
			  
			  timeToStartCountDown.start();		  
			
		}		
	}
	
	
	/**
	 * Each row gets its list index as option number, with a separator before the first row and
	 * after each row; removeAllViews first keeps refreshes from stacking rows.
	 */
	private void fillOptionsList() {
		ArrayList<String> options = mOptions;
		int i = 0;
		optionsContainer.removeAllViews();
		optionsContainer.addView(new AgendaEventoSeparador(myView.getContext(), false));
		for (String optionAux : options) 
		{
			ShPollOptionItem auxOption = new ShPollOptionItem(ShowPollOptionsMainFragment.this, myView.getContext(), optionAux, null, i, null);
			optionsContainer.addView(auxOption);
			optionsContainer.addView(new AgendaEventoSeparador(myView.getContext(), false));
			items.add(auxOption);
			i++;
		}	
		
	}



	@Override
	public void selectThisOne(ShPollOptionItem newOption) 
	{		
		responderYa(newOption);
	}



	/**
	 * The sound stops even when an answer was already sent.
	 */
	public void responderYa(int itemSelected) throws JSONException{
		if (mSoundPool != null) 
			mSoundPool.stop(mStreamNumber);

		if (hasAnswered)
			return;
		// Recorded locally, then sent with the atcode, question id, chosen index as a string and
		// the device time.
		AtcodeManager.addPollAnswerToList(mQuestionId, itemSelected);
		Calendar c = Calendar.getInstance();
		String time = ""+c.getTimeInMillis();
		JSONObject args = new JSONObject();
		args.put("atcode", AtcodeManager.currentAtcode);
		args.put("id", mQuestionId);
		args.put("result", ""+itemSelected);
		args.put("time", time);
		Log.d("polls", "poll args="+args);
		MainActivity.orderToService((MainActivity)getActivity(), "poll_answered", args.toString());
		// Cancelling here keeps the timeout from also reporting -1.
		if (timeToAnswerCountDown !=null)
			timeToAnswerCountDown.cancel();
		hasAnswered=true;
		//Cancel options on gridview.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});
	}
	
	public void responderYa(ShPollOptionItem selectedOption) 
	{
		if (mSoundPool != null) mSoundPool.stop(mStreamNumber);
		
		// A null option only stops the sound; nothing is recorded or sent.
		if (selectedOption != null	) 
			try {

				if (hasAnswered)
					return;
				AtcodeManager.addPollAnswerToList(mQuestionId, selectedOption.getOptionNumber());

				Calendar c = Calendar.getInstance();
				String time = ""+c.getTimeInMillis();
				JSONObject args = new JSONObject();
				args.put("atcode", AtcodeManager.currentAtcode);
				args.put("id", mQuestionId);
				args.put("result", ""+selectedOption.getOptionNumber());
				args.put("time", time);
				Log.d("polls", "poll args="+args);
				MainActivity.orderToService((MainActivity)getActivity(), "poll_answered", args.toString());
				if (timeToAnswerCountDown !=null)
					timeToAnswerCountDown.cancel();
				hasAnswered=true;
				for (ShPollOptionItem aux : items) 
				{
					// Passes false for the chosen row and true for every other one; the comparison
					// is by identity, so the row must be one of those built by fillOptionsList.
					aux.inhabilitar(!(selectedOption == aux));
				}
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
	}



	@Override
	public void onDestroyView() {
		// Nulling the pool after release makes every mSoundPool != null check skip it; cancelling
		// both timers stops callbacks that would touch destroyed views.
		if(mSoundPool!=null) {
			mSoundPool.stop(mStreamNumber);
			mSoundPool.release();
			mSoundPool = null;
		}
		if (timeToAnswerCountDown !=null)
			timeToAnswerCountDown.cancel();
		if (timeToStartCountDown !=null)
			timeToStartCountDown.cancel();
		
		super.onDestroyView();
	}
	
	@Override
	public void refreshFragment() {
		// Old timers are cancelled so they do not run next to the new ones findAndInitViews
		// creates. hasAnswered is not reset, so an earlier answer still blocks new ones; a parse
		// failure is only printed and leaves the current views.
		if (timeToAnswerCountDown !=null)
			timeToAnswerCountDown.cancel();
		if (timeToStartCountDown !=null)
			timeToStartCountDown.cancel();
		try {
			findAndInitViews(myView);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		super.refreshFragment();
	}
	
	/**
	 * The JSON is only stored here and parsed when the view is created, so a bad payload shows the
	 * error layout rather than failing here.
	 */
	public static ShowPollOptionsMainFragment newInstance(String args1) {
		ShowPollOptionsMainFragment f = new ShowPollOptionsMainFragment();

		// Supply the poll JSON as an argument.
		Bundle args = new Bundle();
		args.putString("args", args1);
		f.setArguments(args);

		return f;
	}
}
