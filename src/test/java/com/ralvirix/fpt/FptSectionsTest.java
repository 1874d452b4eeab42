/*
 * Exercises the fpt app's fixture, match screen, match list, team screen, photo upload and titles
 * against the stub server that AppTest starts. Most tests begin with startWithFixture, so
 * FixtureController already holds the tournament fixture when sections are opened by path with
 * showSection. Rows are read through rows, which waits for a RecyclerView's laid-out children, and
 * texts, which flattens a row's visible texts. Live changes are pushed as change_context
 * broadcasts built from LIVE_102 and NEXT_201, or as sh_text_command broadcasts, and are checked
 * in the stored fixture, the status strip and the lists. forgetFixtures clears the in-memory
 * fixtures before each test, and closePhotos ends any photo activity a test built.
 */
package com.ralvirix.fpt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.camera.ShowCameraFragment;
import com.ralvirix.baseclient.v4.fixture.FixtureController;
import com.ralvirix.baseclient.v4.fixture.ScorerData;
import com.ralvirix.baseclient.v4.fixture.ShowFixturePagerFragment;
import com.ralvirix.baseclient.v4.fixture.ShowFixtureSectionPagerFragment;
import com.ralvirix.baseclient.v4.fragments.ShowIframeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2JugadorFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.fpt.context.ShowContextFragment;
import com.ralvirix.fpt.userteam.FotosDetailPagerActivity;
import com.ralvirix.fpt.userteam.FotosFragment;
import com.ralvirix.fpt.userteam.ScorersFragment;
import com.ralvirix.fpt.userteam.TeamDetailFragment;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The fpt app's own screens: fixture, match screen, match list ("context"), my team. */
public class FptSectionsTest extends AppTest {
    /**
     * A live match whose path points at tournament 0, date 0, match 1; it is interactive, carries
     * the stream id vivo102 and has Equipo C leading 2 to 0.
     */
    static final String LIVE_102 = "{\"matchId\":\"102\",\"type\":\"live\",\"data\":{\"path\":\"_fixture_torneo?tournamentid=0&dateid=0&matchid=1\","
            + "\"status\":\"Segundo tiempo\",\"state\":{\"comment\":\"Gol de Gomez\"},\"isInteractive\":true,\"liveStream\":{\"parameters\":{\"id\":\"vivo102\"}},"
            + "\"team1\":{\"name\":\"Equipo C\",\"score\":2},\"team2\":{\"name\":\"Equipo A\",\"score\":0}}}";
    /**
     * An upcoming match at tournament 1, date 1, match 0, with a stadium but no scores, so its
     * fixture entry must keep a null score.
     */
    static final String NEXT_201 = "{\"matchId\":\"201\",\"type\":\"next\",\"data\":{\"path\":\"_fixture_torneo?tournamentid=1&dateid=1&matchid=0\","
            + "\"status\":\"Programado\",\"stadium\":\"Estadio Norte\",\"state\":{},\"team1\":{\"name\":\"Equipo C\"},\"team2\":{\"name\":\"Equipo B\"}}}";

    /**
     * The application context, used for the shared preferences that chooseTeamA writes and a test
     * reads.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the photo upload test; closePhotos ends it when it is set.
     */
    ActivityController<FotosDetailPagerActivity> photos;

    @Before
    public void forgetFixtures() {
        FixtureController.Clean();   // the in-memory fixtures outlive a test; the stored copies do not
    }

    @After
    public void closePhotos() {
        if (photos != null) photos.pause().stop().destroy();   // lets the socket singleton go
    }

