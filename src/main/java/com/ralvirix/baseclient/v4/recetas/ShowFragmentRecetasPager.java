package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

/**
 * Recipes home: a pager with the grid of recipe sections (cached by MainActivity under
 * "?menu=seccionesrecetas") and the sponsor banner.
 */
public class ShowFragmentRecetasPager extends BaseFragment {

    private View myView;

    @Override
    public String getFragmentPageName() {
        return "recetasPager";
    }

    public String getFragmentTag() {
        return "ShowRecetasPagerTag";
    }

    /**
     * Menu of the recipes that the section tiles link to (RecetasGridViewAdapter), used for
     * searches.
     */
    public String getMenu() {
        return "recetas";
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.fragment_recetas_pager, container, false);
            ViewPager pager = (ViewPager) myView.findViewById(R.id.recetas_pager);
            pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? ShowFragmentRecetas.newInstance("seccionesrecetas") : RecetaBannerFragment.newInstance();
                }

                @Override
                public int getCount() {
                    return 2;
                }
            });
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowFragmentRecetasPager", e);
        }
        return myView;
    }
}
