package com.ralvirix.baseclient.v4.chat;

import android.content.Context;

import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Chat data of the current atcode: the user's messages (GET atcode/<atcode>/chat/messages, a JSON
 * array of {from, to, message, time, _localId?}) and the attendees (GET atcode/<atcode>/attendees,
 * a JSON array of {_id, data:{name, position, company, photo, photo_url}}). Both are cached in the
 * atcode's preferences as "chatMessages" and "chatAttendees". Sending goes through the socket.
 */
public class ChatManager {

    public interface MessagesCallback {
        void onMessages(String response);
    }

    public interface AttendeesCallback {
        void onAtendees(String response);
    }

    public static ArrayList<String> unreadMessagesUserList = new ArrayList<String>();
    public static HashMap<String, JSONObject> attendeesHashMap = new HashMap<String, JSONObject>();
    public static HashMap<String, String> userLastMessageHashMap = new HashMap<String, String>();
    public static ArrayList<String> openedChatIDsList;

    /** Returns the cached messages (or null) and calls back with the server's copy (null on failure). */
    public static String getMessages(final Context context, final MessagesCallback callback) {
        final String atcode = AtcodeManager.currentAtcode;
        String cached = Utilities.loadStringFromSharedPrefs(context, atcode, "chatMessages");
        ApiCalls.get("atcode/" + atcode + "/chat/messages", null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null)
                    Utilities.saveStringToSharedPrefs(context, atcode, "chatMessages", response);
                callback.onMessages(response);
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                callback.onMessages(null);
            }
        });
        return cached;
    }

    /** Fills attendeesHashMap (user id -> attendee) and calls back with the attendees text; the cached copy on failure, else null. */
    public static void getAttendees(final Context context, final AttendeesCallback callback) {
        final String atcode = AtcodeManager.currentAtcode;
        ApiCalls.get("atcode/" + atcode + "/attendees", null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (fillAttendees(response))
                    Utilities.saveStringToSharedPrefs(context, atcode, "chatAttendees", response);
                else
                    response = null;
                callback.onAtendees(response);
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                String cached = Utilities.loadStringFromSharedPrefs(context, atcode, "chatAttendees");
                callback.onAtendees(fillAttendees(cached) ? cached : null);
            }
        });
    }

    private static boolean fillAttendees(String response) {
        if (response == null)
            return false;
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject attendee = array.getJSONObject(i);
                attendeesHashMap.put(attendee.getString("_id"), attendee);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Calls back with the attendee's name; loads the attendees first when the id is unknown. */
    public static void getAttendeeUserName(Context context, final String userId, final AttendeesCallback callback) {
        if (attendeesHashMap.containsKey(userId)) {
            callback.onAtendees(getName(userId));
        } else {
            getAttendees(context, new AttendeesCallback() {
                @Override
                public void onAtendees(String response) {
                    callback.onAtendees(getName(userId));
                }
            });
        }
    }

    private static String getName(String userId) {
        JSONObject attendee = attendeesHashMap.get(userId);
        JSONObject data = attendee != null ? attendee.optJSONObject("data") : null;
        return data != null ? data.optString("name", null) : null;
    }

    /**
     * Ids of the other party of each conversation, latest conversation first. Also sets
     * openedChatIDsList, the last text per user and the unread list (messages received after the
     * time stored under "<userId>_TS").
     */
    public static ArrayList<String> getUserIDsListFromMessages(Context context, String messagesJson) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            JSONArray messages = sortJsonArray(new JSONArray(messagesJson));
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject message = messages.getJSONObject(i);
                String from = message.optString("from");
                boolean mine = from.equals(UserDataManager.userID);
                String other = mine ? message.optString("to") : from;
                if (ids.contains(other))
                    continue;
                ids.add(other);
                userLastMessageHashMap.put(other, message.optString("message"));
                if (!mine && !unreadMessagesUserList.contains(other)) {
                    String ts = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, other + "_TS");
                    if (ts == null || message.optLong("time") > Long.parseLong(ts))
                        unreadMessagesUserList.add(other);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openedChatIDsList = ids;
        return ids;
    }

    /** Ascending by "time", so the last entry is the newest. */
    public static JSONArray sortJsonArray(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                long ta = a.optLong("time"), tb = b.optLong("time");
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        return new JSONArray(list);
    }
}
