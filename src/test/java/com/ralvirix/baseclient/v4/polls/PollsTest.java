/*
 * Runs live polls end to end through MainActivity: the test server broadcasts socket events, the
 * test waits for the newest live page of the expected fragment type, taps options, and checks the
 * votes or events the server receives and what later pages show. sh_poll covers a single choice
 * poll with a start countdown and a multiple choice poll sent as a list of indexes. poll2 covers
 * normal, no-image with SMS, jugadorDelPartido, twoImage and penal types; each answered or final
 * event brings a new page, picked out by the event it shows.
 */
package com.ralvirix.baseclient.v4.polls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.fragments.ShowPollAnsweredResponseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPollEnded;
import com.ralvirix.baseclient.v4.fragments.ShowPollMultipleFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPollOptionsMainFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** Live polls: sh_poll single and multiple choice, and the poll2 family, voting over the socket. */
public class PollsTest extends AppTest {

    /** The live page on screen once its view exists, the pager moved to the newest item (as a swipe would). */
    static Fragment page(MainActivity main, final Class<?> type) throws Exception {
        return page(main, type, null);
    }

    /** The same, for a poll2 page showing that event (null: any). */
    static Fragment page(MainActivity main, Class<?> type, final String event) throws Exception {
        // The cast happens only when an event is given, so the one-argument form also works for
        // sh_poll pages that are not ShowPoll2Fragment.
        return newestLivePage(main, type, p -> event == null || ((ShowPoll2Fragment) p).mEvent.equals(event));
    }

    static View row(Fragment poll, int i) {
        // Rows are read by child index from the options container, so any separators in it count
        // toward i.
        return ((ViewGroup) poll.getView().findViewById(R.id.sh_poll_options_container)).getChildAt(i);
    }

    static int drawable(Fragment page, int id) {
        // Returns the resource id the ImageView's drawable was made from, as recorded by
        // Robolectric, so tests can compare it with R.drawable values.
        return shadowOf(((ImageView) page.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void click(Fragment page, int gridOrList, int position) {
        AdapterView<?> list = (AdapterView<?>) page.getView().findViewById(gridOrList);
        // position is passed both as the adapter position and as the row index, which lines up
        // while the first item is the first child.
        list.performItemClick(row(list, position), position, 0);
    }

    /**
     * The poll starts now with a zero countdown and a 60000 ms open window, so tests tap the
     * answers right after the broadcast.
     */
    String poll2(String id, String type, String answers) {
        return "{\"id\":\"" + id + "\",\"question\":\"Quien gana?\",\"type\":\"" + type + "\",\"timing\":{\"start\":"
                + System.currentTimeMillis() + ",\"countdown\":0,\"open\":60000},\"answers\":" + answers + "}";
    }

    String image(String name) {
        // Images point at the test server's static path with the single format "original".
        return "{\"basePath\":\"" + server.baseUrl() + "static/\",\"filename\":\"" + name + "\",\"ext\":\"png\",\"formats\":[\"original\"]}";
    }

    @Test
    public void singleChoicePollCountsDownTakesTheVoteAndEndsWithResults() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // tts is 2000 ms, so options stay hidden until that start countdown runs out.
        server.broadcast("sh_poll", "{\"id\":\"p1\",\"question\":\"Quien gana?\",\"responses\":[\"A\",\"B\",\"C\"],\"starttime\":"
                + System.currentTimeMillis() + ",\"tts\":2000,\"ttr\":30000}");
        Fragment poll = page(main, ShowPollOptionsMainFragment.class);
        LinearLayout options = (LinearLayout) poll.getView().findViewById(R.id.sh_poll_options_container);
        assertEquals(View.VISIBLE, poll.getView().findViewById(R.id.countDownLabel).getVisibility());
        // During the start countdown the options container is still empty.
        assertEquals(0, options.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));   // the start countdown ends: options and the answer countdown appear
        // Seven children for three options: each option sits between separators, so option k is
        // child 2k+1.
        assertEquals(7, options.getChildCount());
        assertEquals(View.VISIBLE, poll.getView().findViewById(R.id.countdown_to_answer).getVisibility());
        options.getChildAt(3).performClick();   // option 1, "B"
        // server.votes maps voters to the chosen option index, here 1.
        waitFor(() -> server.votes("p1").values().contains(1));

        server.broadcast("poll_answered_response", "{\"id\":\"p1\",\"html\":\"Bien votado\"}");
        Fragment response = page(main, ShowPollAnsweredResponseFragment.class);
        // The answered response page loads the event's html into its WebView.
        assertTrue(shadowOf((WebView) response.getView().findViewById(R.id.webViewResult)).getLastLoadDataWithBaseURL().data.contains("Bien votado"));

        server.broadcast("poll_ended", "{\"id\":\"p1\"}");
        Fragment ended = page(main, ShowPollEnded.class);
        assertEquals(View.VISIBLE, ended.getView().findViewById(R.id.pollFinished).getVisibility());
        assertTrue(row(ended, 1).getBackground() instanceof ColorDrawable);   // the user's answer is marked
        // Options the user did not choose keep no background.
        assertNull(row(ended, 0).getBackground());

        server.broadcast("poll_sh_results", "{\"id\":\"p1\"}");   // the server counts the votes
        waitFor(() -> row(page(main, ShowPollEnded.class), 1).findViewById(R.id.porcentage).getVisibility() == View.VISIBLE);
        // The only vote went to B, so its share is 1 of 1, shown as "100 %" with a space.
        assertEquals("100 %", ((TextView) row(page(main, ShowPollEnded.class), 1).findViewById(R.id.porcentage)).getText().toString());
    }

    @Test
    public void multipleChoicePollSendsTheCheckedOptions() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        server.broadcast("sh_poll", "{\"id\":\"m1\",\"question\":\"Que te gusta?\",\"responses\":[\"A\",\"B\",\"C\"],\"starttime\":"
                + System.currentTimeMillis() + ",\"response_type\":\"multiple\"}");
        Fragment poll = page(main, ShowPollMultipleFragment.class);
        row(poll, 1).performClick();   // A (rows sit between separators)
        // Child 5 is option 2 by the 2k+1 rule.
        row(poll, 5).performClick();   // C
        poll.getView().findViewById(R.id.send_selections).performClick();
        waitFor(() -> server.events.toString().contains("\"poll_answered\""));
        // The wait above only proves a poll_answered exists; the last event is taken as the one
        // just sent.
        JSONObject sent = server.events.get(server.events.size() - 1);
        assertEquals("m1", sent.getJSONObject("args").getString("id"));
        // The checked options go out as their indexes 0 and 2.
        assertEquals("[0,2]", sent.getJSONObject("args").getJSONArray("result").toString());
    }

