/*
 * These tests launch the app under Robolectric and check each launch path. A launcher intent
 * passed through the splash leads to onboarding in the first test, where choosing a team and
 * pressing Next must start MainActivity and record that team on the server's only user. The other
 * tests open MainActivity through startMain and check which fragment fills the content frame, the
 * connection status text and the order of the drawer menu titles. Server access, waitFor and the
 * start helpers come from AppTest.
 */
package com.ralvirix.fpt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's start from the launcher: splash, onboarding, main screen with its menu. */
public class StartTest extends AppTest {

    @Test
    public void firstStartGoesThroughOnboardingAndPostsTheTeam() throws Exception {
        Intent next = skipFromSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(OnboardActivity.class.getName(), next.getComponent().getClassName());
        final ActivityController<OnboardActivity> turned = Robolectric.buildActivity(OnboardActivity.class, next).setup();
        // Team pages appear after setup, not during it, so the test polls until a team logo view
        // exists before rotating.
        waitFor(() -> turned.get().findViewById(R.id.teamLogo) != null);
        turned.recreate();   // the phone turns: the team pages that the system rebuilds show their teams
        waitFor(() -> turned.get().findViewById(R.id.teamLogo) != null);
        // Each top fragment is a chooser whose child pages the system rebuilt, and each such page
        // must show a non-empty team name after recreation.
        for (Fragment chooser : turned.get().getSupportFragmentManager().getFragments()) {
            for (Fragment page : chooser.getChildFragmentManager().getFragments()) {
                assertNotEquals("", text(page.getView(), R.id.teamName));
            }
        }
        // A fresh activity built from the same intent drives the click path, so the recreated
        // controller plays no part in it.
        final OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, next).setup().get();
        waitFor(() -> onboard.findViewById(R.id.teamLogo) != null);
        // A team must be chosen by clicking its logo before Next is pressed; the Next click is
        // what starts MainActivity.
        onboard.findViewById(R.id.teamLogo).performClick();
        onboard.findViewById(R.id.btnNext).performClick();
        next = shadowOf(onboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The team is posted asynchronously, so the wait requires exactly one user and a teams
        // array on that user's record.
        waitFor(() -> server.userIds().size() == 1 && server.user(server.userIds().get(0)).optJSONArray("teams") != null);
        assertEquals(onboard.mTeam.optString("_id"), server.user(server.userIds().get(0)).getJSONArray("teams").getString(0));
    }

    @Test
    public void laterStartOpensCurrentEventAndConnectsTheSocket() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The plain launch must show the event pager and, by the end of setup, the connected
        // status text.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowVivoPagerFragment);
        assertEquals(main.getString(R.string.status_connected), ((TextView) main.findViewById(R.id.connection_status)).getText().toString());
    }

    @Test
    public void deepLinkOpensItsSection() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("fpt:///ranking")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowRankingPagerFragment);
    }

    @Test
    public void drawerListsTheAtcodeMenuWithTheTeamRow() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        Adapter menu = main.mDrawerList.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each adapter item is a JSON string, and its title plus a '|' separator is appended,
            // so the prefix check matches whole titles in order; the full joined list becomes the
            // failure message.
            titles.append(new JSONObject((String) menu.getItem(i)).optString("title")).append('|');
        }
        assertTrue(titles.toString(), titles.toString().startsWith("Mi perfil|Mi Equipo|En vivo|Inicio|"));
    }
}
