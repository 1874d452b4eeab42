/*
 * Downloads a feed from a URL string resource, keeps only the team whose ID equals the caller's
 * team, and stores a reduced JSON in shared prefs under the atcode with key "fptData". update
 * fetches the feed, parses it on a new thread and then notifies the listener. getJugadoresPictures
 * reads that cache and returns the team's object, which maps player name to ID and image. Each
 * parse overwrites the cache with a new object, so it holds at most one team.
 */
package com.ralvirix.fpt;

import android.content.Context;
import android.util.Log;

import com.ralvirix.baseclient.v4.IamatApplication;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.Utilities;

import java.util.Iterator;

import org.json.JSONObject;

public class FPTData  implements IFPTData{
    /**
     * Resolved once, at construction, through the application context.
     */
    private String mURL = IamatApplication.getAppContext().getString(R.string.fpt_feed_url);
    /**
     * Parsed cache, replaced on each getJugadoresPictures call that finds non-empty data.
     */
    JSONObject mEquipos;

    @Override
    public void update(final Context context, final String atcode, final String teamId, final IOnFPTDataUpdateListener listener) {

        if (mURL != null) {
            // Parsing runs on a new thread, so the listener is called off the main thread. It is
            // called even when parsing failed, because procesarJsonFPT catches every exception, and
            // on the main thread when the request fails.
            ApiCalls.getExternalUrl(mURL, null,  new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(final String response) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            procesarJsonFPT(response, teamId, context, atcode);
                            listener.OnFPTDataUpdate();
                        }
                    }).start();
                }

                @Override
                public void onFailure(String responseBody, Throwable error) {
                    Log.e("FPTData", "feed request failed", error);
                    listener.OnFPTDataUpdate();
                }
            });
        }

    }

    /**
     * Walks the top-level keys; the first object whose ID matches userTeam has its jugadores
     * turned into the shape {"12": {"<name>": {"ID": "7", "image": "p.png"}}}.
     */
    private void procesarJsonFPT(String fptData, String userTeam, Context context, String atcode) {
        try {
            JSONObject fpt = new JSONObject(fptData);
            JSONObject retEquipos = new JSONObject();
            Iterator<String> keys = fpt.keys();
            while (keys.hasNext()) {
                String keyEquipo = keys.next();
                Log.d("FPTData", "equipo " + keyEquipo);
                // Top-level values that are not objects are skipped.
                if (fpt.get(keyEquipo) instanceof JSONObject) {
                    JSONObject equipo = fpt.optJSONObject(keyEquipo);
                    String id = equipo.optString("ID");
                    Log.d("FTPData", "equipo id " + id + " userTeam " + userTeam);
                    if (id.equals(userTeam)) {
                        JSONObject jugadores = equipo.optJSONObject("jugadores");
                        if (jugadores != null) {
                            Iterator<String> ite = jugadores.keys();
                            JSONObject jugadoresPictures = new JSONObject();
                            while (ite.hasNext()) {
                                String keyJugador = ite.next();
                                Log.d("FPTDAta", "keyJugador " + keyJugador);
                                // A player value that is not an object gives null here, and the
                                // next line's NullPointerException lands in the outer catch, so
                                // nothing is saved for that parse.
                                JSONObject jugador = jugadores.optJSONObject(keyJugador);
                                Log.d("FPTData", "jugador " + jugador.optString("name"));
                                JSONObject retJugador = new JSONObject();
                                retJugador.put("ID", jugador.optString("ID"));
                                retJugador.put("image", jugador.optString("image"));
                                // Names are keys, so two players with the same name keep only the
                                // last one.
                                jugadoresPictures.put(jugador.optString("name"), retJugador);
                            }
                            retEquipos.put(id, jugadoresPictures);
                        }
                        // Stops after the first matching team even when it has no jugadores, which
                        // leaves the result empty.
                        break;
                    }
                }

            }
            // Saved even when no team matched, replacing the previous cache with "{}"; an
            // exception before this line leaves the old cache in place.
            Utilities.saveStringToSharedPrefs(context, atcode, "fptData", retEquipos.toString());
        } catch (Exception ex) {
            Log.e("FPTData", "error on process",ex);
        }
    }

    @Override
    public JSONObject getJugadoresPictures(Context context, String atcode, String teamId) {
        Log.d("FPTData", "teamId" + teamId);
        String fptData = Utilities.loadStringFromSharedPrefs(context, atcode, "fptData");
        Log.d("FPTData", "en cache " + fptData);

        if (fptData != null && !fptData.isEmpty()) {
            try {
                mEquipos = new JSONObject(fptData);
                if (mEquipos.has(teamId)) {
                    return mEquipos.optJSONObject(teamId);
                } else {
                    Log.d("FPTData", "no esta el equipo " + teamId + " pudo haber cambiado de equipo");
                    // Starts a background refresh with a no-op listener; its result reaches shared
                    // prefs for a later call.
                    update(context, atcode, teamId, new IOnFPTDataUpdateListener() {
                        @Override
                        public void OnFPTDataUpdate() {
                        }
                    });
                    if (mEquipos.has(teamId)) {
                        Log.d("FPTData", "luego de procesar encontr\u00e9 el equipo " + teamId);
                        return mEquipos.optJSONObject(teamId);
                    } else {
                        Log.d("FPTData", "no che, luego de procesar no encontr\u00e9 el equipo " + teamId);
                    }
                }
            } catch (Exception ex) {
                Log.e("FPTData", "data cache: " + fptData, ex);
            }
        }
        return null;
    }

}
