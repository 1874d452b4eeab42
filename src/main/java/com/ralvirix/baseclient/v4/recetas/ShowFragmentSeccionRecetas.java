package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List of the recipes of section "seccion" in menu "menu", or of the favourite recipes when menu
 * is null. Like the other recipe screens it shows the copy cached under the request URL first.
 */
public class ShowFragmentSeccionRecetas extends BaseFragment {

    protected ListView mRecetasListView;
    private View myView;

    @Override
    public String getFragmentPageName() {
        return "recetasSeccion";
    }

    public String getFragmentTag() {
        return "ShowRecetasSeccionTag";
    }

    public String getMenu() {
        return getArguments().getString("menu");
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.fragment_recetas_list, container, false);
            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", getClass().getSimpleName(), e);
        }
        return myView;
    }

    protected String getRecetasUrl() {
        return MainActivity.RECETAS_URL + "?menu=" + getMenu() + "&seccion=" + getArguments().getString("seccion");
    }

    private void populateViews(String recetasStr) {
        try {
            JSONArray arr = new JSONArray(recetasStr);
            if (isAdded()) {
                mRecetasListView.setAdapter(new RecetasListViewAdapter(getActivity(), arr, getMenu()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void findAndInitViews(View v) {
        mRecetasListView = (ListView) v.findViewById(R.id.recetas_list);

        if (getMenu() == null) {
            populateViews(RecetasFavoritesManager.favoriteRecipesArray.toString());
            return;
        }

        final String url = getRecetasUrl();
        String recetasStr = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url);
        if (recetasStr != null) {
            populateViews(recetasStr);
        }

        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
                populateViews(response);
            }

            @Override
            public void onFailure(String error, Throwable e) {
            }
        });
    }
}
