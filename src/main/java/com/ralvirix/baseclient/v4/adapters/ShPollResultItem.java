package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;

/**
 * One poll result row: a display-only ShPollOptionItem showing the option and its "N %", as
 * ShowPollEnded shows results, highlighted when it is the user's answer.
 */
public class ShPollResultItem extends ShPollOptionItem {

    public ShPollResultItem(Context context, boolean isUsersAnswer, String option, int percent, int index) {
        super(null, context, option, null, index, String.valueOf(percent));
        setEnabled(false);
        inhabilitar(true);
        if (isUsersAnswer) {
            checkThisOneView();
        }
    }
}
