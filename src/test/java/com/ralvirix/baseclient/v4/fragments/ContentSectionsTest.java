/*
 * Opens content sections of MainActivity against AppTest's server and checks what each fragment
 * puts on screen and which intents its taps start. Sections are opened through showSection, or,
 * for fragments the test builds itself, through MainActivity's private replaceFragment called by
 * reflection, as open and replace do. findText and cell look for views by exact text, cell binding
 * RecyclerView holders by hand. Some tests first change the server's data copy through
 * restartServerOnDataCopy, adding a tag to a photo or removing a video's base thumbnail.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.images.ShowImageListFragmentV2;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeGridFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Content sections: home widgets, RSS, iframe/HTML, YouTube list and grid, video and image lists. */
public class ContentSectionsTest extends AppTest {

    static View open(MainActivity main, String section, Class<?> type) throws Exception {
        main.showSection(section);
        return shown(main, type);
    }

    /** Puts a fragment on screen the way MainActivity's own openers do (replaceFragment). */
    static View replace(final MainActivity main, BaseFragment f, Bundle args) throws Exception {
        // replaceFragment is private, so it is invoked by reflection with the fragment's own tag,
        // and the call then waits until that fragment type is shown.
        Method m = com.ralvirix.baseclient.v4.MainActivity.class.getDeclaredMethod("replaceFragment", BaseFragment.class, Bundle.class, String.class);
        m.setAccessible(true);
        m.invoke(main, f, args, f.getFragmentTag());
        return shown(main, f.getClass());
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one; returns the first
     * match in child order, or null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The bound grid cell showing the text. */
    static View cell(RecyclerView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A fresh holder of view type 0 is created and bound for each position, so a cell is
            // found even when the grid has not laid it out; the first match is returned.
            RecyclerView.ViewHolder h = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(h, i);
            if (findText(h.itemView, text) != null) return h.itemView;
        }
        return null;
    }

    static Intent started(MainActivity main) {
        // Returns the intent of the next started activity, or null when none is queued.
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    @Test
    public void homeShowsItsWidgetsAndAnRssRowOpensTheItem() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The wait covers both asynchronous parts: widget texts from the server and the HTML
        // widget's WebView.
        final View home = open(main, "home", ShowNewHomeFragment.class);
        waitFor(() -> findText(home, "Equipo A gano el clasico") != null && findText(home, "Liga FPT") != null
                && find(home, WebView.class, 0) != null);
        assertNotNull(findText(home, "Se viene la fecha 2"));
        assertNotNull(findText(home, "@ligafpt"));
        assertEquals(2, find(home, ViewPager.class, 0).getAdapter().getCount());
        assertTrue(shadowOf(find(home, WebView.class, 0)).getLastLoadDataWithBaseURL().data.contains("Reglamento"));

        // update_media of the HTML widget refreshes the home, which builds its widgets once again
        final ViewGroup widgets = (ViewGroup) home.findViewById(R.id.padding_layout);
        // The widget count and the old WebView are kept so the refresh can be told apart: a new
        // WebView must appear while the count stays the same, so the widgets were rebuilt rather
        // than added to.
        final int count = widgets.getChildCount();
        final WebView html = find(home, WebView.class, 0);
        server.broadcast("update_media", "{\"id\":\"html1\"}");
        waitFor(() -> {
            for (int i = 0; i < widgets.getChildCount(); i++) if (widgets.getChildAt(i) instanceof WebView && widgets.getChildAt(i) != html) return true;
            return false;
        });
        assertEquals(count, widgets.getChildCount());

        // The first widget is the RSS one; tapping its first row opens that item's detail.
        LinearLayout rss = (LinearLayout) ((ViewGroup) home.findViewById(R.id.padding_layout)).getChildAt(0);
        rss.getChildAt(0).performClick();
        View detail = shown(main, ShowRssFeedDetailFragment.class);
        assertEquals("Equipo A gano el clasico", ((TextView) detail.findViewById(R.id.rss_title)).getText().toString());
    }