    /** The texts of a view's visible TextViews, each followed by "|". */
    static String texts(View v) {
        // A view that is not visible adds nothing, even its children, and a TextView ends the
        // descent. A row showing Equipo A, 2, -, 0, Equipo B and Finalizado gives "Equipo
        // A|2|-|0|Equipo B|Finalizado|".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static RecyclerView rows(final View v, int id, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) v.findViewById(id);
        // Counts attached children, not adapter items, so getChildAt in the tests indexes rows
        // that are actually laid out; the count must match exactly.
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    /** The main screen once the fixture menu entry's download is in memory. */
    MainActivity startWithFixture(Intent launch) throws Exception {
        final MainActivity main = startMain(launch);
        // The entry is looked up under atcode fpt and section _fixture_torneo, so later
        // showSection calls find the fixture already in memory.
        waitFor(() -> FixtureController.getFixtureObject(main, "fpt", "_fixture_torneo") != null);
        return main;
    }

    /** A user who chose Equipo A before: the atcode's team as the splash or onboarding stores it. */
    void chooseTeamA() throws Exception {
        // The stub atcode holds a ${BASE} placeholder, replaced with the server's URL. Its first
        // team is stored as userTeam before startMain, so the team screen finds Equipo A.
        String atcode = new String(Files.readAllBytes(new File("stubs/data/atcode/fpt.json").toPath())).replace("${BASE}", server.baseUrl());
        Utilities.saveStringToSharedPrefs(app, "fpt", "userTeam", new JSONObject(atcode).getJSONArray("teams").getJSONObject(0).toString());
    }

    @Test
    public void fixtureOpensOnTheCurrentDateAndTheTitlePicksAnotherTournament() throws Exception {
        final MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        main.showSection("_fixture_torneo");
        ViewPager dates = (ViewPager) shown(main, ShowFixturePagerFragment.class).findViewById(R.id.pagerFixture);
        // Date pages are titled by the fixture's date names, and page 0 is Fecha 1.
        assertEquals("Fecha 1", dates.getAdapter().getPageTitle(0));
        RecyclerView matches = rows(pagerPage(dates, 0).getView(), R.id.fixture_listview, 2);
        assertEquals("Equipo A|2|-|0|Equipo B|Finalizado|", texts(matches.getChildAt(0)));
        // The custom title is set to the tournament name after the fixture is shown, so it is
        // polled.
        waitFor(() -> main.mCustomTitle.getText().toString().equals("Liga"));

        main.mCustomTitle.performClick();
        PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, picker.getMenu().size());
        assertEquals("Copa", picker.getMenu().getItem(1).getTitle());
        // Calls the popup's listener directly with item 1, as a tap on Copa would.
        shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
        // Waits for a new fixture fragment whose tournament index is 1, together with the title
        // change.
        waitFor(() -> current(main) instanceof ShowFixturePagerFragment && ((ShowFixturePagerFragment) current(main)).mTournamentIndex == 1
                && main.mCustomTitle.getText().toString().equals("Copa"));
        ViewPager copa = (ViewPager) current(main).getView().findViewById(R.id.pagerFixture);
        assertEquals(2, copa.getAdapter().getCount());
        assertEquals(1, copa.getCurrentItem());   // "Ronda 2" is the current date
        // An unplayed match shows "-" in both score fields as well as between them.
        assertEquals("Equipo C|-|-|-|Equipo B|Programado|", texts(rows(pagerPage(copa, 1).getView(), R.id.fixture_listview, 1).getChildAt(0)));
    }

    @Test
    public void matchScreenShowsTheMatchWithItsPagesAndALiveMatchIsDownloaded() throws Exception {
        final MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        main.showSection("_fixture_torneo?tournamentid=0&dateid=0&matchid=0");
        View match = shown(main, ShowFixtureSectionPagerFragment.class);
        // The title joins the date name, the tournament name and the day, separated by " | ".
        assertEquals("Fecha 1 | Liga | 12/03", text(match, R.id.section_title));
        assertEquals("2 x 0", text(match, R.id.section_score));
        assertEquals("FINALIZADO", text(match, R.id.section_status));
        // Only team 1's scorer lines are read, each with half and minute.
        assertEquals("Perez (1T 23')|Perez (2T 40')|", texts(match.findViewById(R.id.layoutTeam1Scores)));
        ViewPager pages = (ViewPager) match.findViewById(R.id.sectionFixturePager);
        // Pages are fixed by position: 0 is videos, 1 is stats in an iframe, 2 is the player poll.
        assertTrue(pagerPage(pages, 0) instanceof ShowYoutubeListFragment);
        assertEquals("Estadisticas", pages.getAdapter().getPageTitle(1));
        assertTrue(pagerPage(pages, 1) instanceof ShowIframeFragment);
        Fragment figura = pagerPage(pages, 2);   // the history of room _channel_101_clients tagged jugadorDelPartido
        assertTrue(figura instanceof ShowPoll2JugadorFragment);
        assertEquals("Perez 70%", text(figura.getView(), R.id.txtJugador));

        // Live scores are written into the fixture (an upcoming match keeps no score); a live match is downloaded.
        server.broadcast("change_context", "[" + LIVE_102 + "," + NEXT_201 + "]");
        // The broadcast's path names the fixture cell to update; here that is tournament 0, date
        // 0, match 1, whose status becomes LIVE_102's.
        waitFor(() -> "Segundo tiempo".equals(FixtureController.getFixtureObject(main, "fpt", "_fixture_torneo").tournaments[0].dates[0].matches[1].status));
        // NEXT_201 also lands in its cell, but without a score, so team1.score stays null.
        assertNull(FixtureController.getFixtureObject(main, "fpt", "_fixture_torneo").tournaments[1].dates[1].matches[0].team1.score);
        main.showSection("_fixture_torneo");
        RecyclerView matches = rows(pagerPage((ViewPager) shown(main, ShowFixturePagerFragment.class).findViewById(R.id.pagerFixture), 0).getView(), R.id.fixture_listview, 2);
        // Row 1 of Fecha 1 now shows the live match with the broadcast's score and status.
        assertEquals("Equipo C|2|-|0|Equipo A|Segundo tiempo|", texts(matches.getChildAt(1)));
        matches.getChildAt(1).performClick();
        final View live = shown(main, ShowFixtureSectionPagerFragment.class);
        waitFor(() -> texts(live.findViewById(R.id.layoutTeam1Scores)).equals("Gomez (1T 10')|Gomez (2T 5')|"));   // only matches/102.json has the second goal
        // The downloaded match keeps the same score as the broadcast.
        assertEquals("2 x 0", text(live, R.id.section_score));
    }

