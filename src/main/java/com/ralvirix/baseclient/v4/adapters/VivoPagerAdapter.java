/*
 * Builds one ViewPager page for each entry of a JSON array of history items. getItem picks a
 * fragment from the item's "event" string and passes it the item's "data" object as a JSON string,
 * plus its "room" where the fragment takes one. Poll items go through isPollFinished, which can
 * store a -1 answer for a timed-out poll through AtcodeManager, so building a page can change
 * stored state. setHistoryItems swaps the array, and getItemPosition makes each refresh rebuild
 * every page. The vote listeners should be set before pages are built, because they are handed to
 * poll2 fragments when those fragments are created.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.cards.ShowFragmentFansCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentMatchCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentPlayerCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentSubstitutionCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentTeamCard;
import com.ralvirix.baseclient.v4.fragments.ShowBrowserFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFeaturedItemFragment;
import com.ralvirix.baseclient.v4.fragments.ShowImageFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPollAnsweredResponseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPollEnded;
import com.ralvirix.baseclient.v4.fragments.ShowPollMultipleFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPollOptionsMainFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRankingFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTweetActionFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoFragment;
import com.ralvirix.baseclient.v4.fragments.ShowWinnersFragment;
import com.ralvirix.baseclient.v4.photoaction.ShowPhotoActionFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.baseclient.v4.post.ShowPostFragment;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalleVivo;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeFragment;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VivoPagerAdapter extends FragmentStatePagerAdapter {
    MainActivity mActivity;
    /**
     * Each element is an object with an "event" string and usually a "data" object, an optional
     * "room" and an optional "id"; page positions index straight into this array.
     */
    private JSONArray mHistoryItems;
    private boolean mPagerLoading = true;
    
    ShowPoll2Fragment.OnVoteListener mOnVoteListener;
    ShowPoll2Fragment.OnVoteSMSListener mOnVoteSMSListener;
    
    /**
     * Maps an event name to the shorter title shown for its page; getPageTitle falls back to the
     * raw event name for any event not listed here.
     */
    static final HashMap<String, String> commandType = new HashMap<String, String>()  {
    	private static final long serialVersionUID = 1L;
        {
        	put("sh_text_command", "textos");
        	put("poll_answered_response", "polls");
        	put("poll_ended", "polls");
        	put("sh_poll", "polls");
        	put("sh_featured_item", "tweets");
        	put("sh_featured_item", "tweets");
        	
        	put("sh_html", "htmls");
        }
    };

    public VivoPagerAdapter(MainActivity activity, FragmentManager fm, JSONArray historyItems) {
        super(fm);
        mPagerLoading = true;
        mActivity = activity;
        mHistoryItems = historyItems;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	String evento = null;
		try {
			JSONObject jsonItem = mHistoryItems.getJSONObject(position); 
			// "event" is read only when the item also has "data"; an item without "data" gets a
			// null title.
			if (jsonItem.has("data"))
				evento = jsonItem.getString("event");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// HashMap accepts a null key, so a null evento returns null here rather than throwing.
		return commandType.get(evento)!=null?commandType.get(evento):evento;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes the pager drop and recreate all pages on
        // notifyDataSetChanged, so a replaced history array is shown in full.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

  	/**
  	 * Returns true when either "tts" or "ttr" is missing, because both are needed to work out when
  	 * the poll ends.
  	 */
  	protected boolean isPollNonBlocking(JSONObject args) throws JSONException {
		boolean nonBlocking = false;
		if (!args.has("tts"))
			nonBlocking = true;
		if (!args.has("ttr"))
			nonBlocking = true;
		return nonBlocking;
	}
    /**
     * A poll is finished if it carries "answered", if an answer is stored for it, or if its timer has
     * run out. When modifyDB is true, a timed-out poll is stored with answer -1.
     */
    protected boolean isPollFinished(JSONObject args, boolean modifyDB) throws JSONException {
    	boolean finished = false;
		// The stored-answer lookup returns -2 when nothing is stored for this id; any other value,
		// including the -1 written below, counts as finished.
		if (args.has("answered") || AtcodeManager.checkIfPollAlreadyAnswered(args.getString("id"))!=-2) {
			finished = true;
		} else {
			if(!isPollNonBlocking(args)) {
				String serverTime = args.getString("starttime");
				String startDelay = args.getString("tts");
				int start = Integer.valueOf(startDelay);
				String answerTime = args.getString("ttr");
				int delay = Integer.valueOf(answerTime);
				// Converts the server start time to local time by subtracting the server offset,
				// then adds the start delay and the answer window. Example: starttime 1000000,
				// offset 200, tts 5000 and ttr 10000 give a finish time of 1014800.
				long finishTime = Long.valueOf(serverTime) - AtcodeManager.getServerOffset(mActivity) + start + delay;
				Date date = new Date();
				long currentTime = date.getTime();
				
				// With the example finish time, a current time of 1015000 gives -200, so the poll
				// is finished; a current time of 1014000 leaves it open.
				if (finishTime - currentTime < 0) {
					finished = true;
					if (modifyDB)
						AtcodeManager.addPollAnswerToList(args.getString("id"), -1);
				}
			}
		}
		return finished;
    }
    /**
     * Only swaps the array; the caller must still call notifyDataSetChanged for the pager to
     * rebuild its pages.
     */
    public void setHistoryItems(JSONArray historyItems) {
        mHistoryItems = historyItems;
    }
    public JSONArray getHistoryItems() {
    	return mHistoryItems;
    }
    @Override
    public int getCount() {
        // A null history array yields an empty pager rather than an exception.
        return mHistoryItems!=null?mHistoryItems.length():0;
    }

    public void pagerFinishLoading() {
        mPagerLoading = false;
    }

  @Override 
  public Fragment getItem(int position) {
	  Log.d("viewpager", "posicion="+position);
	  Fragment f;
	  try {
		JSONObject jsonItem = mHistoryItems.getJSONObject(position);
		// Stays null for items without "data".
		JSONObject jsonData = null;
		if (jsonItem.has("data"))
			jsonData = jsonItem.getJSONObject("data");
		
		// optString gives an empty string when the item has no "room".
		String room = jsonItem.optString("room");
		if (jsonItem.has("event")) {
			String evento = jsonItem.getString("event");
			Log.d("viewpager", "evento="+evento);
			if (evento.equals("sh_ranking")) {
				return ShowRankingFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_card")) { 
				Log.d("sh_card", "json arrived="+jsonItem);
				// Only recipe cards return here, with id and menu taken from the query string of
				// "path". Other sh_card items fall through the chain below, match none of its
				// branches, and end up as a text page showing "sh_card".
				if (jsonData.optString("type").equals("recipe")) {
					String path = jsonData.getString("path");
					Uri sectionNameUri = Uri.parse(path);
					String ID = sectionNameUri.getQueryParameter("id");
					String menu = sectionNameUri.getQueryParameter("menu");
					return ShowFragmentRecetaDetalleVivo.newInstance(menu, ID);
				}
			}
			// The card branches pass jsonData, which is the same "data" object the later branches
			// fetch again with getJSONObject.
			if (evento.equals("sh_card_player")) {
				return ShowFragmentPlayerCard.newInstance(jsonData.toString());
			} else if (evento.equals("sh_card_team")) {
				return ShowFragmentTeamCard.newInstance(jsonData.toString());
			} else if (evento.equals("sh_card_substitution")) {
				return ShowFragmentSubstitutionCard.newInstance(jsonData.toString());
			} else if (evento.equals("sh_card_fans")) {
				return ShowFragmentFansCard.newInstance(jsonData.toString());
			} else if (evento.equals("sh_card_match")) {
				return ShowFragmentMatchCard.newInstance(jsonData.toString());
			} else if (evento.equals("sh_html")) {
				return ShowBrowserFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_winners")) {
				return ShowWinnersFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_featured_item")) {
				return ShowFeaturedItemFragment.newInstance(jsonItem.getJSONObject("data").toString(), room);
			} else if (evento.equals("sh_text_command")) {
				return ShowTextFragment.newInstance(jsonItem.getJSONObject("data").toString(), room);
			} else if (evento.equals("poll_sh_results")) {
				return ShowPollEnded.newInstance(jsonItem.toString());
			} else if (evento.equals("poll_answered_response")){
				return ShowPollAnsweredResponseFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_poll")){
				JSONObject argsJSON = jsonItem.getJSONObject("data");
                Log.d("polls", "sh_poll_args=" + jsonItem);
				// Multiple-choice polls skip the finish check. Single-choice polls show their
				// options only while isPollFinished is false, and that check is asked to store a
				// -1 answer when the timer has run out.
				if (argsJSON.has("response_type") && argsJSON.getString("response_type").equalsIgnoreCase("multiple")) {
					return ShowPollMultipleFragment.newInstance(argsJSON.toString());	
				} else {
					if (!isPollFinished(argsJSON, true))
						return ShowPollOptionsMainFragment.newInstance(argsJSON.toString());
					else
						return ShowPollEnded.newInstance(jsonItem.toString());
				}
			} else if (evento.equals("poll_ended")){
				return ShowPollEnded.newInstance(jsonItem.toString());
			} else if (evento.equals("sh_media")) {
				// YouTube media gets a fragment built directly with "args" and "room" in its
				// Bundle. Any other media type goes to the generic video fragment.
				if (jsonItem.getJSONObject("data").optString("type").equals("youtube")) {
					f = new ShowYoutubeFragment();
					Bundle args = new Bundle();
					args.putString("args", jsonItem.getJSONObject("data").toString());
					args.putString("room", room);
					f.setArguments(args);
					return f;
				} else {
					return ShowVideoFragment.newInstance(jsonItem.getJSONObject("data").toString(), room);
				}
			} else if (evento.equals("sh_img")) {
				return ShowImageFragment.newInstance(jsonItem.getJSONObject("data").toString(), jsonItem.optString("id"), room);
			} else if (evento.equals("sh_tweet_action")) {
				return ShowTweetActionFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_poll2")||evento.equals("poll_answered_response2")||evento.equals("poll_final_response2")) {
				// The three poll2 events share one selector, which also receives the vote
				// listeners stored on this adapter.
				return ShowPoll2Fragment.poll2Selector(evento, jsonItem.getJSONObject("data"), room, mOnVoteListener, mOnVoteSMSListener);
			} else if (evento.equals("sh_photo_action")) {
				return ShowPhotoActionFragment.newInstance(jsonItem.getJSONObject("data").toString());
			} else if (evento.equals("sh_post")) {
				return ShowPostFragment.newInstance(jsonItem.getJSONObject("data").toString(), room);
			} else {
				// Any event not handled above becomes a plain text page whose text is the event
				// name itself.
				return ShowTextFragment.newInstance(evento, room);
			}
		}
	} catch (JSONException e) {
		Log.d("viewpager", "return EXCEPTION!!!!");
		e.printStackTrace();
	}
	Log.d("viewpager", "return NULLLLLLLLLL");
    // Reached when the item has no "event" or when any JSON read above throws; the page then shows
    // the loading string with an empty room.
    return ShowTextFragment.newInstance(mActivity.getString(R.string.loading), "");
}
  
  /**
   * Only fragments built after this call receive the listener, because the value is passed in at
   * creation.
   */
  public void setOnVoteListener(ShowPoll2Fragment.OnVoteListener listener) {
	  mOnVoteListener = listener;
  }
  public void setOnVoteSMSListener(ShowPoll2Fragment.OnVoteSMSListener listener) {
	  mOnVoteSMSListener = listener;
  }


}
