/*
 * Exercises the live screen: a ShowVivoPagerFragment whose adapter holds one page per history item
 * or live event. The helpers live, page, texts and shown find the pager's current page and flatten
 * its text views into a '|'-joined string, so assertions compare visible text such as "Gol|".
 * Tests broadcast operator events through the stub server and then wait for the page class, its
 * text, dialogs, toasts, started intents or stored preferences to change. One test installs a
 * SoundPool shadow that remembers the last pool to load a sound, to see whether the new-item sound
 * played.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.photoaction.ShowPhotoActionFragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.Utilities;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The live screen: history pager, live item pages, operator events. */
public class LiveTest extends AppTest {

    /**
     * Returns null while the content frame holds any other screen, so callers can poll through
     * screen changes.
     */
    static ShowVivoPagerFragment live(MainActivity main) {
        Fragment f = current(main);
        return f instanceof ShowVivoPagerFragment ? (ShowVivoPagerFragment) f : null;
    }

    /** The page on screen. */
    static Fragment page(MainActivity main) {
        ShowVivoPagerFragment live = live(main);
        // Null when there is no live screen, no adapter yet or no items; otherwise asks the
        // adapter for the fragment at the pager's current position.
        return live == null || live.mVivoAdapter == null || live.mVivoAdapter.getCount() == 0 ? null
                : (Fragment) live.mVivoAdapter.instantiateItem(live.mPager, live.mPager.getCurrentItem());
    }

    /** All texts under v, joined by '|'. */
    static String texts(View v) {
        // A TextView, including Button and EditText, returns its text followed by '|' and its
        // children are not visited.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        // Visits children depth-first in order; views that are neither text nor groups add
        // nothing. A group holding texts "A" and "B" yields "A|B|".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String shown(MainActivity main) {
        // page(main) must not be null here, so callers wait for a page with a view first.
        return texts(page(main).getView());
    }

    @Test
    public void pagerOpensOnTheNewestItemLoadsOlderOnSwipeAndFollowsLiveEvents() throws Exception {
        // Queues 20 history items t0 to t19; item 2 is a poll, the rest are text items.
        for (int i = 0; i < 20; i++) server.broadcast(i == 2 ? "sh_poll2" : "sh_text_command", "{\"historyId\":\"t" + i + "\",\"text\":\"Item " + i + "\"}");
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // A count of 20 means the whole history has been loaded into the pager.
        waitFor(() -> page(main) != null && page(main).getView() != null && live(main).mVivoAdapter.getCount() == 20);
        // The pager opens on the newest item, t19.
        assertEquals("Item 19|", shown(main));

        final ShowVivoPagerFragment live = live(main);
        // Moves to the first page, then drags right from x=100 to x=300, which at the first page
        // asks for older items.
        live.mPager.setCurrentItem(0);
        live.mPager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        live.mPager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        // Three older items are loaded: 20 + 3 = 23 pages.
        waitFor(() -> live.mVivoAdapter.getCount() == 23 && page(main).getView() != null);
        assertEquals("Arranca el partido|", shown(main));
        // a live item shows itself, though the third of the newer items (its index before the older load) is a poll
        server.broadcast("sh_text_command", "{\"text\":\"Gol\"}");
        // 21 pages: the 20 newer items plus the new event; the three older items are no longer
        // counted, and the pager moves to the new event.
        waitFor(() -> live(main).mVivoAdapter.getCount() == 21 && page(main).getView() != null);
        assertEquals("Gol|", shown(main));

        main.showSection("home");
        // Leaving and returning to the live screen still shows the newest item.
        main.showSection("vivo");
        waitFor(() -> page(main) != null && page(main).getView() != null);
        assertEquals("Gol|", shown(main));
        // history?id=t5 opens the pager on the item with that history id.
        main.showSection("history?id=t5");
        waitFor(() -> page(main) != null && page(main).getView() != null);
        assertEquals("Item 5|", shown(main));
    }

