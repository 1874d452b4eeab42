/*
 * Displays a poll's question and one result row per option with that option's share of all votes,
 * read from the JSON stored in the fragment arguments. The arguments are read once in onCreate,
 * and findAndInitViews rebuilds the rows from them both when the view is created and on refresh.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.AgendaEventoSeparador;
import com.ralvirix.baseclient.v4.adapters.ShPollResultItem;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPollResultsFragment extends BaseFragment 
{
	protected LinearLayout resultsContainer;

	protected TextView resultadosTitle;

	private View myView;

	private String myArgs;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; each refresh reuses this string.
		myArgs = getArguments() != null ? getArguments().getString("args") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try{
			myView = inflater.inflate(R.layout.fragment_show_poll_results,
				container, false);
			// Exceptions while building rows, such as a ClassCastException from a non-integer
			// result or an index error from too few results, replace the view with the error
			// layout.
			findAndInitViews(myView);
		}
		catch (Exception e)
		{
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPollResultsFragment", e);
		}

		return myView;
	}

	

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void getPollInfo(String argsString) 
	{
		try 
		{
			JSONObject args = new JSONObject(argsString);
			if(args.has("question"))
				args.getString("question");
			
			ArrayList<String> options = new ArrayList<String>();
			JSONArray jsonOpt = args.getJSONArray("responses");
			for(int i =0; i < jsonOpt.length(); i++)
			{
				String option = (String) jsonOpt.get(i);
				options.add(option);
			}
			ArrayList<String> results = new ArrayList<String>();
			JSONArray jsonRes = args.getJSONArray("results");
			for(int i =0; i < jsonRes.length(); i++)
			{
				String option = ""+(Integer)jsonRes.get(i);
				results.add(option);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	
	protected void findAndInitViews(View v) {
		getPollInfo(myArgs);
		
		String question="";
		
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> results = new ArrayList<String>();
		
		try 
		{
			// A JSONException stops parsing but keeps whatever was already added, so the rows show
			// the lists as far as they were read.
			JSONObject args = new JSONObject(myArgs);
			if(args.has("question"))
				question = args.getString("question");
			
			
			JSONArray jsonOpt = args.getJSONArray("responses");
			for(int i =0; i < jsonOpt.length(); i++)
			{
				String option = (String) jsonOpt.get(i);
				options.add(option);
			}
			JSONArray jsonRes = args.getJSONArray("results");
			for(int i =0; i < jsonRes.length(); i++)
			{
				// Each result must be a JSON integer; the cast fails for any other type.
				String option = ""+(Integer)jsonRes.get(i);
				results.add(option);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		resultadosTitle = (TextView) v.findViewById(R.id.sh_result_title); 
		resultsContainer = (LinearLayout) v.findViewById(R.id.sh_results_container); 
		
		// Clearing first lets refreshFragment rebuild the rows without duplicating them.
		resultsContainer.removeAllViews();
		
		resultadosTitle.setText(question);
		resultadosTitle.setTypeface(AtcodeManager.fontFace);

		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		resultadosTitle.setTextColor(defColor);
		
		int cantVotos = 0;


		
		for (String voto : results) 
		{
			cantVotos+=Integer.valueOf(voto);
		}
		resultsContainer.addView(new AgendaEventoSeparador(v.getContext(), false));

		int porcentajeAcumulado=0;
		for (int i=0; i<options.size(); i++) 
		{
			String option = options.get(i);
			// results must have at least as many entries as options, since it is indexed by option
			// position.
			String intVoto = results.get(i);
			
			int porcentaje = 0;
			// With no votes every option shows 0. Otherwise each share is truncated and the last
			// option takes what is left, so the shares add up to 100: votes 1, 1 and 1 give 33, 33
			// and 34.
			if (cantVotos > 0)
			{
				if (i==options.size()-1)
					porcentaje=100-porcentajeAcumulado;
				else
				{
					porcentaje = (int) (Double.valueOf(intVoto)/cantVotos*100);
					porcentajeAcumulado+=porcentaje;
				}
			}
			
			// Always false here, so no row is marked as the user's answer.
			boolean isUsersAnswer=false;
			Log.d("PollResults", "porcentaje "+porcentaje);
			resultsContainer.addView(new ShPollResultItem(v.getContext(), isUsersAnswer, option, porcentaje, i));		

			resultsContainer.addView(new AgendaEventoSeparador(v.getContext(), false));
		}	
	}
	
	
	@Override
	public void refreshFragment() {
		// Not wrapped in a try, so an exception here reaches the caller, unlike during
		// onCreateView.
		findAndInitViews(myView);
		super.refreshFragment();
	}
	
	public static ShowPollResultsFragment newInstance(String args1) {
		ShowPollResultsFragment f = new ShowPollResultsFragment();

		// Supply the poll JSON as an argument.
		Bundle args = new Bundle();
		args.putString("args", args1);
		f.setArguments(args);

		return f;
	}
	
}
