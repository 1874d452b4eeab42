/*
 * Builds the plan screen when the view is created: the fragment_show_plan layout is inflated, then
 * findAndInitViews parses the "args" JSON and hands its "img_id" and the PhotoView to
 * AtcodeManager.getBitmapFromID, which fills the view. Any exception on the way, such as missing
 * arguments or malformed JSON, swaps in the fragment_show_error layout and logs it.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Venue floor plan: the atcode "plan" ({img_id: media id}, passed as "args") in a zoomable view.
 */
public class ShowPlanFragment extends BaseFragment {

    /**
     * A fixed tag replaces the class name that BaseFragment returns; it overrides without the
     * annotation.
     */
    public String getFragmentTag() {
        return "fragmentPlan";
    }

    @Override
    public String getFragmentPageName() {
        return "planPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_plan, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPlanFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) throws JSONException {
        // MainActivity.openPlan sets the title after replaceFragment and never shows it itself.
        getActivity().setTitle(getFragmentTitle());

        // A plan object without "img_id" throws JSONException on the next lines, and onCreateView
        // answers it with the error layout.
        JSONObject plan = new JSONObject(getArguments().getString("args"));
        PhotoView planImage = (PhotoView) v.findViewById(R.id.plan_image);
        AtcodeManager.getBitmapFromID(getActivity(), plan.getString("img_id"), planImage);
    }
}
