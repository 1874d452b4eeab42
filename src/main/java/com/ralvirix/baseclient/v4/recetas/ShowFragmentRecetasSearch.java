package com.ralvirix.baseclient.v4.recetas;

import android.net.Uri;

import com.ralvirix.baseclient.v4.MainActivity;

/**
 * Recipe search results: the section list fed by RECETAS_URL?menu=<menu>&search=<term>.
 */
public class ShowFragmentRecetasSearch extends ShowFragmentSeccionRecetas {

    @Override
    public String getFragmentPageName() {
        return "recetasSearch";
    }

    public String getFragmentTag() {
        return "ShowRecetasSearchTag";
    }

    // MainActivity handles a search submit only on the section list and the recipes home.
    @Override
    public boolean searchImplemented() {
        return false;
    }

    @Override
    protected String getRecetasUrl() {
        return MainActivity.RECETAS_URL + "?menu=" + getMenu() + "&search=" + Uri.encode(getArguments().getString("search"));
    }
}