    @Test
    public void feedListsItemsAndItemDetailListsItsVideos() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        View feed = open(main, "_feed_1401490298007", ShowRssFeedFragment.class);
        final AdapterView<?> list = (AdapterView<?>) feed.findViewById(R.id.rss_listview);
        // The feed's two items arrive asynchronously.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Tapping the first item's description opens its detail, whose play icon and video list
        // come from that item.
        row(list, 0).findViewById(R.id.rss_description).performClick();
        final View detail = shown(main, ShowRssFeedDetailFragment.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rss_image_play).getVisibility());
        assertTrue(((TextView) detail.findViewById(R.id.rss_webview)).getText().toString().startsWith("Los goles"));
        waitFor(() -> findText(detail.findViewById(R.id.youtube_layout), "Segundo gol de Perez") != null);

        // A position query opens the second item's detail straight away; that item has no videos,
        // so the video area is gone.
        main.showSection("_feed_1401490298007?position=1");
        waitFor(() -> ((TextView) current(main).getView().findViewById(R.id.rss_title)).getText().toString().equals("Se viene la fecha 2"));
        assertEquals(View.GONE, current(main).getView().findViewById(R.id.youtube_layout).getVisibility());
    }

    @Test
    public void iframeLoadsItsUrlAndHtmlSectionLoadsItsMedia() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        View iframe = open(main, "estadisticas", ShowIframeFragment.class);
        // The iframe loads its URL directly, while the HTML section loads its media's markup as
        // data, which arrives asynchronously.
        assertEquals(server.baseUrl() + "static/stats.html", shadowOf((WebView) iframe.findViewById(R.id.webView)).getLastLoadedUrl());

        final View html = open(main, "reglamento", ShowBrowserFragment.class);
        waitFor(() -> shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Participa en las trivias"));
    }

    @Test
    public void youtubeListAndGridFromTheServerPlayInTheBrowserWithoutThePlayerApp() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        final View list = open(main, "videos", ShowYoutubeListFragment.class);
        final AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.youtube_listview);
        final ViewGroup featured = (ViewGroup) list.findViewById(R.id.featured_video_layout);
        // Rows and the featured video load separately, so the wait covers both: two rows and one
        // featured child.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2 && featured.getChildCount() == 1);
        assertNotNull(findText(featured, "Segundo gol de Perez"));
        assertNotNull(findText(row(rows, 0), "Gol de Perez"));
        row(rows, 0).performClick();
        // The tap starts a plain watch URL for the browser.
        assertEquals("http://www.youtube.com/watch?v=golPerez001", started(main).getDataString());

        // The grid is what openYoutube shows when R.bool.youtube_list is false; its featured video plays.
        Bundle args = new Bundle();
        // The grid's args JSON names the featured video id and a search query for its list.
        args.putString("args", "{\"featured\":\"golPerez002\",\"apiType\":\"search\",\"parameters\":{\"q\":\"segundo\"}}");
        final View grid = replace(main, new ShowYoutubeGridFragment(), args);
        final AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.youtube_gridview);
        final ViewGroup gridFeatured = (ViewGroup) grid.findViewById(R.id.featured_video_layout);
        waitFor(() -> cells.getAdapter() != null && gridFeatured.getChildCount() == 1);
        // The search yields exactly one cell; tapping the featured video starts its watch URL.
        assertEquals(1, cells.getAdapter().getCount());
        gridFeatured.getChildAt(0).performClick();
        assertEquals("http://www.youtube.com/watch?v=golPerez002", started(main).getDataString());
    }

    @Test
    public void videoSectionWelcomeVideosAndImageListPlayOrPickTheirMedia() throws Exception {
        final String m2 = "atcode/fpt/media/m2.json";   // a photo in two of the image list's tags
        // Adding estadio to m2's tags puts that photo in the image list; the replace works only if
        // m2.json holds exactly ["home"].
        restartServerOnDataCopy(d -> Files.write(d.resolve(m2), new String(Files.readAllBytes(d.resolve(m2)), "UTF-8").replace("[\"home\"]", "[\"home\",\"estadio\"]").getBytes("UTF-8")));
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        View videos = open(main, "videoteca", ShowVideoListFragment.class);
        final RecyclerView grid = (RecyclerView) videos.findViewById(R.id.media_recycler);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        // A file video starts with its mp4 URL and the video/mp4 type, while a YouTube cell's play
        // icon starts its watch URL.
        cell(grid, "Resumen de la fecha").findViewById(R.id.picture).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(server.baseUrl() + "static/resumen.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());
        cell(grid, "Gol de Perez").findViewById(R.id.play_icon).performClick();
        assertEquals("http://www.youtube.com/watch?v=golPerez001", shadowOf(main).getNextStartedActivity().getDataString());

        // Welcome videos: playing one ends the first run and opens the current event.
        Method welcome = com.ralvirix.baseclient.v4.MainActivity.class.getDeclaredMethod("openWellcomeVideoList");
        welcome.setAccessible(true);
        welcome.invoke(main);
        final AdapterView<?> welcomeGrid = (AdapterView<?>) shown(main, ShowWelcomeVideoListFragment.class).findViewById(R.id.welcome_videos_grid);
        assertEquals(1, welcomeGrid.getAdapter().getCount());
        final View tile = row(welcomeGrid, 0);
        // Tiles get their click listener asynchronously, so the tap waits for it.
        waitFor(() -> tile.hasOnClickListeners());
        tile.performClick();
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(com.ralvirix.baseclient.v4.MainActivity.WELLCOME_VIDEO_REQUEST_CODE, r.requestCode);
        assertEquals(server.baseUrl() + "static/resumen.mp4", r.intent.getDataString());
        // Feeding RESULT_OK back for that request must make the main screen show
        // ShowVivoPagerFragment.
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
        shown(main, ShowVivoPagerFragment.class);

        // Image list: the tapped image's URL goes to the listener.
        final String[] picked = new String[1];
        ShowImageListFragmentV2 images = new ShowImageListFragmentV2();
        // The listener records the picked URL in a one-element array for the assertion.
        images.setOnVideoSelectedListener(url -> picked[0] = url);
        Bundle args = new Bundle();
        args.putString("tags", "[\"home\",\"estadio\"]");
        args.putString("atcode", "fpt");
        final RecyclerView imageGrid = (RecyclerView) replace(main, images, args).findViewById(R.id.media_recycler);
        // Two images match the home and estadio tags.
        waitFor(() -> imageGrid.getAdapter() != null && imageGrid.getAdapter().getItemCount() == 2);
        cell(imageGrid, "El estadio").findViewById(R.id.picture).performClick();
        assertEquals(server.baseUrl() + "static/foto2.original.png", picked[0]);
    }

    @Test
    public void videoWithoutABaseThumbnailIsListedAndPlays() throws Exception {
        restartServerOnDataCopy(data -> {
            Path v1 = data.resolve("atcode/fpt/media/v1.json");
            // replaceAll treats its first argument as a regex; it removes v1's base entry so the
            // video has no base thumbnail.
            Files.write(v1, new String(Files.readAllBytes(v1), "UTF-8").replaceAll(",\\s*\"base\":[^\\]]*\\]\\}", "").getBytes("UTF-8"));
        });
        AtcodeManager.medias.clear();   // no media kept from another test
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        final RecyclerView grid = (RecyclerView) open(main, "videoteca", ShowVideoListFragment.class).findViewById(R.id.media_recycler);
        // Both videos are still listed, and the summary's picture still starts its mp4.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        cell(grid, "Resumen de la fecha").findViewById(R.id.picture).performClick();
        assertEquals(server.baseUrl() + "static/resumen.mp4", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