    @Test
    public void matchListShowsTheContextJoinsAMatchChannelAndOpensStatsAndStream() throws Exception {
        final MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        final ViewGroup strip = (ViewGroup) main.findViewById(R.id.game_status_container);
        // The status strip starts with the two matches of the context the stub server serves.
        assertEquals(2, strip.getChildCount());
        assertEquals("Primer tiempo", text(strip.getChildAt(0), R.id.comment));
        assertEquals("Estadio Norte", text(strip.getChildAt(1), R.id.txtStadium));
        server.broadcast("change_context", "[" + LIVE_102 + "," + NEXT_201 + "]");
        // The broadcast updates the strip's first match in place to 2 home goals.
        waitFor(() -> text(strip.getChildAt(0), R.id.localGoalsScored).equals("2"));

        main.showSection("partidos");
        RecyclerView list = rows(shown(main, ShowContextFragment.class), R.id.contextsList, 2);
        assertEquals("2-0", text(list.getChildAt(0), R.id.match_result));
        assertEquals("Gol de Gomez", text(list.getChildAt(0), R.id.txtMatchData));
        assertEquals("-", text(list.getChildAt(1), R.id.match_result));
        // Only LIVE_102 is marked interactive, so the upcoming match hides its interactive button.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnInteractive).getVisibility());
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;   // what the start left
        list.getChildAt(0).findViewById(R.id.btnStreaming).performClick();   // no player app: the browser
        // The stream id from liveStream.parameters becomes a YouTube watch URL.
        assertEquals("http://www.youtube.com/watch?v=vivo102", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        list.getChildAt(0).findViewById(R.id.btnStats).performClick();
        final View stats = shown(main, ShowFixtureSectionPagerFragment.class);
        // The stats button opens the match screen for the live match, whose team 1 is Equipo C.
        waitFor(() -> text(stats, R.id.section_team1).equals("Equipo C"));

        main.showSection("partidos");
        rows(shown(main, ShowContextFragment.class), R.id.contextsList, 2).getChildAt(0).findViewById(R.id.btnInteractive).performClick();
        final View vivo = shown(main, ShowVivoPagerFragment.class);
        waitFor(() -> texts(vivo).contains("Gol de Gomez en el canal del partido"));   // the channel's history
        // The text command is tagged for the match's channel room, so it should show only in that
        // channel's live view.
        server.broadcast("sh_text_command", "{\"historyId\":\"c2\",\"text\":\"Solo para el canal\",\"history\":{\"room\":\"_channel_102_clients\"}}");
        waitFor(() -> texts(current(main).getView()).contains("Solo para el canal"));

        main.showSection("live?channel=300");   // a link to a channel that no match in the context has
        shown(main, ShowVivoPagerFragment.class);
        assertEquals(2, strip.getChildCount());   // each match once
    }

    @Test
    public void teamScreenShowsMatchesGoalVideosAndScorersWithPlayerPhotos() throws Exception {
        chooseTeamA();
        final MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> Utilities.loadStringFromSharedPrefs(app, "fpt", "fptData") != null);   // the player-photo feed
        main.showSection("user_team");
        View team = shown(main, TeamDetailFragment.class);
        assertEquals("Equipo A", text(team, R.id.team_name));
        // The team's next match in the fixture is the live one, shown as "En juego".
        assertEquals("Proximo Partido: En juego", text(team, R.id.team_next_match));
        ViewPager pages = (ViewPager) team.findViewById(R.id.sectionTeamPager);
        // setCurrentItem clamps to the last page, so the title is read from the page the pager
        // really settled on.
        pagerPage(pages, 4);
        assertEquals("Noticias", pages.getAdapter().getPageTitle(pages.getCurrentItem()));   // the last page, the team's news

        RecyclerView matches = rows(pagerPage(pages, 0).getView(), R.id.fixture_listview, 2);
        // Row 1 of the team's matches is labelled with the tournament and date names.
        assertEquals("Liga - Fecha 1", text(matches.getChildAt(1), R.id.match_date_tournament));
        final View videos = pagerPage(pages, 2).getView();
        // Both goal video titles must appear, each ending in "|" as texts adds, so the matches are
        // exact titles.
        waitFor(() -> texts(videos).contains("Gol de Perez|") && texts(videos).contains("Segundo gol de Perez|"));
        Fragment scorers = pagerPage(pages, 3);
        assertTrue(scorers instanceof ScorersFragment);
        assertEquals("Perez|2|", texts(rows(scorers.getView(), R.id.scorer_list, 1).getChildAt(0)));
        // The scorer's picture comes from the player-photo feed stored above, as an absolute URL
        // on the stub server.
        assertEquals(server.baseUrl() + "static/avatar.original.png", ((ScorerData[]) scorers.getArguments().getSerializable("scorers"))[0].picture);

        // Tapping a team match opens its match screen, checked by team 1's name.
        matches.getChildAt(1).performClick();
        final View match = shown(main, ShowFixtureSectionPagerFragment.class);
        waitFor(() -> text(match, R.id.section_team1).equals("Equipo C"));
    }

