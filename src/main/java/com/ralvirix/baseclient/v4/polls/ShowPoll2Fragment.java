/*
 * Base fragment for showing a timed poll built from a JSON item, with a countdown before it opens
 * and a window for answering. poll2Selector picks a concrete subclass from the item's type and
 * answers, then hands it the vote listeners. findAndInitViews fills the shared views and reads the
 * timing fields; then, depending on mEvent, it shows a status or result, or builds and starts the
 * timers. The start timer hands control to the answer timer, which moves the progress bar and
 * clock and raises a looping clock sound. vote reports the chosen answer to the service, and
 * voteSMS sends it by text message when the poll's answers carry SMS metadata.
 */
package com.ralvirix.baseclient.v4.polls;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout and answer widgets; this class owns the timing, sound, status panel
 * and vote sending that they share.
 */
public abstract class ShowPoll2Fragment extends BaseFragment {
	protected Activity mActivity;
	/**
	 * Recreated by playSoundRaw and released in onDetach; null until the first sound is needed.
	 */
	private SoundPool mSoundPool;
	/**
	 * Handle used for stop, setVolume and setRate; starts at -1 until a sound is played.
	 */
	private int mStreamNumber = -1;
	
	protected String mArgsString;
	private ProgressBar progressBarPoll2;
	/**
	 * Timing values in milliseconds, read from the item's timing object: the server start time,
	 * the delay before voting opens, and the length of the voting window.
	 */
	protected long mServerTime;
	protected long mTimeToStart;
	protected long mTimeToRespond;
	protected String mQuestionId;
	protected TextView txtPollStart;
	protected TextView txtPollClock;
	/**
	 * Not read anywhere in this class.
	 */
	private String mPollType = "";
	protected String mEvent = "";
	protected String mQuestion;
	protected String mResult = "";
    /**
     * Set from a boolean resource on each findAndInitViews call; when false, the answer timer
     * never starts the clock sound.
     */
    protected boolean mSoundEnabled = true;

    /**
     * Becomes false when an SMS poll is shown on a device without phone service or without a line
     * number, which makes voteSMS do nothing.
     */
    protected boolean mAllowSMSInThisDevice = true;
    protected boolean mSMSPoll = false;
	
	//true mientras corre el temporizador de respuesta
	protected boolean mIsAvailableToVote = false;
	
	protected View myView;

