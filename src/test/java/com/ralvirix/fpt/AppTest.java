package com.ralvirix.fpt;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Base of the app's tests: the replacement server on the port that R.string.base_url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected LocalServer server;
    /** The main screen that startMain built; ended after each test so that the socket singleton lets it go. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(new File("stubs/data"),
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
    }

    @After
    public void stopServer() {
        if (mainController != null) mainController.pause().stop().destroy();
        // the chat users are kept in static maps, and the next server knows other users
        ChatManager.attendeesHashMap.clear();
        ChatManager.unreadMessagesUserList.clear();
        ChatManager.openedChatIDsList = null;
        server.stop();
    }

    /** A change made to the copy of the data folder before the server starts on it. */
    public interface DataEdit {
        void apply(Path data) throws Exception;
    }

    /** Restarts the server, on the same port, on a temporary copy of stubs/data that edit changes first. */
    protected void restartServerOnDataCopy(DataEdit edit) throws Exception {
        Path from = Paths.get("stubs/data"), data = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(from)) Files.copy(p, data.resolve(from.relativize(p).toString()));
            }
        }
        edit.apply(data);
        int port = Uri.parse(server.baseUrl()).getPort();
        server.stop();
        server = LocalServer.start(data.toFile(), port);
    }

    /** Launches the splash as the launcher or a link would, taps the login screen's skip and returns the next screen. */
    protected Intent skipFromSplash(Intent launch) throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor(() -> splash.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.saltear_login).performClick();
        return shadowOf(splash).getNextStartedActivity();
    }

    protected MainActivity startMain(Intent launch) throws Exception {
        Utilities.saveBooleanToSharedPrefs(RuntimeEnvironment.getApplication(), "fpt", "firstTime", false);
        Intent next = skipFromSplash(launch);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        final MainActivity main = mainController.get();
        final TextView strip = (TextView) main.findViewById(R.id.connection_status);
        waitFor(() -> strip.getText().toString().equals(main.getString(R.string.status_connected)));
        // the history reload that the connection starts must land before a test sends live events
        Field pool = AsyncHttpClientIamat.class.getDeclaredField("EXECUTOR");
        pool.setAccessible(true);
        final ThreadPoolExecutor http = (ThreadPoolExecutor) pool.get(null);
        waitFor(() -> http.getActiveCount() == 0 && http.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Page i of a pager of fragments, once the pager has moved there and built it. */
    public static Fragment pagerPage(final ViewPager pager, int i) throws Exception {
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(i);
        waitFor(() -> true);
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    /** Runs the main looper, with the clock going, until the condition holds (HTTP answers and Picasso's images arrive from other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The fragment in the main screen's content frame. */
    protected static Fragment current(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the current fragment once it is of the given class. */
    protected static View shown(final FragmentActivity main, final Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(current(main)) && current(main).getView() != null);
        return current(main).getView();
    }

    /** The live screen's newest page, the pager moved to it (as a swipe would), once it is of that type with a view and ready (null: nothing more) holds. */
    protected static Fragment newestLivePage(final FragmentActivity main, final Class<?> type, final Predicate<Fragment> ready) throws Exception {
        final Fragment[] page = new Fragment[1];
        waitFor(() -> {
            Fragment live = current(main);
            ViewPager pager = live instanceof ShowVivoPagerFragment && live.getView() != null
                    ? (ViewPager) live.getView().findViewById(R.id.pager) : null;
            if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) return false;
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            page[0] = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            return type.isInstance(page[0]) && page[0].getView() != null && (ready == null || ready.test(page[0]));
        });
        return page[0];
    }

    /** The text of the TextView with that id under v. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The first view of that type (and id, unless 0) under v, v itself first. */
    protected static <T extends View> T find(View v, Class<T> type, int id) {
        boolean hit = type.isInstance(v) && (id == 0 || v.getId() == id);
        for (int i = 0; !hit && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, id);
            if (t != null) return t;
        }
        return hit ? type.cast(v) : null;
    }

    /** The list's row at that position, as its adapter builds it. */
    protected static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Another phone's user signs in (Twitter) and so becomes an attendee; its user id. */
    protected String register(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "user/new").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"twitter\":{\"id\":\"" + name.hashCode() + "\",\"name\":\"" + name + "\"}}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        return server.userIds().get(server.userIds().size() - 1);
    }
}
