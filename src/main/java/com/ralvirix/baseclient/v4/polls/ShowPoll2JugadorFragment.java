/*
 * Shows a poll whose answers are ranked by vote percentage. The top answer gets its own image, a
 * label and a share button, and the remaining answers fill a grid that takes votes. onCreateView
 * reads the JSON string from the fragment arguments, inflates the layout and passes both to
 * findAndInitViews. That method runs the base setup, sorts the answers with sortAnswersJsonArray
 * and then builds the views; any exception there swaps in the error layout. Sharing goes through
 * getScreenViewBitmap, which snapshots the top answer's container, and shareImage, which stores
 * that image in the shared media store and opens a chooser.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPoll2JugadorFragment extends ShowPoll2Fragment {

    public ShowPoll2JugadorFragment() {
    }

    /**
     * The arguments are stored under "args", "room" and "eventName", and onCreateView reads "args"
     * and "eventName" back. mEvent is also assigned here, and onCreateView then overwrites it from
     * the bundle.
     */
    public ShowPoll2JugadorFragment(String argsString, String eventName, String room) {
        Bundle args = new Bundle();
        args.putString("args", argsString);
        args.putString("room", room);
        args.putString("eventName", eventName);
        setArguments(args);
        mEvent = eventName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // With the no-argument constructor getArguments() has nothing set, so this throws and
            // control falls to the catch, which shows the error layout.
            mArgsString = getArguments().getString("args");
            mEvent = getArguments().getString("eventName");
            JSONObject jsonArgs = new JSONObject(mArgsString);

            Log.d("poll2.nImage.json", jsonArgs.toString());

            myView = inflater.inflate(R.layout.fragment_show_poll2_jugador, container, false);

            findAndInitViews(myView, jsonArgs);
        }
        catch (Exception e){
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
        }

        return myView;

    }


    @Override
    protected void findAndInitViews(View v, JSONObject jsonArgs) throws JSONException {

        // The base setup runs first, and the code below then reads inherited fields such as
        // mQuestionId, mResult and mIsAvailableToVote.
        super.findAndInitViews(v, jsonArgs);

        // Without an "answers" key the array stays empty, so the top-answer block fails inside its
        // own try and the grid gets no items.
        JSONArray answersJson = new JSONArray();
        if( jsonArgs.has("answers")) {
            answersJson = jsonArgs.getJSONArray("answers");

        }

        Log.d("poll2."+mQuestionId, "evento " + mEvent);

        //ORDENO LA LISTA DE RESPUESTAS POR PORCENTAJE DE VOTOS
        answersJson = sortAnswersJsonArray(answersJson);

        /**
         * OPCION 1 - JUGADOR
         */
        try {
            //OBTENGO LA PRIMERA RESPUESTA (LA DE MAS VOTOS)
            JSONObject answer = answersJson.optJSONObject(0);

            //CONFIGURO LA IMAGEN
            ImageView imgJugador = (ImageView) v.findViewById(R.id.imgJugador);
            JSONObject imageObject = answer.getJSONObject("image");


            String stringImageUrl;

            // The URL joins the base path, the file name, the first listed format and the
            // extension. For example basePath "/img/", filename "p1", formats ["big"] and ext
            // "png" give "/img/p1.big.png".
            String format = imageObject.getJSONArray("formats").getString(0);
            stringImageUrl = imageObject.getString("basePath") + imageObject.getString("filename") + "." + format + "." + imageObject.getString("ext");

            // Picasso loads the image asynchronously and shows the team logo placeholder until the
            // image arrives.
            Picasso
                    .with(mActivity)
                    .load(stringImageUrl)
                    .placeholder(R.drawable.placeholder_teamlogo_big)
                    .into(imgJugador);


            //CONFIGURO EL TEXTO
            TextView txtJugador = (TextView) v.findViewById(R.id.txtJugador);
            // optString returns an empty string for a missing key. For example text "A" with
            // percentage 42 shows "A 42%", and this label is later reused in the share text.
            txtJugador.setText(answer.optString("text") + " " + answer.optString("percentage")+"%");
        }
        catch (Exception e){
            Log.e("poll.jugador", "imagen", e);
        }

        // myView is the same view passed in as v, so the share handler finds the container that
        // was filled above.
        View shareButton = myView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View contentView = myView.findViewById(R.id.imgJugadorContainer);

                Bitmap screenShoot = getScreenViewBitmap(contentView);

                shareImage(screenShoot);

            }
        });

        /**
         * ResuLTADOS NUEVOS EN UNGRIDVIEW
         */

        JSONArray answersResultsJson = new JSONArray();
        // The top-ranked answer is already shown above, so copying starts at index 1. For example
        // 4 sorted answers leave 3 grid items.
        for(int i=1;i<answersJson.length();i++){
            answersResultsJson.put(answersJson.optJSONObject(i));
        }

        answersJson = answersResultsJson;

        final Poll2ImageGridAdapter pollAdapter = new Poll2ImageGridAdapter(mActivity, answersJson, mEvent, mResult, mQuestionId, true, false);

        GridView gridView = (GridView) v.findViewById(R.id.gridResults);

        gridView.setVisibility(View.VISIBLE);

        gridView.setAdapter(pollAdapter);

        Utilities.setGridViewHeightBasedOnChildren(gridView, 3);

        // A final copy is needed because answersJson is reassigned above, and the anonymous
        // listener can only capture a final local.
        final JSONArray finalAnswersJson = answersJson;

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> argumentParent, View argumentView, int id, long argumentId)
            {

                // The vote test requires the poll to be unanswered (-2). It also requires either
                // an open vote with time left or no server offset, because && binds tighter than
                // ||.
                boolean mOffset = AtcodeManager.hasServerOffset(mActivity);
                Log.d("poll2", "offset " + mOffset);

                Log.d("poll2", "click position " + id);

                // -2: ENCUESTA TODAVIA SIN RESPONDER
                if( AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2
                        && (mIsAvailableToVote && getCurrentOpenTime() > 0 || mOffset == false)
                        ){

                    View statusView = myView.findViewById(R.id.poll2_status);
                    TextView textView = (TextView)myView.findViewById(R.id.poll2_status_text);
                    // 1: SOCKET CONECTADO
                    if( IamatConnectionManager.getSocketIOState() == 1){
                        ((MainActivity)mActivity).debug("Click");
                        // The click position indexes finalAnswersJson, the list without the top
                        // answer, so position 0 is the second-ranked answer.
                        vote(id);
                        statusView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(getString(R.string.poll2_sending));

                        ImageView optionResult = (ImageView)argumentView.findViewById(R.id.optionResult);
                        optionResult.setVisibility(View.VISIBLE);
                        optionResult.setImageResource(R.drawable.ico_usuario_seleccion_image);

                    }
                    else{
                        statusView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("Tenes problemas de conectividad, intentá nuevamente");
                    }

                }


                // The SMS path runs apart from the vote test above. Any tapped answer whose
                // metadata has both smsTo and smsMessage non-empty goes to voteSMS, whether or not
                // a socket vote was sent.
                JSONObject answerJsonMetadata = finalAnswersJson.optJSONObject(id).optJSONObject("metadata");
                if (answerJsonMetadata != null
                        && !answerJsonMetadata.optString("smsTo").isEmpty()
                        && !answerJsonMetadata.optString("smsMessage").isEmpty()) {
                    voteSMS(finalAnswersJson.optJSONObject(id));
                }
            }
        });
    }

    /**
     * Ordena los Jsons en base al porcentaje de votos
     * Util para mostrar primero las opciones con mas polling en los resultados
     */
    public static JSONArray sortAnswersJsonArray(JSONArray jsonArray){
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsons.add(jsonArray.optJSONObject(i));
        }
        Collections.sort( jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                Integer lid = lhs.optInt("percentage");
                Integer rid = rhs.optInt("percentage");
                return rid.compareTo(lid);
            }
        } );
        return new JSONArray(jsons);
    }


    /**
     * Returns 2 for an even count and 3 for an odd one. For example 4 gives 2 and 5 gives 3.
     */
    private int calcColumns(int elements){

        return (elements % 2 == 0)?2:3;

    }

    /**
     * Turns the drawing cache on, builds it, and creates a bitmap from it before turning the cache
     * off again, so the result does not depend on the cache staying enabled.
     */
    private Bitmap getScreenViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Inserts an empty image entry in the media store to get a URI and writes the bitmap to it as
     * a JPEG at quality 100. The send intent is started only if compress reports success. A
     * detached fragment (getActivity() null) does nothing, and any exception, including a null
     * URI, is logged to Crashlytics with nothing shared.
     */
    private void shareImage(Bitmap b){

        try {

            if( getActivity() != null ) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream outstream;

                outstream = getActivity().getContentResolver().openOutputStream(uri);
                boolean resultado = b.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();


                if (resultado == true) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(android.content.Intent.ACTION_SEND);

                    // The share text reuses the label set above, for example "Jugador del Partido:
                    // A 42%".
                    TextView txtJugador = (TextView) myView.findViewById(R.id.txtJugador);
                    String share = "Jugador del Partido: " + txtJugador.getText();

                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);


                    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    sharingIntent.setType("image/jpeg");
                    // The read-permission flag lets the app chosen in the chooser open the stream
                    // URI.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));

                    GoogleAnalyticsManager.sendEventToAnalytics(mActivity, AtcodeManager.currentAtcode, "share", "figuraDelPartido");

                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

}
