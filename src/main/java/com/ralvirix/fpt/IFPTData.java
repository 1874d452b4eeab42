/*
 * Contract for refreshing cached team player data per atcode and reading one team's player
 * pictures back.
 */
package com.ralvirix.fpt;

import android.content.Context;

import org.json.JSONObject;

public interface IFPTData {

    public void update(final Context context, String atcode, final String userTeamId, IOnFPTDataUpdateListener listener);

    public JSONObject getJugadoresPictures(final Context context, final String atcode, final String userTeamId);
}
