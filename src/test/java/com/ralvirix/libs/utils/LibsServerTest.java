/*
 * These tests call the utility managers directly against the test server and check the static
 * fields and shared-preference caches those managers fill. Every call answers through one
 * StringCallback, which stores a response or failure text in done. await clears both slots and
 * blocks until one is set, so each manager call is followed by await before its assertions.
 * freshStart resets the static atcode and metadata state before each test and initializes the
 * client for "fpt".
 */
package com.ralvirix.libs.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvirix.fpt.AppTest;

import java.lang.reflect.Field;
import java.nio.file.Files;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The utilities layer (ApiCalls, MetadataManager, AtcodeManager, UserDataManager) against the replacement server. */
public class LibsServerTest extends AppTest {
    private Context ctx;
    /**
     * A null failure is stored as "<null>" so that await still sees the failure arrive.
     */
    private final String[] done = new String[2]; // [0] onFinishRequest, [1] onFailureRequest

    private final AtcodeManager.StringCallback callback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(String response) {
            done[0] = response;
        }

        @Override
        public void onFailureRequest(String failure) {
            done[1] = failure == null ? "<null>" : failure;
        }
    };

    /** A fresh start: the statics a new process would not have (prefs are fresh per test already). */
    @Before
    public void freshStart() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // mAtcodeInfo is a private static field, so reflection clears it, with null as the target
        // object.
        Field info = AtcodeManager.class.getDeclaredField("mAtcodeInfo");
        info.setAccessible(true);
        info.set(null, null);
        AtcodeManager.currentAtcode = "UNDEFINED";
        AtcodeManager.currentEvent = null;
        MetadataManager.clearMetadata(ctx);
        ApiCalls.initClient(ctx, "fpt");
    }

    /**
     * Returns the response text, or null on failure; callers then read done[1] for the failure
     * text.
     */
    private String await() throws Exception {
        done[0] = done[1] = null;
        waitFor(() -> done[0] != null || done[1] != null);
        return done[0];
    }

    @Test
    public void metadataIsParsedAndItsHostReplacesBaseUrl() throws Exception {
        ApiCalls.BASE_URL = server.baseUrl().replace("127.0.0.1", "localhost"); // same server, another spelling than the data's host
        MetadataManager.getAndParseMetadataByAtcodes(ctx, "fpt", callback);
        assertNotNull(await());
        assertEquals(server.baseUrl(), ApiCalls.BASE_URL);
        assertEquals(Long.valueOf(1), MetadataManager.atcodeNewVersion.get("fpt"));
        assertTrue(MetadataManager.isLoginNecessary("fpt"));
        assertTrue(MetadataManager.atcodeAllowSkip.get("fpt"));
        assertTrue(MetadataManager.atcodeContext.get("fpt").contains("\"matchId\":\"102\""));
        // The raw metadata response is what gets saved under prefs "APP", key "metadata".
        assertEquals(done[0], Utilities.loadStringFromSharedPrefs(ctx, "APP", "metadata"));
    }

    @Test
    public void atcodeIsCachedAndTheCopyServesWhenTheServerIsDown() throws Exception {
        MetadataManager.getAndParseMetadataByAtcodes(ctx, "fpt", callback);
        await();
        // With metadata loaded but no atcode info saved yet, atcodeIsOld reports true; after the
        // update it reports false.
        assertTrue(AtcodeManager.atcodeIsOld(ctx, "fpt"));
        AtcodeManager.updateAtcodeFromServer(ctx, "fpt", callback);
        String info = await();
        assertEquals("Futbol", new JSONObject(info).getString("fullname"));
        assertEquals(info, Utilities.loadStringFromSharedPrefs(ctx, "fpt", "atcodeinfo"));
        assertFalse(AtcodeManager.atcodeIsOld(ctx, "fpt"));
        // currentEvent and headerColor settle after the callback has fired, hence the wait.
        waitFor(() -> "live".equals(AtcodeManager.currentEvent) && AtcodeManager.headerColor.equals("#0B3D91"));

        // With the server stopped, the update must still finish successfully with the cached text,
        // equal to info.
        server.stop();
        AtcodeManager.updateAtcodeFromServer(ctx, "fpt", callback);
        assertEquals(info, await());
        assertEquals("Futbol", AtcodeManager.getAtcodeInfo(ctx, "fpt").getString("fullname"));
    }

    @Test
    public void registeredUserSessionCookieGoesWithTheNextRequest() throws Exception {
        // Registering through the social network creates the server's first user, carrying the
        // given facebookId.
        UserDataManager.registerSocialNet("fb", new JSONObject().put("id", "555").put("name", "Ana Paz"), ctx, callback);
        await();
        assertEquals(1, server.userIds().size());
        String id = server.userIds().get(0);
        assertEquals("555", server.user(id).getString("facebookId"));
        assertEquals("Ana Paz", UserDataManager.userName);

        MetadataManager.getAndParseMetadataByAtcodes(ctx, "fpt", callback);
        await();
        assertEquals(1, server.userIds().size()); // the cookie named the registered user: no new session
        // The metadata call carried the registered session, so the managers are no longer
        // anonymous and keep the same user id.
        assertFalse(MetadataManager.anonymous);
        assertEquals(id, UserDataManager.userID);
    }

    /** A2's base: a 403 for the atcode reaches the callback as "403"; offline later, the failure still has a text. */
    @Test
    public void atcode403ReachesTheCallbackAndOfflineFailureHasText() throws Exception {
        // The server restarts on a copy of its data with an empty atcode/fpt.403 file added, and
        // the test then expects a 403 for "fpt".
        restartServerOnDataCopy(data -> Files.write(data.resolve("atcode/fpt.403"), new byte[0]));

        AtcodeManager.updateAtcodeFromServer(ctx, "fpt", callback);
        await();
        assertEquals("403", done[1]);
        // A 403 answer leaves nothing cached for the atcode.
        assertNull(Utilities.loadStringFromSharedPrefs(ctx, "fpt", "atcodeinfo"));

        server.stop(); // offline now, nothing cached: SplashActivity and MainActivity call failure.equals("403")
        AtcodeManager.updateAtcodeFromServer(ctx, "fpt", callback);
        await();
        // Offline with no cache, the failure text must be present (not null) and must differ from
        // "403".
        assertNotEquals("<null>", done[1]);
        assertNotEquals("403", done[1]);
    }
}