    @Test
    public void everyLiveEventBecomesItsPage() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> page(main) != null && page(main).getView() != null);
        // Image descriptor pointing at the stub server's static foto1 original png.
        String img = "{\"basePath\":\"" + server.baseUrl() + "static/\",\"filename\":\"foto1\",\"ext\":\"png\",\"formats\":[\"original\"]}";
        String url = server.baseUrl() + "static/equipo_a.original.png";
        String player = "{\"action\":\"" + url + "\",\"player\":\"" + url + "\",\"number\":\"9\",\"team\":\"Equipo A\",\"name\":\"Gomez\",\"position\":\"Delantero\",\"body\":\"Sale\"}";
        // Each row is event name, payload, expected page class simple name, and text the page must
        // show (null skips the text check).
        String[][] table = {
            {"sh_text_command", "{\"text\":\"Gol de Gomez\"}", "ShowTextFragment", "Gol de Gomez"},
            {"sh_img", "{\"text\":\"La hinchada\",\"base\":" + img + "}", "ShowImageFragment", "La hinchada"},
            {"sh_html", "{\"html\":\"<p>Hola</p>\"}", "ShowBrowserFragment", null},
            {"sh_featured_item", "{\"id_str\":\"1\",\"text\":\"Vamos equipo\",\"created_at\":\"Mon Jan 01 10:00:00 +0000 2024\",\"user\":{\"name\":\"FPT\",\"screen_name\":\"@fpt\"}}", "ShowFeaturedItemFragment", "Vamos equipo"},
            {"sh_media", "{\"id\":\"v1\"}", "ShowVideoFragment", null},
            {"sh_media", "{\"type\":\"youtube\",\"text\":\"Mira\",\"data\":{\"id\":\"yt1\",\"snippet\":{\"title\":\"El gol\"}}}", "ShowYoutubeFragment", "El gol"},
            {"sh_post", "{\"title\":\"Previa\",\"description\":\"Todo listo\",\"image\":{\"base\":" + img + "}}", "ShowPostFragment", "Previa"},
            {"sh_card_player", "{\"fields\":{\"position\":\"Delantero\",\"number\":\"9\",\"team\":\"Equipo A\",\"name\":\"Gomez\",\"image\":\"" + url + "\"}}", "ShowFragmentPlayerCard", "Gomez"},
            {"sh_card_team", "{\"fields\":{\"team\":\"Equipo A\",\"image\":\"" + url + "\",\"logo\":\"" + url + "\",\"info\":\"<b>Fundado 1900</b>\"}}", "ShowFragmentTeamCard", "Equipo A"},
            {"sh_card_substitution", "{\"fields\":{\"first\":" + player + ",\"second\":" + player.replace("Gomez", "Perez") + "}}", "ShowFragmentSubstitutionCard", "Perez"},
            {"sh_card_fans", "{\"fields\":{\"header\":\"Hinchas\",\"fansQty1\":3,\"fansQty2\":5,\"logo1\":\"" + url + "\",\"logo2\":\"" + url + "\",\"team1Id\":\"10\",\"team2Id\":\"11\"}}", "ShowFragmentFansCard", "Hinchas"},
            {"sh_card_match", "{\"fields\":{\"header\":\"Final\",\"text\":\"2 - 1\",\"title\":\"Equipo A vs Equipo B\",\"logo1\":\"" + url + "\",\"logo2\":\"" + url + "\",\"action\":\"" + url + "\"}}", "ShowFragmentMatchCard", "Equipo A vs Equipo B"},
            {"sh_card", "{\"type\":\"stats\"}", "ShowTextFragment", "sh_card"},
            {"sh_winners", "{\"title\":\"Quien gana?\",\"correct_answer\":\"A\",\"winners\":[{\"img\":\"" + url + "\",\"_id\":\"u9\"}]}", "ShowWinnersFragment", "Quien gana?"},
            {"sh_ranking", "{\"ranking\":[{\"data\":{\"name\":\"Ana\",\"photo_url\":\"" + url + "\"},\"points\":{\"fpt\":{\"total\":\"30\"}},\"position\":\"1\"}]}", "ShowRankingFragment", "Ana"},
            {"sh_ranking", "{\"ranking\":[{\"data\":{\"name\":\"Ana\"},\"points\":{\"fpt\":{\"total\":\"30\"}}},{\"data\":{\"name\":\"Beto\"}}]}", "ShowRankingFragment", "Beto"},
            {"sh_photo_action", "{\"text\":\"Subi tu foto\",\"actionId\":\"a1\"}", "ShowPhotoActionFragment", "Subi tu foto"},
        };
        // No page may show the generic error text, even if its class and text match.
        final String error = main.getString(R.string.there_was_an_error_please_try_again);
        StringBuilder fails = new StringBuilder();
        // Rows run in order, one broadcast each; failures are collected so one run reports every
        // row that failed.
        for (final String[] row : table) {
            server.broadcast(row[0], row[1]);
            try {
                waitFor(() -> page(main) != null && page(main).getClass().getSimpleName().equals(row[2]) && page(main).getView() != null
                        && !shown(main).contains(error) && (row[3] == null || shown(main).contains(row[3])));
            } catch (AssertionError e) {
                fails.append(row[0] + ": " + page(main) + " " + (page(main).getView() == null ? "" : shown(main)) + "\n");
            }
        }
        // An empty string means every row reached its expected page.
        assertEquals("", fails.toString());

        // Updates photo action a1, created by the table's last row, with one media item.
        server.broadcast("sh_photo_action_update", "{\"_id\":\"a1\",\"media\":[{\"base\":" + img + ",\"userData\":{\"name\":\"Ana\",\"photo_url\":\"" + url + "\"}}]}");
        waitFor(() -> page(main) instanceof ShowPhotoActionFragment && page(main).getView() != null
                && ((ListView) page(main).getView().findViewById(R.id.list_photo_action)).getAdapter() != null);
        assertEquals(1, ((ListView) page(main).getView().findViewById(R.id.list_photo_action)).getAdapter().getCount());
    }

    @Test
    public void imagePageSharesThePhotoWithItsText() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> page(main) != null && page(main).getView() != null);
        server.broadcast("sh_img", "{\"historyId\":\"img9\",\"text\":\"La hinchada\",\"base\":{\"basePath\":\"" + server.baseUrl()
                + "static/\",\"filename\":\"foto1\",\"ext\":\"png\",\"formats\":[\"original\"]}}");
        waitFor(() -> page(main) instanceof ShowImageFragment && page(main).getView() != null);
        // The share button of the image page starts a chooser asynchronously.
        page(main).getView().findViewById(R.id.btn_share).performClick();
        final ShadowActivity shadow = Shadows.shadowOf(main);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the image text and " - "; what follows is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("La hinchada - "));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void operatorEventsReachTheirScreens() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> page(main) != null && page(main).getView() != null);
        final ShadowActivity shadow = Shadows.shadowOf(main);

        // update_media drops the cached copy and the page loads the media again
        AtcodeManager.medias.put("v1", "{\"_id\":\"v1\",\"data\":{\"src\":\"old.mp4\"},\"splash\":{\"medium\":{\"src\":\"old.png\"}}}");
        server.broadcast("sh_media", "{\"id\":\"v1\"}");
        waitFor(() -> page(main) instanceof ShowVideoFragment && page(main).getView() != null);
        page(main).getView().performClick();
        // The first tap plays the cached old.mp4.
        assertEquals("old.mp4", shadow.getNextStartedActivity().getData().toString());
        server.broadcast("update_media", "{\"id\":\"v1\"}");
        // Each poll taps again and takes the next started intent, until one plays the server's
        // resumen.mp4.
        waitFor(() -> {
            Fragment video = page(main);
            if (!(video instanceof ShowVideoFragment) || video.getView() == null) return false;
            video.getView().performClick();
            Intent play = shadow.getNextStartedActivity();
            return play != null && play.getData().toString().equals(server.baseUrl() + "static/resumen.mp4");
        });

        // refresh_atcode reloads the atcode document
        Utilities.saveStringToSharedPrefs(main, "fpt", "atcodeinfo", "{\"menu\":[],\"sections\":{}}");
        server.broadcast("refresh_atcode", null);
        waitFor(() -> Utilities.loadStringFromSharedPrefs(main, "fpt", "atcodeinfo").contains("Futbol en Vivo"));

        // change_context rebuilds the match strip
        String match = new JSONArray(MetadataManager.atcodeContext.get("fpt")).getJSONObject(0).toString();
        // Sends two matches: the original and a copy with id "102" changed to "103" and one team
        // renamed.
        server.broadcast("change_context", "[" + match + "," + match.replace("\"102\"", "\"103\"").replace("Equipo C", "Equipo B") + "]");
        final ViewGroup strip = (ViewGroup) main.findViewById(R.id.game_status_container);
        waitFor(() -> strip.getChildCount() == 2);
        // The strip shows team names in upper case.
        assertTrue(texts(strip), texts(strip).contains("EQUIPO B"));

        // sh_user_text asks a question; the answer goes to the server
        server.broadcast("sh_user_text", "{\"msg\":\"Que te parecio el partido?\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Que te parecio el partido?", Shadows.shadowOf(dialog).getMessage().toString());
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("Muy bueno");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.feedback.size() == 1);
        assertEquals("Muy bueno", server.feedback.get(0).getString("msg"));
        assertEquals("Que te parecio el partido?", server.feedback.get(0).getString("question"));

        // chat_message from another user: a toast with the sender's name
        final String ana = register("Ana");
        server.broadcast("chat_message", "{\"from\":\"" + ana + "\",\"to\":\"" + server.userIds().get(0) + "\",\"message\":\"Hola\",\"time\":1}");
        // A message to the signed-in user from someone else shows a toast with the sender's name.
        waitFor(() -> ShadowToast.showedToast("Nuevo mensaje de usuario Ana"));

        // sh_section navigates; the friend banner opens the ranking
        server.broadcast("sh_section", "{\"section\":\"home\"}");
        // sh_section swaps the content frame to the named section.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowNewHomeFragment);
        server.broadcast("sh_friend_connected", "{\"name\":\"Ana\",\"photo_url\":\"" + server.baseUrl() + "static/avatar.original.png\"}");
        final View banner = main.findViewById(R.id.show_friend_connected);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The banner's only text is the friend's name.
        assertEquals("Ana|", texts(banner));
        banner.performClick();
        // Tapping the banner opens the ranking pager.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowRankingPagerFragment);
    }

    /** Keeps the last SoundPool that loaded a sound, to see what it played. */
    @Implements(SoundPool.class)
    public static class LastSoundPool extends ShadowSoundPool {
        /**
         * Static so the test can reach the shadow of a SoundPool the app created; set on each
         * load.
         */
        static ShadowSoundPool last;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            // Records this pool before loading, so the last pool to load any sound is the one
            // kept.
            last = this;
            return super.load(context, resId, priority);
        }
    }

    @Test
    @Config(shadows = LastSoundPool.class)
    public void liveHeaderTutorialAndNewItemSound() throws Exception {
        // Stores 99 points before start; the header must later show the server's value instead.
        Utilities.saveStringToSharedPrefs(RuntimeEnvironment.getApplication(), "fpt", "userPoints", "99");
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        final TextView points = (TextView) main.findViewById(R.id.userPoints);
        // "0" replacing the stored "99" shows the header was refreshed from the server.
        waitFor(() -> points.getText().toString().equals("0"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.userDataContainer).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.userRankPosition)).getText().toString());

        View overlay = main.findViewById(R.id.overlay_layout);
        ViewPager slides = (ViewPager) main.findViewById(R.id.overlay_pager);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The tutorial overlay has three slides; reaching the last one hides it.
        assertEquals(3, slides.getAdapter().getCount());
        slides.setCurrentItem(2);
        assertEquals(View.GONE, overlay.getVisibility());
        main.showSection("vivo");
        // The overlay stays hidden after navigating back to the live screen.
        assertEquals(View.GONE, overlay.getVisibility());

        points.performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowRankingPagerFragment);
        // A live item arrives while the ranking screen is open.
        server.broadcast("sh_text_command", "{\"historyId\":\"n1\",\"text\":\"Gol\"}");
        waitFor(() -> LastSoundPool.last != null);
        // The sound has not played yet because its resource has not finished loading.
        assertFalse(LastSoundPool.last.wasResourcePlayed(R.raw.new_vivo_element));
        // Reporting the load as complete makes the pool play the new-item sound.
        LastSoundPool.last.notifyResourceLoaded(R.raw.new_vivo_element, true);
        assertTrue(LastSoundPool.last.wasResourcePlayed(R.raw.new_vivo_element));
        // A new live item plays its sound but does not leave the current screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowRankingPagerFragment);
        main.showSection("vivo");
        waitFor(() -> page(main) != null && page(main).getView() != null);
        // The item broadcast while away is the page shown on return.
        assertEquals("Gol|", shown(main));
    }
}
