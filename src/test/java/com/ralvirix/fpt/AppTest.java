package com.ralvirix.fpt;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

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
}
