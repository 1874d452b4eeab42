package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.R;

/**
 * Thin full-width divider line for the agenda and poll lists; the highlighted one is thicker.
 */
public class AgendaEventoSeparador extends View {

    public AgendaEventoSeparador(Context context, boolean highlighted) {
        super(context);
        int height = (int) Math.ceil((highlighted ? 2 : 1) * getResources().getDisplayMetrics().density);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
    }
}