    @Test
    public void poll2VoteGetsPercentagesThenTheFinalResultAndPoints() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        server.broadcast("sh_poll2", poll2("q1", "normal", "[{\"text\":\"Equipo A\"},{\"text\":\"Equipo B\"}]"));
        click(page(main, ShowPoll2NormalFragment.class, "sh_poll2"), R.id.poll2_list_container, 1);
        waitFor(() -> server.votes("q1").values().contains(1));

        // The vote reply is a new page of the same type, showing the poll_answered_response2
        // event.
        Fragment answered = page(main, ShowPoll2NormalFragment.class, "poll_answered_response2");
        assertEquals(main.getString(R.string.poll2_vote_sent_wainting_results), text(answered.getView(), R.id.poll2_status_text));
        ListView list = (ListView) answered.getView().findViewById(R.id.poll2_list_container);
        // The only vote was for Equipo B, so its row shows 100%.
        assertEquals("100%", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtPercentage)).getText().toString());

        // The final event marks Equipo B correct, the user's answer, and awards "10" points.
        server.broadcast("poll_final_response2", "{\"id\":\"q1\",\"points\":\"10\",\"answers\":[{\"text\":\"Equipo A\"},{\"text\":\"Equipo B\",\"correct\":true}]}");
        Fragment fin = page(main, ShowPoll2NormalFragment.class, "poll_final_response2");
        // The status joins poll2_you_win with poll2_points_added formatted with the awarded
        // points.
        assertEquals(main.getString(R.string.poll2_you_win) + String.format(main.getString(R.string.poll2_points_added), "10"),
                text(fin.getView(), R.id.poll2_status_text));
        // The activity's points counter shows the awarded 10.
        assertEquals("10", ((TextView) main.findViewById(R.id.userPoints)).getText().toString());
    }

    @Test
    public void smsPollSendsTheAnswersMessages() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // A line number is set on the telephony shadow before voting by SMS; the sent text is only
        // checked by its prefix.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("1155550000");
        server.broadcast("sh_poll2", poll2("s1", "no-image", "[{\"text\":\"A\",\"metadata\":{\"smsTo\":\"2020\",\"smsMessage\":\"VOTO A\"}},"
                + "{\"text\":\"B\",\"metadata\":{\"smsTo\":\"2020\",\"smsMessage\":\"VOTO B\",\"smsTo2\":\"3030\",\"smsMessage2\":\"VOTO B2\"}}]"));
        Fragment poll = page(main, ShowPoll2NormalFragment.class, "sh_poll2");
        // The shadow records the last text message sent, so each tap's SMS can be checked.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        click(poll, R.id.poll2_list_container, 0);
        assertEquals("2020", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("VOTO A GH"));
        // Besides the SMS, the app vote for index 0 reaches the server.
        waitFor(() -> server.votes("s1").values().contains(0));   // the app vote goes too
        click(page(main, ShowPoll2NormalFragment.class, "poll_answered_response2"), R.id.poll2_list_container, 1);   // every tap sends its SMS; this answer has a second one
        // Answer B has smsTo2 and smsMessage2, so its last message goes to 3030 with the second
        // text.
        assertEquals("3030", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("VOTO B2"));
    }

    @Test
    public void imagePollsVoteWithTheTappedAnswer() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        String three = "[{\"text\":\"Gomez\",\"image\":" + image("equipo_a") + "},{\"text\":\"Perez\",\"image\":" + image("equipo_b")
                + "},{\"text\":\"Diaz\",\"image\":" + image("equipo_c") + "}]";
        server.broadcast("sh_poll2", poll2("n1", "jugadorDelPartido", three));   // every answer has an image: grid
        // Grid position 2 is Diaz, the third answer.
        click(page(main, ShowPoll2nImageFragment.class, "sh_poll2"), R.id.gridResults, 2);
        waitFor(() -> server.votes("n1").values().contains(2));
        // Waits for the vote reply page before the final event is broadcast.
        page(main, ShowPoll2nImageFragment.class, "poll_answered_response2");
        server.broadcast("poll_final_response2", "{\"id\":\"n1\"}");   // the player of the match: the most voted on top
        Fragment jugador = page(main, ShowPoll2JugadorFragment.class, "poll_final_response2");
        // Diaz had the only vote, so he tops the result at 100%.
        assertEquals("Diaz 100%", text(jugador.getView(), R.id.txtJugador));
        // Three answers were sent; the grid holds two entries beside the one shown in txtJugador.
        assertEquals(2, ((GridView) jugador.getView().findViewById(R.id.gridResults)).getAdapter().getCount());

        String two = "[{\"text\":\"Si\",\"image\":" + image("equipo_a") + "},{\"text\":\"No\",\"image\":" + image("equipo_b") + "}]";
        server.broadcast("sh_poll2", poll2("t1", "twoImage", two));
        // option1 is the second answer, "No", so the vote recorded is index 1.
        page(main, ShowPoll2TwoImagesFragment.class, "sh_poll2").getView().findViewById(R.id.option1).performClick();
        waitFor(() -> server.votes("t1").values().contains(1));
        Fragment answered = page(main, ShowPoll2TwoImagesFragment.class, "poll_answered_response2");
        assertEquals(View.VISIBLE, answered.getView().findViewById(R.id.option1Result).getVisibility());
        // With one vote, option 1 shows 100%.
        assertEquals("100%", text(answered.getView(), R.id.txtPercentage1));

        server.broadcast("sh_poll2", poll2("k1", "penal", "[{\"text\":\"Izquierda\"},{\"text\":\"Centro\"},{\"text\":\"Derecha\"},{\"text\":\"Afuera\"}]"));
        // option3Layout stands for the fourth answer, "Afuera", voted as index 3.
        page(main, ShowPoll2PenalFragment.class, "sh_poll2").getView().findViewById(R.id.option3Layout).performClick();
        waitFor(() -> server.votes("k1").values().contains(3));
        server.broadcast("poll_final_response2", "{\"id\":\"k1\",\"answers\":[{\"text\":\"Izquierda\",\"correct\":true},{\"text\":\"Centro\"},{\"text\":\"Derecha\"},{\"text\":\"Afuera\"}]}");
        Fragment penal = page(main, ShowPoll2PenalFragment.class, "poll_final_response2");
        // The user's wrong pick, option 3, shows its miss image, while the correct answer, option
        // 0, shows its correct image.
        assertEquals(R.drawable.poll2_fuera_falla, drawable(penal, R.id.option3));
        assertEquals(R.drawable.poll2_izda_opcion_correcta, drawable(penal, R.id.option0));
    }
}
