/*
 * Most tests start MainActivity through startMain and then act as a user would, through
 * showSection, taps and the action bar menu, checking fragments, menu item visibility,
 * notifications and started intents. bar and search reach the menu of the support Toolbar, so
 * search works only where the current section shows its search item. Private MainActivity members
 * are reached through reflection where a test must force a state. The limit test builds
 * MainActivity itself from a skipFromSplash intent.
 */
package com.ralvirix.baseclient.v4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.fragments.MensajeErrorFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAboutFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAttendeesListFragment;
import com.ralvirix.baseclient.v4.fragments.ShowLogFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPeopleGridFragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.libs.utils.MetadataManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Extras of the main screen: push, action bar search, about/debug log, limit screen, banner ad. */
public class MainScreenExtrasTest extends AppTest {

    /** The action bar's menu as the app prepared it. */
    static Menu bar(MainActivity main) {
        // The support Toolbar serves as the action bar and is found by appcompat's action_bar id.
        return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Types into the action bar's search widget, as the user does; submit presses its search key. */
    static void search(MainActivity main, String text, boolean submit) {
        MenuItem item = bar(main).findItem(R.id.menu_item_search);
        // The assertion makes search fail early in a section that hides its search item; the item
        // is expanded before the query because its SearchView is an action view.
        assertTrue(item.isVisible());
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(text, submit);
    }

    /** MetadataManager never clears the flag (it lasts for the process): later tests in this sandbox must not inherit it. */
    @After
    public void clearLimit() {
        MetadataManager.limitExceeded = false;
    }

    @Test
    public void pushIsTakenByTheScreenInFrontElseNotifiedAndTheTapOpensItsSection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow counts notifications posted to the system manager, so their number tells
        // whether the push was shown.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Bundle push = new Bundle();
        push.putString("title", "Liga FPT");
        push.putString("message", "Empieza el clasico");
        push.putString("atcode", "fpt");
        push.putString("uri", "ranking");

        startMain(new Intent(Intent.ACTION_MAIN));
        GCMUtils.onMessage(app, push);
        shadowOf(Looper.getMainLooper()).idle();
        // While the main screen is running, the push is taken by it and nothing is posted.
        assertEquals(0, notifications.size());

        // Taking the main screen down to destroyed leaves no screen in front, so the same push
        // must now become a notification.
        mainController.pause().stop().destroy();
        mainController = null;
        GCMUtils.onMessage(app, push);
        // The notification is posted asynchronously, hence the wait.
        waitFor(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Liga FPT", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Empieza el clasico", n.extras.getString(Notification.EXTRA_TEXT));

        // Starting from the notification's saved intent must open the push's ranking uri.
        MainActivity main = startMain(shadowOf(n.contentIntent).getSavedIntent());
        shown(main, ShowRankingPagerFragment.class);
    }

