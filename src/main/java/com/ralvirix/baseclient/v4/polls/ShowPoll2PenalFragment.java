/*
 * Shows a poll as four fixed targets tied to the first four answers, and uses the event name in
 * mEvent to choose between taking a vote and drawing the outcome. For "sh_poll2" each target, plus
 * the option3Layout area, gets a handler from setOnClickAnswer that votes by index and marks the
 * tapped target. For "poll_answered_response2" it marks the answer flagged as selected. For
 * "poll_final_response2" it marks the selected answer as a hit or a miss and highlights the
 * correct answer when the user did not pick it. onCreateView builds all of this from the "args"
 * JSON and shows the error layout on any exception.
 */
package com.ralvirix.baseclient.v4.polls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPoll2PenalFragment extends ShowPoll2Fragment {

    /**
     * Only "args" and "room" go into the bundle, and the event name lives just in mEvent, which
     * findAndInitViews reads to choose the mode.
     */
    public ShowPoll2PenalFragment(String argsString, String eventName, String room) {
        Bundle args = new Bundle();
        args.putString("args", argsString);
        args.putString("room", room);
        setArguments(args);
        mEvent = eventName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If the fragment has no arguments this throws, and the catch shows the error layout.
            mArgsString = getArguments().getString("args");
            JSONObject jsonArgs = new JSONObject(mArgsString);

            myView = inflater.inflate(R.layout.fragment_show_poll2_penal, container, false);

            findAndInitViews(myView, jsonArgs);
        }
        catch (Exception e){
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPoll2PenalFragment", e);
        }

        return myView;

    }


    @Override
    protected void findAndInitViews(View v, JSONObject jsonArgs) throws JSONException {

        super.findAndInitViews(v, jsonArgs);

        // Each option view may be null if the layout lacks it, and setOnClickAnswer skips null
        // views.
        View option0 = v.findViewById(R.id.option0);
        View option1 = v.findViewById(R.id.option1);
        View option2 = v.findViewById(R.id.option2);
        View option3 = v.findViewById(R.id.option3);

        View option3Layout = v.findViewById(R.id.option3Layout);

        JSONArray answers = new JSONArray();
        // Without "answers" nothing below runs, so no handlers are attached and no result images
        // are drawn.
        if( jsonArgs.has("answers")) {
            answers = jsonArgs.getJSONArray("answers");

            Log.d("ShowPoll2Penal", "answers: " + answers);

            //CONFIGURO LOS ARCOS
            JSONObject answerJson0 = new JSONObject();
            if( answers.length() > 0 ) answerJson0 = answers.getJSONObject(0);
            JSONObject answerJson1 = new JSONObject();
            if( answers.length() > 1 ) answerJson1 = answers.getJSONObject(1);
            JSONObject answerJson2 = new JSONObject();
            if( answers.length() > 2 ) answerJson2 = answers.getJSONObject(2);
            JSONObject answerJson3 = new JSONObject();
            if( answers.length() > 3 ) answerJson3 = answers.getJSONObject(3);

            // Click handlers are attached only for "sh_poll2", so the result modes below are
            // display-only.
            if( mEvent.equals("sh_poll2") ){
                setOnClickAnswer(option0, 0, answerJson0);
                setOnClickAnswer(option1, 1, answerJson1);
                setOnClickAnswer(option2, 2, answerJson2);
                setOnClickAnswer(option3, 3, answerJson3);

                // option3 and option3Layout share index 3, so tapping either one votes for the
                // fourth answer.
                setOnClickAnswer(option3Layout, 3, answerJson3);

            }

            //RESULTADOS
            if (mEvent.equals("poll_answered_response2")) {

                //RESETEO TODAS LAS IMAGENES DE BASE
                ((ImageView) option0).setImageResource(R.drawable.poll2_izda_base);
                ((ImageView) option1).setImageResource(R.drawable.poll2_centro_base);
                ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_base);
                ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_base);

                // Because this is an else-if chain, only the first selected answer, checked in
                // order 0 to 3, is marked.
                if (answerJson0.optBoolean("selected") == true) {

                    ((ImageView) option0).setImageResource(R.drawable.poll2_izda_seleccion_usuario);
                } else if (answerJson1.optBoolean("selected")) {
                    ((ImageView) option1).setImageResource(R.drawable.poll2_centro_seleccion_usuario);
                } else if (answerJson2.optBoolean("selected")) {
                    ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_seleccion_usuario);
                } else if (answerJson3.optBoolean("selected")) {
                    ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_seleccion_usuario);
                }

            } else if (mEvent.equals("poll_final_response2")) {

                //RESETEO TODAS LAS IMAGENES DE BASE
                ((ImageView) option0).setImageResource(R.drawable.poll2_izda_base);
                ((ImageView) option1).setImageResource(R.drawable.poll2_centro_base);
                ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_base);
                ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_base);

                // The selected answer gets the hit image if it is also flagged correct, and the
                // miss image otherwise.
                if (answerJson0.optBoolean("selected") == true) {

                    if (answerJson0.optBoolean("correct") == true) {
                        ((ImageView) option0).setImageResource(R.drawable.poll2_izda_acierto);
                    } else {
                        ((ImageView) option0).setImageResource(R.drawable.poll2_izda_falla);
                    }

                } else if (answerJson1.optBoolean("selected") == true) {
                    if (answerJson1.optBoolean("correct") == true) {
                        ((ImageView) option1).setImageResource(R.drawable.poll2_centro_acierto);
                    } else {
                        ((ImageView) option1).setImageResource(R.drawable.poll2_centro_falla);
                    }

                } else if (answerJson2.optBoolean("selected") == true) {
                    if (answerJson2.optBoolean("correct") == true) {
                        ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_acierto);
                    } else {
                        ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_falla);
                    }

                } else if (answerJson3.optBoolean("selected") == true) {
                    if(answerJson3.optBoolean("correct") == true){
                        ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_acierto);
                    }
                    else {
                        ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_falla);
                    }
                }

                // This second chain marks the first correct answer the user did not select. For
                // example, if the user picked answer 1 and it was wrong while answer 2 was
                // correct, option1 shows a miss and option2 shows as the correct option.
                if (answerJson0.optBoolean("correct") == true && answerJson0.optBoolean("selected") == false) {
                    ((ImageView) option0).setImageResource(R.drawable.poll2_izda_opcion_correcta);
                } else if (answerJson1.optBoolean("correct") == true && answerJson1.optBoolean("selected") == false) {
                    ((ImageView) option1).setImageResource(R.drawable.poll2_centro_opcion_correcta);
                } else if (answerJson2.optBoolean("correct") == true && answerJson2.optBoolean("selected") == false) {
                    ((ImageView) option2).setImageResource(R.drawable.poll2_dcha_opcion_correcta);
                } else if (answerJson3.optBoolean("correct") == true && answerJson3.optBoolean("selected") == false) {
                    ((ImageView) option3).setImageResource(R.drawable.poll2_fuera_opcion_correcta);
                }

            }
        }
    }

    /**
     * Null views get no handler. The click test is stricter than in the list fragments: the poll
     * must be unanswered, voting must be available and there must be open time left, with no
     * server-offset fallback.
     */
    protected void setOnClickAnswer(View v, final int index, final JSONObject answer){
        if( v != null ) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("ShowPoll2PenalFragment", "click answer " + index);

                    // -2: ENCUESTA TODAVIA SIN RESPONDER
                    if( AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2
                            && mIsAvailableToVote == true
                            && getCurrentOpenTime() > 0
                            ){

                        View statusView = myView.findViewById(R.id.poll2_status);
                        TextView textView = (TextView)myView.findViewById(R.id.poll2_status_text);
                        // 1: SOCKET CONECTADO
                        if( IamatConnectionManager.getSocketIOState() == 1){

                            // Inside onClick, v is the tapped view, which shadows the method
                            // parameter of the same name but refers to the same view.
                            vote(index);

                            switch (index){
                                case 0:
                                    ((ImageView)v).setImageResource(R.drawable.poll2_izda_seleccion_usuario);
                                    break;
                                case 1:
                                    ((ImageView)v).setImageResource(R.drawable.poll2_centro_seleccion_usuario);
                                    break;
                                case 2:
                                    ((ImageView)v).setImageResource(R.drawable.poll2_dcha_seleccion_usuario);
                                    break;
                                case 3:
                                    // A tap on option3Layout comes from a different view than the
                                    // option3 image, so the image to mark is looked up in myView.
                                    if( v.getId() == R.id.option3Layout) {
                                        ImageView fueraImageView = (ImageView) myView.findViewById(R.id.option3);
                                        fueraImageView.setImageResource(R.drawable.poll2_fuera_seleccion_usuario);
                                    }
                                    else{
                                        ((ImageView)v).setImageResource(R.drawable.poll2_fuera_seleccion_usuario);
                                    }
                                    break;
                            }


                            statusView.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("Enviando...");

                        }
                        else{
                            // When the socket is not connected, no vote is sent and only the
                            // connectivity message is shown.
                            statusView.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("Tenes problemas de conectividad, intentá nuevamente");
                        }

                    }

                }

            });
        }

    }




}