    @Test
    public void fanPhotoUploadShowsInTheTeamGridAndTheFullScreenPagerSharesIt() throws Exception {
        chooseTeamA();
        final MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        main.showSection("user_team");
        Fragment fotos = pagerPage((ViewPager) shown(main, TeamDetailFragment.class).findViewById(R.id.sectionTeamPager), 1);
        assertTrue(fotos instanceof FotosFragment);
        fotos.getView().findViewById(R.id.upload_media).performClick();
        final View camera = shown(main, ShowCameraFragment.class);
        // The camera is opened with an upload tag that carries the chosen team's name, here as
        // user_upload_EQUIPO_A.
        assertArrayEquals(new String[]{"user_upload_EQUIPO_A"}, current(main).getArguments().getStringArray("tags"));
        camera.findViewById(R.id.camera_pick).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Answers the picker's started activity with a stub image file, as a chosen photo.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/data/static/foto1.original.png").getAbsoluteFile())));
        ((EditText) camera.findViewById(R.id.camera_caption)).setText("Vamos Equipo A");
        camera.findViewById(R.id.camera_send).performClick();
        // Success is known only from the toast text, polled because the upload runs over HTTP.
        waitFor(() -> main.getString(R.string.se_ha_subido_la_foto_exitosamente).equals(ShadowToast.getTextOfLatestToast()));

        main.onBackPressed();
        View grid = pagerPage((ViewPager) shown(main, TeamDetailFragment.class).findViewById(R.id.sectionTeamPager), 1).getView();
        rows(grid, R.id.fotos_recycler, 3).getChildAt(0).findViewById(R.id.foto_image).performClick();   // the new one, then fan1, fan2
        // Builds the full-screen photo activity from the intent that the grid tap started.
        photos = Robolectric.buildActivity(FotosDetailPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FotosDetailPagerActivity full = photos.get();
        ViewPager fullPager = (ViewPager) full.findViewById(R.id.view_pager);
        // The first page shows the caption typed before the upload, so the new photo comes first.
        assertEquals("Vamos Equipo A", text(fullPager, R.id.caption));
        fullPager.setCurrentItem(2, false);   // the shown page is no longer the pager's child at that index
        // A condition that is already true runs one 20 ms slice of the looper, letting the page
        // switch settle.
        waitFor(() -> true);
        full.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser and must carry a JPEG stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPersonTheProfileAndTheTeamKeepTheirTitlesAfterBack() throws Exception {
        chooseTeamA();
        MainActivity main = startWithFixture(new Intent(Intent.ACTION_MAIN));
        main.showSection("people?id=p2");
        // Opening a person by id sets that person's name as the title.
        assertEquals("Luis Perez", main.getSupportActionBar().getTitle().toString());
        main.showSection("login");
        main.showSection("ranking");
        main.onBackPressed();
        // After back from ranking, the title returns to the login section's own title.
        assertEquals("Mi perfil", main.getSupportActionBar().getTitle().toString());
        main.showSection("user_team");
        main.showSection("uploadMedia");
        main.onBackPressed();
        // After back from upload, the team section's title comes back with the chosen team's name.
        assertEquals("Aguante Equipo A", main.getSupportActionBar().getTitle().toString());
    }
}
