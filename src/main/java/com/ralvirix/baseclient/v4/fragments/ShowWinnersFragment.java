/*
 * Shows a finished question with its correct answer and a grid of winners, all read from one JSON
 * string stored under "args" by newInstance. findAndInitViews parses that string and fills the
 * views, both when the view is created and on refreshFragment. A missing key keeps the field's
 * earlier value, which starts as null. Without "winners" the grid is hidden.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.WinnersImageGridAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowWinnersFragment extends BaseFragment
{
	protected String mRespuesta;
	protected String mPregunta;
	protected GridView mWinnersGridView;
	protected WinnersImageGridAdapter mImageGridAdapter;

	private View mView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        try
        {
            mView = inflater.inflate(R.layout.fragment_show_winners, container, false);
            findAndInitViews(mView);
        }
        catch(Exception e)
        {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", ShowWinnersFragment.class.getSimpleName(), e);
        }
        return mView;
	}

	@Override
	public String getFragmentPageName() {
		return ""; //TODO: Poner un nombre valido o eliminar event
	}

	protected void findAndInitViews(View view)
	{
		// The JSON text that newInstance stored under "args".
		String args = getArguments().getString("args");
		Log.d("vivo",args);

		try
		{
			JSONObject argsJSON = new JSONObject(args);

			// Without "title" the question keeps its earlier value, null on the first call.
			if(argsJSON.has("title"))
			mPregunta = argsJSON.getString("title");

			if(argsJSON.has("correct_answer"))
			mRespuesta = argsJSON.getString("correct_answer");

			if(argsJSON.has("winners"))
			{
				// getString returns an array value as its JSON text, and that text is handed to
				// the adapter.
				String winnersarr = argsJSON.getString("winners");
				mImageGridAdapter = new WinnersImageGridAdapter(getActivity(), winnersarr);
			}
			else
				mImageGridAdapter = null;

		}
		catch (JSONException e)
		{
			// On a parse error the adapter field keeps whatever it held before.
			e.printStackTrace();
		}

		  //winners
        mWinnersGridView = (GridView) view.findViewById(R.id.winnersGridView);

        if(mImageGridAdapter!=null)
        {
            mWinnersGridView.setAdapter(mImageGridAdapter);
            // Sizes the grid's height from its children, passing 4.
            Utilities.setGridViewHeightBasedOnChildren(mWinnersGridView, 4);
        }
        else
            mWinnersGridView.setVisibility(View.GONE);

		  //preguntas y respuestas
		TextView preguntaTV = (TextView) view.findViewById(R.id.pollQuestion);
		TextView correctAnswerTV = (TextView) view.findViewById(R.id.correctAnswer);
		TextView correctAnswerValueTV = (TextView) view.findViewById(R.id.correctAnswerValue);
		TextView whoAnswerTV = (TextView) view.findViewById(R.id.whoAnswer);

		preguntaTV.setTypeface(AtcodeManager.fontFace);
		correctAnswerTV.setTypeface(AtcodeManager.fontFace);
		correctAnswerValueTV.setTypeface(AtcodeManager.fontFace);
		whoAnswerTV.setTypeface(AtcodeManager.fontFace);

		preguntaTV.setText(mPregunta);
		correctAnswerTV.setText("Respuesta Correcta: ");
		correctAnswerValueTV.setText(mRespuesta);

		// Color.parseColor throws IllegalArgumentException if bodyTextColor is not a valid color
		// string.
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);

		preguntaTV.setTextColor(defColor);
		correctAnswerTV.setTextColor(defColor);
		correctAnswerValueTV.setTextColor(defColor);
		whoAnswerTV.setTextColor(defColor);

	}

	@Override
	public void refreshFragment()
	{
		// The grid is found only in the winners layout, so the error layout is not refilled.
		if(mView.findViewById(R.id.winnersGridView) != null)
			findAndInitViews(mView);
		super.refreshFragment();
	}

    @SuppressWarnings("unused")
    public static ShowWinnersFragment newInstance(String args)
	{
		// Stores the JSON text under "args", the key findAndInitViews reads.
		ShowWinnersFragment f = new ShowWinnersFragment();
        Bundle args1 = new Bundle();
        args1.putString("args", args);
        f.setArguments(args1);
    	return f;
	}
}
