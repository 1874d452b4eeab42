/*
 * Checks ChatManager's static helpers on six messages between the local user me and four others:
 * sortJsonArray orders by time ascending, and getUserIDsListFromMessages returns partners newest
 * conversation first while filling the unread list, the last-message map and the opened-chat list.
 * A partner counts as unread only when their own message is the latest and its time is after the
 * one saved under their id plus _TS.
 */
package com.ralvirix.baseclient.v4.chat;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    private static String msg(String from, String to, String text, long time) {
        return "{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"message\":\"" + text + "\",\"time\":" + time + "}";
    }

    @Test
    public void conversationsNewestFirstWithUnread() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AtcodeManager.currentAtcode = "fpt";
        UserDataManager.userID = "me";
        // unreadMessagesUserList is static, so it is cleared to keep entries from other tests out.
        ChatManager.unreadMessagesUserList.clear();
        String messages = "[" + msg("me", "ana", "hola ana", 100) + "," + msg("bob", "me", "que tal", 300) + ","
                + msg("ana", "me", "hola", 50) + "," + msg("cid", "me", "visto", 200) + ","
                + msg("dan", "me", "nuevo", 250) + "," + msg("me", "bob", "bien", 20) + "]";

        JSONArray sorted = ChatManager.sortJsonArray(new JSONArray(messages));
        assertEquals(20, sorted.getJSONObject(0).getLong("time"));
        assertEquals(300, sorted.getJSONObject(5).getLong("time"));

        // cid's saved 200 equals its last message time, so cid is read; dan's 240 is before 250,
        // so dan is unread.
        Utilities.saveStringToSharedPrefs(ctx, "fpt", "cid_TS", "200");   // cid's chat was opened at 200
        Utilities.saveStringToSharedPrefs(ctx, "fpt", "dan_TS", "240");
        assertEquals(Arrays.asList("bob", "dan", "cid", "ana"), ChatManager.getUserIDsListFromMessages(ctx, messages));
        assertEquals(Arrays.asList("bob", "dan"), ChatManager.unreadMessagesUserList);   // ana's last is mine
        assertEquals("hola ana", ChatManager.userLastMessageHashMap.get("ana"));
        assertEquals("que tal", ChatManager.userLastMessageHashMap.get("bob"));
        assertEquals(Arrays.asList("bob", "dan", "cid", "ana"), ChatManager.openedChatIDsList);
    }
}
