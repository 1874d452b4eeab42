/*
 * Follows the socket connection through the numbers that IamatConnectionManager.getSocketIOState
 * reports. After startMain it waits for the time sync and checks that a broadcast reaches the
 * history. It then stops the stub server and restarts it on the same port, expecting 2 and then 1.
 * Destroying the activity should bring 0.
 */
package com.ralvirix.baseclient.v4.socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.libs.utils.AtcodeManager;

import java.io.File;
import java.time.Duration;

import localserver.LocalServer;

import org.junit.Test;

public class SocketSingletonTest extends AppTest {
    @Test
    public void mainActivityConnectsSyncsTimeAndReceivesBroadcasts() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // Subscribed sends sync_time; the answer sets the offset (server and app share this clock)
        waitFor(() -> AtcodeManager.getServerDelay(main) != null);
        assertEquals(1, IamatConnectionManager.getSocketIOState());
        // The app and the stub server run on the same machine clock, so the offset stays within
        // 5000 ms.
        assertTrue(Math.abs(AtcodeManager.getServerOffset(main)) < 5000);

        server.broadcast("sh_text_command", "{\"historyId\":\"s1\",\"text\":\"Hola\"}");
        waitFor(() -> AtcodeManager.historyArray.toString().contains("\"s1\""));

        // the server goes away and comes back: the socket reconnects and subscribes again
        int port = java.net.URI.create(server.baseUrl()).getPort();
        server.stop();
        waitFor(() -> IamatConnectionManager.getSocketIOState() == 2);
        // Uses the same port so that the base URL the app already holds reaches the new server.
        server = LocalServer.start(new File("stubs/data"), port);
        // Advances the looper clock by a second so that delayed reconnect work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> IamatConnectionManager.getSocketIOState() == 1);

        mainController.pause().stop().destroy();
        // Nulled so that AppTest's @After does not end the activity a second time.
        mainController = null;
        waitFor(() -> IamatConnectionManager.getSocketIOState() == 0);
    }
}