    @Test
    public void searchFiltersPeopleAndAttendeesAndSubmitSearchesYoutube() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));   // its own user, first, has no name
        register("Carla Diaz");
        register("Pedro Sosa");
        // The default section shows no search item.
        assertFalse(bar(main).findItem(R.id.menu_item_search).isVisible());

        main.showSection("people");
        View people = shown(main, ShowPeopleGridFragment.class);
        ViewGroup categories = (ViewGroup) people.findViewById(R.id.categories);
        // Selecting the second category lists two people; typing rios without submitting narrows
        // the grid to one.
        categories.getChildAt(1).performClick();
        AdapterView<?> grid = (AdapterView<?>) people.findViewById(R.id.peopleGridView);
        assertEquals(2, grid.getAdapter().getCount());
        search(main, "rios", false);
        assertEquals(1, grid.getAdapter().getCount());

        main.showSection("attendees");
        shown(main, ShowAttendeesListFragment.class);
        final ShowAttendeesListFragment attendees = (ShowAttendeesListFragment) current(main);
        waitFor(() -> attendees.mAttendeesListAdapter != null);
        final ListView names = (ListView) attendees.getView().findViewById(R.id.attendees_list);
        // Three rows: this phone's user plus the two registered ones.
        waitFor(() -> names.getChildCount() == 3);
        search(main, "sosa", false);
        // The adapter count is checked at once, while the ListView's child rows are awaited
        // separately.
        assertEquals(1, attendees.mAttendeesListAdapter.getCount());
        waitFor(() -> names.getChildCount() == 1);
        assertEquals(View.VISIBLE, names.getChildAt(0).findViewById(R.id.user_name).getVisibility());

        main.showSection("videos");
        shown(main, ShowYoutubeListFragment.class);
        // Submitting on the video list replaces it with a new list fragment whose search argument
        // holds the query; the search results show no featured video.
        search(main, "gol", true);
        waitFor(() -> current(main) instanceof ShowYoutubeListFragment && "gol".equals(current(main).getArguments().getString("search")));
        View list = shown(main, ShowYoutubeListFragment.class);
        final AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.youtube_listview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.featured_video_layout)).getChildCount());
    }

    @Test
    public void aboutBoxFifthVersionTapEnablesTheDebugLog() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("appInfo");
        View about = shown(main, ShowAboutFragment.class);
        assertEquals("Acerca de", main.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains("Liga FPT"));
        TextView version = (TextView) about.findViewById(R.id.about_version);
        assertTrue(version.getText().toString().contains("IamatApp/fpt.Android."));
        // Four taps must not enable the log; the looper is idled so any posted work has run before
        // the check.
        for (int i = 0; i < 4; i++) version.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bar(main).findItem(R.id.show_debug_log).isVisible());
        version.performClick();
        waitFor(() -> bar(main).findItem(R.id.show_debug_log).isVisible());

        // performIdentifierAction runs the menu item as a tap would, opening the log fragment.
        bar(main).performIdentifierAction(R.id.show_debug_log, 0);
        final TextView log = (TextView) shown(main, ShowLogFragment.class).findViewById(R.id.sh_text_recieved);
        assertTrue(log.getText().toString().contains("Start\n"));
        // Messages logged through main.debug appear in the open log, each followed by a ---
        // separator line.
        main.debug("mensaje de prueba");
        assertTrue(log.getText().toString().contains("mensaje de prueba\n---\n"));
    }

    @Test
    public void metadataOverTheConnectionLimitShowsOnlyTheLimitScreen() throws Exception {
        // The limit flag in the atcode metadata is flipped by text replace before the server
        // restarts.
        restartServerOnDataCopy(data -> {
            Path meta = data.resolve("metadata/atcodes/fpt.json");
            Files.write(meta, new String(Files.readAllBytes(meta), "UTF-8").replace("\"limitExceeded\":false", "\"limitExceeded\":true").getBytes("UTF-8"));
        });

        mainController = Robolectric.buildActivity(MainActivity.class, skipFromSplash(new Intent(Intent.ACTION_MAIN))).setup();
        MainActivity main = mainController.get();
        View screen = shown(main, MensajeErrorFragment.class);
        assertEquals(main.getString(R.string.connection_limit), ((TextView) screen.findViewById(R.id.mensaje_error_text)).getText().toString());
        // Only the limit message is shown: the action bar is hidden too.
        assertFalse(main.getSupportActionBar().isShowing());
    }

    @Test
    public void bigBannerOpensTheAdFullScreenAndItsLinkOutside() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("ranking");
        shown(main, ShowRankingPagerFragment.class);
        // showBigBanner is private and is called directly with the loaded-data flag forced true, a
        // first argument of 1.0 and the ad XML's URL.
        Field loaded = com.ralvirix.baseclient.v4.MainActivity.class.getDeclaredField("mFinishedLoadingOnlineData");
        loaded.setAccessible(true);
        loaded.set(main, true);
        Method show = com.ralvirix.baseclient.v4.MainActivity.class.getDeclaredMethod("showBigBanner", double.class, String.class);
        show.setAccessible(true);
        show.invoke(main, 1.0, server.baseUrl() + "static/ad.xml");
        // A one-element array lets the waitFor lambda store the intent it finds.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(BannerActivity.class.getName(), started[0].getComponent().getClassName());

        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, started[0]).setup().get();
        WebView ad = (WebView) banner.findViewById(R.id.web_view_ads);
        // The banner's HTML comes from loadDataWithBaseURL and must hold the ad's image and link
        // as server-absolute URLs.
        String html = shadowOf(ad).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src=\"" + server.baseUrl() + "static/foto1.original.png\""));
        String link = server.baseUrl() + "static/premium.html";
        assertTrue(html, html.contains("<a href=\"" + link + "\""));
        // The link is fed to the WebViewClient as a tap would be; it must open outside the app as
        // an ACTION_VIEW intent.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link);
        Intent out = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(link, out.getDataString());
        // Closing the ad finishes the banner activity.
        banner.findViewById(R.id.close_ad).performClick();
        assertTrue(banner.isFinishing());
    }
}