	protected CountDownTimer timeToAnswerCountDown;
	protected CountDownTimer timeToStartCountDown;
    OnVoteListener mOnVoteListener;
    OnVoteSMSListener mOnVoteSMSListener;
    String pollState = "";

	
	/**
	 * Replaces any previous pool with a one-stream pool and loads the clock sound. When loading
	 * finishes, it plays on loop (-1) at zero volume, so it stays silent until
	 * setVolumneToPollSound raises the volume. The value returned is the id from load, not the id
	 * of the playing stream.
	 */
	public int playSoundRaw(){
		int id = R.raw.clockstereo;

		if (mSoundPool!=null)mSoundPool.release();
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		final int sound = mSoundPool.load(myView.getContext(), id, 1);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		   @Override
		   public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		         mStreamNumber = soundPool.play(sound, 0, 0, 0, -1, 1);
		   }
		});
		return sound;
	}
	
	/**
	 * Releasing the pool here stops the looping clock sound and frees the loaded sample once the
	 * fragment leaves its activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if (mSoundPool!=null){mSoundPool.release();mSoundPool = null;}
		Log.d("Poll2Sound","detached " + mEvent);
	}
	
	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	/**
	 * Reads mEvent, so mEvent must already hold the event name before this runs. It can be called
	 * again through refreshFragment, which re-applies all view state and restarts the timers.
	 */
	protected void findAndInitViews(View v,JSONObject jsonArgs) throws JSONException {
		String room = null;
		if (getArguments()!=null){
			room = getArguments().getString("room");
		}
		showPremiumLabel(v,room);	
		mActivity = getActivity();

        mSoundEnabled = mActivity.getResources().getBoolean(R.bool.poll2_sound_enabled);
		Log.d("ShowPoll2Fragment","current " + jsonArgs.optString("type"));
		ImageView imgClock = (ImageView) v.findViewById(R.id.imgClock);
		txtPollClock = (TextView) v.findViewById(R.id.txtPollClock);
		txtPollStart = (TextView) v.findViewById(R.id.txtPollStart);
		progressBarPoll2 = (ProgressBar) v.findViewById(R.id.progressBarPoll2);
		mQuestion = jsonArgs.getString("question");
		mQuestionId = jsonArgs.getString("id");
		// Missing timing fields are read as 0 by optLong, so without a timing object no countdown
		// text is shown; the timers below still run from the zero values.
		if (jsonArgs.has("timing")){
			Log.d("poll2.timing",jsonArgs.getJSONObject("timing").toString());

			JSONObject timing = jsonArgs.getJSONObject("timing");
			mServerTime = timing.optLong("start");
			mTimeToStart = timing.optLong("countdown");
			mTimeToRespond = timing.optLong("open");
			
			// For example, a countdown of 4500 ms shows "starts in" followed by 5, because
			// Math.ceil(4.5) is 5.
			if (mTimeToStart > 0 && mEvent.equals("sh_poll2")){
				txtPollClock.setVisibility(View.GONE);
				txtPollStart.setText(getString(R.string.poll2_starts_in)+(int) Math.ceil(mTimeToStart / 1000.0));
				txtPollStart.setVisibility(View.VISIBLE);

			}else if (mTimeToRespond > 0 && !mEvent.equals("poll_final_response2")){

				// Progress runs from 0 to the length of the voting window, so setting it to
				// mTimeToRespond shows a full bar.
				progressBarPoll2.setMax((int)mTimeToRespond);
				// With no known offset to server time the remaining time cannot be computed yet,
				// so a placeholder is shown instead.
				if (!AtcodeManager.hasServerOffset(mActivity)){
					txtPollClock.setText("Calculando...");
				}else{
					long open = getCurrentOpenTime();				
					if (open > 0 ){
						txtPollClock.setText(milisToPrettyFormat((open)));
						
					}else{
						txtPollClock.setText("Tiempo Finalizado");
					}
				}
			}
		}
		TextView pollQuestion = (TextView) v.findViewById(R.id.pollQuestion);
		pollQuestion.setText(mQuestion);
		// The question image is loaded only when the image object has a formats entry; otherwise
		// the image view is left as it is.
		if (jsonArgs.has("image")){
			if (jsonArgs.optJSONObject("image").has("formats")){

				ImageView pollQuestionImage =  (ImageView) v.findViewById(R.id.pollImageQuestion);
				ImageHelper.loadBaseImage(mActivity, jsonArgs.optJSONObject("image"), pollQuestionImage, getResources().getDrawable(R.drawable.placeholder_landscape));
			}
		}	
		
		Log.d("ShowPoll2Fragment."+mQuestionId,"event " + mEvent);
		mResult = jsonArgs.optString("result");
		Log.d("ShowPoll2Fragment."+mQuestionId,"result " + mResult);
		View poll2Status = v.findViewById(R.id.poll2_status);
		TextView poll2StatusText = (TextView)v.findViewById(R.id.poll2_status_text);
		ImageView poll2StatusIcon = (ImageView)v.findViewById(R.id.poll2_status_icon); 

		if (mEvent.equals("sh_poll2")){
			// Shows the "sending" status whenever the answered-poll check returns anything above
			// -2.
			if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) > -2){
				poll2Status.setVisibility(View.VISIBLE);
				String status = mActivity.getString(R.string.poll2_sending);
				String debug = getString(R.string.debug);
				if (debug!=null && debug.equals("1")){
					status += "\n" + mQuestionId;
				}
				poll2StatusText.setText(status);
			}
		}
		
		// The clock sound is stopped here and the status is built from the answers. It says the
		// user did not take part unless at least one answer has a selected key.
		if (mEvent.equals("poll_answered_response2")){
			if (mSoundPool!=null)mSoundPool.stop(mStreamNumber);
			JSONArray answers = new JSONArray();
			if (jsonArgs.has("answers")){
				answers = jsonArgs.getJSONArray("answers");
			}
			String status = mActivity.getString(R.string.poll2_no_participated);
			for (int i=0 ; i<answers.length() ; i++) {
				JSONObject answer = answers.getJSONObject(i);
				if (answer.has("selected")){
					status = mActivity.getString(R.string.poll2_vote_sent_wainting_results);

				}
			}
			String pollPoints = jsonArgs.optString("points");
			Log.d("poll2.points",pollPoints);

			// Points are appended only when present and not "0"; for example "15" adds the
			// points-added text formatted with 15.
			if (!pollPoints.equals("") && !pollPoints.equals("0")){
				status += String.format(mActivity.getString(R.string.poll2_points_added), pollPoints);
			}
			poll2Status.setVisibility(View.VISIBLE);
			String debug = getString(R.string.debug);
			if (debug!=null && debug.equals("1")){
				status += "\n" + mQuestionId;
			}
			poll2StatusText.setText(status);
		}
		
		// The final result stops the answer timer and the sound, fills the bar and shows "Tiempo
		// Finalizado", and no timers are restarted.
		if (mEvent.equals("poll_final_response2")){
			if (timeToAnswerCountDown!=null){
				timeToAnswerCountDown.cancel();
			}
			if (mSoundPool!=null)mSoundPool.stop(mStreamNumber);
			String status = "";
			progressBarPoll2.setProgress((int)mTimeToRespond);	
			txtPollClock.setText("Tiempo Finalizado");

			poll2Status.setVisibility(View.VISIBLE);
			
			// notparticipated, won, loser and alreadyvoted each set a text and an icon. unknown,
			// none and any other value leave status empty and the icon unchanged.
			if (mResult.equals("notparticipated")){
				status = mActivity.getString(R.string.poll2_no_participated);
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_cerrada);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			}else if (mResult.equals("won")){
				status = mActivity.getString(R.string.poll2_you_win);
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_acierto);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			}else if(mResult.equals("loser")){
				status = mActivity.getString(R.string.poll2_failed);
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_falla);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			}else if(mResult.equals("alreadyvoted")){
				status = mActivity.getString(R.string.poll2_already_participated);
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_cerrada);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			}else if(mResult.equals("unknown")){
			}else if(mResult.equals("none")){
				// do nothing
			}
			String pollPoints = jsonArgs.optString("points");

			if (!pollPoints.equals("") && !pollPoints.equals("0")){
				status += String.format(mActivity.getString(R.string.poll2_points_added), pollPoints);
			}
			String debug = getString(R.string.debug);
			if (debug!=null && debug.equals("1")){
				status += "\n" + mQuestionId;
			}
			poll2StatusText.setText(status);
			// The panel is hidden only when the result gave no text, no points were added and
			// debug is off.
			if (status.equals("")){
				poll2Status.setVisibility(View.GONE);
			}

		}else {
			
			// Cancelling first keeps a refresh from leaving an older timer running alongside the
			// new ones.
			if (timeToAnswerCountDown!=null)timeToAnswerCountDown.cancel();
			if (timeToStartCountDown!=null)timeToStartCountDown.cancel();
			// The answer timer is only created here. It is started at once when there is no start
			// countdown, or later by the start timer's onFinish.
			setTimeToAnswerTimer();
			if (mTimeToStart > 0){
				setTimeToStartTimer();
			}else{
				timeToAnswerCountDown.start();
			}
		}

        // The phone type and line number decide below whether this device may send SMS votes.
        TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String strTM1    = tm.getLine1Number();

        // Any answer whose metadata has a non-empty smsTo marks the whole poll as an SMS poll.
        for (int i=0 ; jsonArgs.optJSONArray("answers")!=null && i<jsonArgs.optJSONArray("answers").length() ; i++) {
            JSONObject answer = jsonArgs.optJSONArray("answers").optJSONObject(i);
            JSONObject metadata = answer.optJSONObject("metadata");
            if (metadata!=null && !metadata.optString("smsTo").isEmpty() ){
                Log.d("poll2sms","to " + metadata.optString("smsTo"));

                mSMSPoll = true;
                // On a device with no phone radio, or when no line number is returned, the status
                // shows that voting is available only by SMS and SMS voting is disabled.
                if (tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE || strTM1==null){

                        poll2Status.setVisibility(View.VISIBLE);

                        poll2StatusText.setText(mActivity.getString(R.string.poll2_sms_available_only));
                        mAllowSMSInThisDevice = false;
                }
           }
        }
        // The charges text is optional in the layout; the SMS or free text is shown only if the
        // matching string is not empty.
        TextView txtCharges = (TextView) v.findViewById(R.id.txt_poll_charges);
        if (txtCharges!=null) {
            if (mSMSPoll){
                String charges = getString(R.string.poll2_charges_sms);
                if (!charges.isEmpty()){
                    txtCharges.setVisibility(View.VISIBLE);
                    txtCharges.setText(charges);
                }
            }else{
                String charges = getString(R.string.poll2_charges_free);
                if (!charges.isEmpty()) {
                    txtCharges.setVisibility(View.VISIBLE);
                    txtCharges.setText(charges);
                }
            }
        }
	}

	/**
	 * Remaining voting time in ms, converted to the device clock with the stored server offset and
	 * clamped at 0. Example: start 1,000,000, offset 200, window 30,000 and now 1,010,000 give
	 * 19,800.
	 */
	protected long getCurrentOpenTime() {
		long open = mServerTime - AtcodeManager.getServerOffset(mActivity) + mTimeToRespond - (new Date()).getTime();
		if (open < 0){
			open = 0;
		}
		return open;
	}
	
	
	/**
	 * The timer's own count is only a limit; each tick recomputes the time left from the device
	 * clock. This keeps the display aligned with server time even if ticks are late.
	 */
	private void setTimeToStartTimer() {
		final long timeleftToStart = mServerTime - AtcodeManager.getServerOffset(mActivity) + mTimeToStart - (new Date()).getTime();
		Log.d("synctime.poll2","timelefttostart="+timeleftToStart);
		timeToStartCountDown = new CountDownTimer(timeleftToStart, 100) {
			public void onTick(long millisUntilFinished) {

				if (isAdded()){
					long timeleftToStart = mServerTime - AtcodeManager.getServerOffset(mActivity) + mTimeToStart - (new Date()).getTime();
					int time = (int) Math.ceil(timeleftToStart / 1000.0);
						// Once the time to the start has passed, the timer is cancelled and
						// onFinish is called directly, without waiting for the timer's own finish.
						if (time<0){
							txtPollStart.setVisibility(View.GONE);
							txtPollClock.setVisibility(View.VISIBLE);
							cancel();
							onFinish();
						}else{
							txtPollClock.setVisibility(View.GONE);
							txtPollStart.setText(getString(R.string.poll2_starts_in)+time);
							txtPollStart.setVisibility(View.VISIBLE);
						}
				}
			}
			// Starts the clock sound and, if there is a voting window, swaps the start text for
			// the clock and starts the answer timer that setTimeToAnswerTimer already built.
			public void onFinish() {
				if (isAdded()){
					mStreamNumber = playSoundRaw();
                    mSoundPool.setVolume(mStreamNumber, 1, 1);
					if (mTimeToRespond > 0){
						txtPollStart.setVisibility(View.GONE);
						txtPollClock.setVisibility(View.VISIBLE);

						timeToAnswerCountDown.start();
					}
				}
			}
		};
		timeToStartCountDown.start();
	}

	/**
	 * Volume rises from 0 to 1 as the window runs out, and the rate rises from 1 to 1.5. Example:
	 * 10,000 ms total with 2,500 left gives volume 0.75 and rate 1.375. If no pool exists yet, one
	 * is created first.
	 */
	private void setVolumneToPollSound(long timeleftToAnswer,long timeLeftToFinish){
		float volume = 1-(float)timeLeftToFinish/(float)timeleftToAnswer;
		if (mSoundPool!=null){
			mSoundPool.setVolume(mStreamNumber, volume, volume);
			mSoundPool.setRate(mStreamNumber, 1 + volume / (float) 2);

        } else {
			mStreamNumber = playSoundRaw();
			mSoundPool.setVolume(mStreamNumber, volume, volume);
		}
	}

    /**
     * The timer length is the remaining window at creation time; onTick recomputes the remaining
     * time on each tick rather than trusting millisUntilFinished.
     */
    private void setTimeToAnswerTimer() {

		final long timeleftToAnswer = mServerTime - AtcodeManager.getServerOffset(mActivity) + mTimeToRespond - (new Date()).getTime();
		Log.d("synctime.poll2","timeleftToAnswer="+timeleftToAnswer);

		timeToAnswerCountDown = new CountDownTimer(timeleftToAnswer, 100) {

			public void onTick(long millisUntilFinished) {
				// Voting counts as open for as long as this timer keeps ticking; onFinish clears
				// the flag.
				mIsAvailableToVote = true;

				if (isAdded()){
					long newTimeleftToAnswer = mServerTime - AtcodeManager.getServerOffset(mActivity) + mTimeToRespond - (new Date()).getTime();
					// Below 200 ms remaining, the timer stops updating and ends the window early.
					if (newTimeleftToAnswer > 199) {
						try {
							progressBarPoll2.setProgress((int)(mTimeToRespond - newTimeleftToAnswer));
							// Uses the timer's own remaining time; for example, 6,000 ms left of a
							// 30,000 ms window gives 20, which switches the bar and clock to the
							// hurry-up style.
							long remainingPercentage = 100 * millisUntilFinished / mTimeToRespond;
							
							if (remainingPercentage <= 20 && isAdded()) {
								Drawable progressStyle = getResources().getDrawable(R.drawable.progress_bar_style_finishing);
								progressBarPoll2.setProgressDrawable(progressStyle);
								txtPollClock.setTextColor(getResources().getColor(R.color.poll2_timer_text_hurry_up));
							} else {
								txtPollClock.setTextColor(getResources().getColor(R.color.poll2_timer_text));	
							}
						} catch (Exception ex) {
							Log.e("ShowPoll2Fragment", "problem setting de progress bar: pollId "+ mQuestionId, ex);
						}
						txtPollClock.setText(milisToPrettyFormat(newTimeleftToAnswer));
						// The clock sound plays only for a live poll the user has not answered
						// (check returns exactly -2) and only when sound is enabled.
						if (mEvent.equals("sh_poll2") && AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2 && mSoundEnabled){
							setVolumneToPollSound(timeleftToAnswer, millisUntilFinished);
						}

					}else{
						// Without a server offset the computed time cannot be trusted, so the
						// placeholder is shown instead of the finished text.
						if (AtcodeManager.hasServerOffset(mActivity))
							txtPollClock.setText("Tiempo Finalizado");
						else
							txtPollClock.setText("Calculando...");

						// Runs the finish steps now and drops the reference so later checks see no
						// running timer.
						if (timeToAnswerCountDown!=null){
							timeToAnswerCountDown.cancel();
							timeToAnswerCountDown.onFinish();
							timeToAnswerCountDown = null;
						}

					}
				}
			}
			// Clears the voting flag, stops the sound and restores the normal bar style; the style
			// change is skipped if the fragment is no longer added.
			public void onFinish()
			{
				mIsAvailableToVote = false;

				if (timeToAnswerCountDown!=null){
					timeToAnswerCountDown.cancel();
					timeToAnswerCountDown = null;
				}
				if (mSoundPool!=null)mSoundPool.stop(mStreamNumber);
				Log.d("synctime.poll2","on finish " + System.currentTimeMillis());
				try {
					if (isAdded()){
						Drawable progressStyle = getResources().getDrawable(R.drawable.progress_bar_style);
						progressBarPoll2.setProgressDrawable(progressStyle);
					}
				} catch (Exception ex) {
					Log.e("ShowPoll2Fragment", "problem setting de progress bar: pollId "+ mQuestionId, ex);
				}
			}
		};
	}
	
	/**
	 * Stops the clock sound, records the answer locally so later checks count the poll as
	 * answered, and sends it to the service.
	 */
	public void vote(int answerId) {
		Log.d("ShowPoll2Fragment."+mQuestionId,"responderYa " + answerId + " " + (new Date()).getTime());
		if (mSoundPool!=null)
        mSoundPool.stop(mStreamNumber);
		
		AtcodeManager.addPollAnswerToList(mQuestionId, answerId);

		JSONObject args = new JSONObject();
		try{
			
			args.put("atcode", AtcodeManager.currentAtcode);
			args.put("id", mQuestionId);
			// The answer id is sent as a string. The vote time is the device's local time, sent
			// with the stored offset so it can be converted to server time.
			args.put("result",""+answerId);
			JSONObject timing = new JSONObject();
			timing.put("vote",System.currentTimeMillis());
			timing.put("offset",AtcodeManager.getServerOffset(mActivity));
			args.put("timing",timing);
		}catch(Exception e){
			Log.e("ShowPoll2Fragment."+mQuestionId, "responderYa: " + answerId, e);
		}
		
		Log.d("ShowPoll2Fragment."+mQuestionId, "ShowPoll2Fragment args="+args);
		// Casting requires the hosting activity to be a MainActivity. If building the JSON failed,
		// the fields already added are still sent.
		MainActivity.orderToService((MainActivity)mActivity, "poll_answered2",args.toString());
		((MainActivity) mActivity).debug("Vote Sent "+mQuestionId);
        if (mOnVoteListener!=null){
            mOnVoteListener.OnVote(mSMSPoll);
        }
	}
	
	/**
	 * Told after each vote whether the poll was an SMS poll.
	 */
	public interface OnVoteListener {
		public void OnVote(boolean isSMSPoll);
	}
    /**
     * Receives a second SMS destination and message, which voteSMS passes on instead of sending
     * them itself.
     */
    public interface OnVoteSMSListener {
        public void OnVote(String to, String message);
    }

	public void setOnVoteListener(OnVoteListener listener){
		this.mOnVoteListener = listener;
	}
    public void setOnVoteSMSListener(OnVoteSMSListener listener){
        this.mOnVoteSMSListener = listener;
    }

    /**
     * Sends the answer's smsTo and smsMessage directly. A second pair, smsTo2 and smsMessage2, is
     * passed to the SMS listener only when both keys exist and a listener is set.
     */
    protected void voteSMS(JSONObject answer) {
        if (mAllowSMSInThisDevice) {
            JSONObject metadata = answer.optJSONObject("metadata");
            sendSMSMessage(metadata.optString("smsTo"), metadata.optString("smsMessage"));
            Log.d("sms","smsTo " + metadata.optString("smsTo"));
            Log.d("sms","smsTo2 " + metadata.optString("smsTo2"));
            Log.d("sms","smsMessage2 " + metadata.optString("smsMessage2"));
            // The second message is only passed to the listener, not sent here.
            if (metadata.has("smsTo2") && metadata.has("smsMessage2") && mOnVoteSMSListener!=null){
                mOnVoteSMSListener.OnVote(metadata.optString("smsTo2"),metadata.optString("smsMessage2"));
            }
        }
    }


    /**
     * Each call registers two receivers, one for the sent result and one for delivery, before
     * sending. Each receiver unregisters itself on the first broadcast it receives. Any exception
     * while sending is reported to Crashlytics rather than thrown.
     */
    protected void sendSMSMessage(String to, String msg)
    {
        String SMS_SENT = "SMS_SENT";
        String SMS_DELIVERED = "SMS_DELIVERED";
        try {
            PendingIntent sentPendingIntent =
                    PendingIntent.getBroadcast(mActivity, 0,
                            new Intent(SMS_SENT), 0);

            PendingIntent deliveredPendingIntent =
                    PendingIntent.getBroadcast(mActivity, 0,
                            new Intent(SMS_DELIVERED), 0);

            mActivity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            if (mActivity!=null)
                                Toast.makeText(mActivity, "Tu Voto fue enviado.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(SMS_SENT));

            //---when the SMS has been delivered---
            mActivity.registerReceiver(new BroadcastReceiver() {
                // On successful delivery the status text is replaced, provided the activity and
                // the fragment's view are still set.
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            if (mActivity!=null && myView!=null) {
                                TextView poll2StatusText = (TextView) myView.findViewById(R.id.poll2_status_text);
                                poll2StatusText.setText(R.string.poll2_sms_delivered);
                            }
                            break;
                    }
                }
            }, new IntentFilter(SMS_DELIVERED));

            SmsManager smsManager = SmsManager.getDefault();
            // The sender's user id follows the message text, after " GH".
            String mensaje = msg + " GH"+ UserDataManager.userID;
            smsManager.sendTextMessage(to, null, mensaje, sentPendingIntent, deliveredPendingIntent);
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

	/**
	 * Formats milliseconds as HH:MM:SS.t, with tenths of a second. Example: 3,725,450 ms gives
	 * "01:02:05.4". Hours are not limited to two digits.
	 */
	private String milisToPrettyFormat(long open) {
		int milis = (int) ((open % 1000) / 100);
		int seconds = (int)(open / 1000);
		
		int curTime = seconds;
		
		int hours = curTime / 3600;
		curTime = curTime % 3600;
		
		int minutes = curTime / 60;
		curTime = curTime % 60;
		
		seconds = curTime;
		
		String strHour = hours<10?"0":"";
		strHour += hours;
		
		String strMinutes = minutes<10?"0":"";
		strMinutes += minutes;
		
		String strSeconds = seconds<10?"0":"";
		strSeconds += seconds;
		
		String strMili = "" + milis;
		
		String ret = strHour + ":" + strMinutes + ":" + strSeconds + "." + strMili;
				
		return ret;
	}
	/**
	 * Re-parses the stored argument string and reapplies it to the existing view, so myView and
	 * mArgsString must both be set.
	 */
	@Override
	public void refreshFragment() {
        try {
            JSONObject jsonArgs = new JSONObject(mArgsString);
            findAndInitViews(myView, jsonArgs);
        }catch (JSONException e){
            Log.e("refreshFragment", "mArgsString: " + mArgsString,e);
        }
		super.refreshFragment();
	}

	/**
	 * Type and event choose the subclass in a fixed order. jugadorDelPartido is used only for the
	 * final-response event; otherwise that type falls through to the image and normal checks.
	 */
	public static ShowPoll2Fragment poll2Selector(String evento, JSONObject jsonItem, String room, OnVoteListener listener, OnVoteSMSListener listenerSMS) throws JSONException {
		ShowPoll2Fragment poll;

		String pollType = jsonItem.optString("type");
		String args = jsonItem.toString();
		
		if (pollType.equals("jugadorDelPartido") && evento.equals("poll_final_response2")){
			poll = new ShowPoll2JugadorFragment(args, evento, room);
		}else if (pollType.equals("penal")){
			poll = new ShowPoll2PenalFragment(args, evento, room);
		}else if (pollType.startsWith("twoImage")){
			poll = new ShowPoll2TwoImagesFragment(args, evento, room);
		}else if (isnImagePoll(jsonItem)){
			poll = new ShowPoll2nImageFragment(args, evento, room);
		}else{
			poll = new ShowPoll2NormalFragment(args, evento, room);
		}
        poll.setOnVoteSMSListener(listenerSMS);
        poll.setOnVoteListener(listener);
		
		return poll;
		
		
	}

	/**
	 * An item is an image poll when its type does not contain "no-image" (in any case) and every
	 * answer has an image with a filename. An item with no answers counts as an image poll.
	 */
	private static boolean isnImagePoll(JSONObject jsonItem) throws JSONException {
		String pollType = jsonItem.optString("type");
		
		if (pollType.toLowerCase().contains("no-image")){
			return false;
		}
		
		JSONArray answers = new JSONArray();
		if (jsonItem.has("answers")){
			answers = jsonItem.getJSONArray("answers");
		}
		// One answer with no image, or with an image lacking a filename, makes the whole poll not
		// an image poll.
		boolean allAnswersHaveImage = true;
		for (int j=0 ; j<answers.length() ; j++) {
			JSONObject answer = answers.getJSONObject(j);
			if (answer.has("image")){
				allAnswersHaveImage &= answer.getJSONObject("image").has("filename");
			}else{
				allAnswersHaveImage = false;
			}
		}

		return allAnswersHaveImage;
	}
}
