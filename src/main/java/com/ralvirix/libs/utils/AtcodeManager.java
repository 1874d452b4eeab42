/*
 * Keeps one process-wide, static set of state for the current atcode: its info JSON, style colors,
 * agenda with days and tracks, location point, people grouped by category, cached media JSON,
 * event history, poll answers and a server clock offset. Info comes through ApiCalls and is stored
 * in shared preferences under the atcode. processAtcodeInfo then parses it on a background thread
 * and fills the fields that callers read through the static getters. Media lookups try the
 * in-memory map, then shared preferences, then the server, and the image helpers turn a media
 * record's src into a bitmap. Most stored values are keyed by currentAtcode, so it must be set
 * before the media, history, offset and settings calls. Results arrive through callbacks, and no
 * field access is synchronized.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller reads and writes the same fields. Values written by one
 * atcode stay until another load overwrites them.
 */
public class AtcodeManager {

    public static String widgets;
    /**
     * Set only when the style object has text_font. Otherwise it keeps the value from an earlier
     * load, or null.
     */
    public static String textFont;
    /**
     * The agenda lists are replaced by processAgenda through the setters, which runs on the thread
     * started by processAtcodeInfo.
     */
    private static ArrayList<AgendaClass> mAgenda;
    private static ArrayList<AgendaExtraInfo> mDays;
    private static ArrayList<AgendaExtraInfo> mTracks;
    /**
     * In-memory copy of media JSON strings keyed by media id. It mirrors the "media_" + id entries
     * that are saved in shared preferences under currentAtcode.
     */
    public static HashMap<String, String> medias = new HashMap<String, String>();
    /**
     * Namespace for the shared-preference entries of media, history and server offset, and the
     * path segment of most API calls. It changes in loadAtcodeFromCache and
     * updateAtcodeFromServer.
     */
    public static String currentAtcode = "UNDEFINED";
    public static String currentEvent;
    /**
     * Each color is a "#"-prefixed string. loadStyles overwrites all seven color fields whenever
     * the info has a style object, and falls back per field to these same defaults.
     */
    public static String headerColor = "#000000";
    public static String menuColor = "#000000";
    public static String headerFontColor = "#FFFFFF";
    public static String menuFontColor = "#FFFFFF";
    public static String bodyTextColor = "#000000";
    public static String altTextColor = "#3F3F3F";
    public static Typeface fontFace = Typeface.DEFAULT;
    public static String backgroundColor = "#FFFFFF";

    /**
     * Filled from style.background and style.header_background only when those keys exist. A later
     * atcode without them keeps the earlier values.
     */
    public static String background = "", headerBackground = "";
    /**
     * mAtcodeInfo holds the raw info text and mAtcodeInfoJson its parsed form. Setting the JSON to
     * null forces getAtcodeInfo to parse again.
     */
    private static String mAtcodeInfo;
    private static JSONObject mAtcodeInfoJson;
    /**
     * Replaced with a new map each time processPeopleCategory runs.
     */
    public static HashMap<String, JSONArray> peopleByCategory = new HashMap<>();

    //Poll Variables
    public static JSONObject pollAnsweredList;

    public static Bitmap logo;
    /**
     * setAgenda and setDays set their flags to true and nothing here sets them back to false.
     * mIsThereTracks is recomputed on every setTracks call.
     */
    static boolean mIsThereAgenda = false;
    static boolean mIsThereDays = false;
    static boolean mIsThereTracks = false;

    static LatLng mAtcodePoint;

    //Json de historias
    public static JSONArray historyArray;

    //Download json Filename
    public static String jsonfilename;

    /**
     * Null means the offset has not been read yet. After the first getServerOffset or
     * setServerOffset call it holds the value in memory.
     */
    private static Long mServerOffset;

    /**
     * Clears only the media map, the poll answers and the history. Atcode info, styles, agenda and
     * everything saved in shared preferences are left as they are.
     */
    public static void Clean() {
        medias.clear();

        pollAnsweredList = null;
        historyArray = null;
    }

    /**
     * Creates the answer map on first use. A second answer for the same pollId replaces the first.
     * A JSONException from put is printed and that answer is not recorded.
     */
    public static void addPollAnswerToList(String pollId, int answerToAdd) {
        if(pollAnsweredList == null) {
            pollAnsweredList = new JSONObject();
        }

        try {
            pollAnsweredList.put(pollId, answerToAdd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -2 when nothing is recorded for pollId. For example, after addPollAnswerToList("p1",
     * 3), "p1" gives 3 and "p2" gives -2. A stored value that getInt cannot convert is logged, and
     * the result is also -2.
     */
    public static int checkIfPollAlreadyAnswered(String pollId) {
        int alreadyAnswered = -2;

        if(pollAnsweredList != null && pollAnsweredList.has(pollId)) {
            try {
                alreadyAnswered = pollAnsweredList.getInt(pollId);
            } catch (JSONException ex) {
                Log.e("AtcodeManager", "checkIfPollAlreadyAnswered", ex);
            }
        }

        return alreadyAnswered;
    }

    /**
     * A value is accepted only if it starts with "#". For example, "red" or "FF0000" yield the
     * default, while "#12" is returned as is because the length is not checked. A missing field
     * also takes the default.
     */
    private static String getColor(JSONObject style, String fieldName, String defaultValue) {
        String value = style.optString(fieldName);
        if(value == null || !value.startsWith("#")) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Called first in the processAtcodeInfo thread. currentEvent is always reassigned. The colors
     * change only when a style object exists, so an atcode without one keeps the previous atcode's
     * colors.
     */
    private static void loadStyles(JSONObject atcodeInfo) {
        currentEvent = atcodeInfo.optString("current_event");

        if (atcodeInfo.has("style")) {
            JSONObject style = atcodeInfo.optJSONObject("style");
            // set defaults colors
            headerColor = getColor(style, "header_color", "#000000");
            menuColor = getColor(style, "menu_color", "#000000");
            headerFontColor = getColor(style, "header_font", "#ffffff");
            menuFontColor = getColor(style, "menu_font", "#ffffff");
            bodyTextColor = getColor(style, "body_text_color", "#000000");
            altTextColor = getColor(style, "alt_text_color", "#3f3f3f");
            backgroundColor = getColor(style, "background_color", "#ffffff");

            if (style.has("text_font")) {
                textFont = style.optString("text_font");
            }

            if (style.has("header_background")) {
                headerBackground = style.optString("header_background");
            }
            if (style.has("background")) {
                background = style.optString("background");
            }
        }

        if (atcodeInfo.has("logo")) {

        }
    }

    /**
     * Reads an asset in 1024-byte chunks and turns each chunk into text with the platform default
     * charset. If an IOException occurs, it is printed and the text gathered so far is returned,
     * which is empty when open fails.
     */
    public static String fileToString2(Context ctx,String filename)
    {
        InputStream is;
        StringBuffer fileContent = new StringBuffer("");
        try {
            is = ctx.getAssets().open(filename);
            fileContent = new StringBuffer("");

            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fileContent.append(new String(buffer, 0, read));
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContent.toString();
    }

    /**
     * Same result as fileToString2, but it decodes as UTF-8 through a reader with a 120K-char
     * buffer and keeps line breaks. If an IOException occurs, it is logged and the partial text is
     * returned.
     */
    public static String fileToString3(Context ctx,String filename)
    {
        BufferedReader is;
        StringBuffer fileContent = new StringBuffer("");
        try {
            is = new BufferedReader(new InputStreamReader(ctx.getAssets().open(filename), "UTF-8"));
            fileContent = new StringBuffer("");

            char[] buffer = new char[1024*120];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fileContent.append(buffer, 0, read);
            }
            is.close();
        } catch (IOException e) {
            Log.d("error",e.toString());
        }

        return fileContent.toString();
    }

    /**
     * readLine strips line terminators and the lines are appended with no separator, so "a\nb"
     * becomes "ab". That does not matter for JSON, but it changes any text whose line breaks
     * count.
     */
    public static String fileToString(Context context, String jsonfileb) {

        StringBuilder fullString = new StringBuilder();
        String line ="";
        BufferedReader reader;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(jsonfileb),"UTF-8"));

            // do reading, usually loop until end of file reading
            while ((line = reader.readLine()) != null) {
                fullString.append(line);
            }
            reader.close();

        } catch (IOException e) {
            Log.d("error",e.toString());
        }
        return fullString.toString();
    }

    /**
     * onFinishRequest carries the raw response. onFailureRequest carries an error message, such as
     * an exception message or the server's response body.
     */
    public static interface StringCallback
    {
        public void onFinishRequest(String response);
        public void onFailureRequest(String message);
    }


    public static interface BitmapCallback
    {
        public void onFinishRequest(Bitmap bitmap);
    }


    /**
     * Resolves a media id to an image URL through getMedia. A src without "http" gets the
     * media_url string resource put in front of it, so "img/a.png" becomes media_url +
     * "img/a.png". If the record has no src, neither callback method is called.
     */
    public static void getBitmapURLFromID(final Context context, final String mediaIDreq, final StringCallback callback){

        getMedia(context, mediaIDreq, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String mediaID) {
                try {
                    JSONObject mediaObj = new JSONObject(mediaID);
                    JSONObject dataMedia = mediaObj.getJSONObject("data");

                    if(dataMedia.has("src")){
                        String id  = dataMedia.getString("src");

                        // The test uses contains rather than a prefix check, so any src with
                        // "http" anywhere in it is passed through unchanged.
                        if(id.contains("http")==false)
                            id = context.getString(com.ralvirix.libs.R.string.media_url) + id;


                        callback.onFinishRequest(id);


                    }else{
                        Log.d("errores","no json src in getBitmapFromID");
                    }

                } catch (JSONException e) {
                    Log.d("testeo","mediaID="+mediaID);

                    Log.d("errores",e.toString());
                    e.printStackTrace();
                    // A media string that is not an object with a data object reaches the caller
                    // as a failure carrying the JSON error message.
                    callback.onFailureRequest(e.getMessage());
                }


            }
        });

    }

    /**
     * Puts a media image into imView. An inline base64 src is decoded and set directly. Any other
     * src is made absolute like in getBitmapURLFromID and loaded by Picasso. On a cache hit this
     * all runs before getMedia returns.
     */
    public static void getBitmapFromID(final Context context, final String mediaIDreq, final ImageView imView){

        getMedia(context, mediaIDreq, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String mediaID) {
                try {
                    JSONObject mediaObj = new JSONObject(mediaID);
                    JSONObject dataMedia = mediaObj.getJSONObject("data");


                    if(dataMedia.has("src")){

                        String id  = dataMedia.getString("src");

                        // The marker must not be at index 0. For "data:image/png;base64,AAAA",
                        // "base64" is at 15, so decoding starts at 22, the first character after
                        // the comma.
                        int isBase64index = id.indexOf("base64");

                        if(isBase64index>0){

                            byte[] bufferByte = null;

                            try {
                                // skip the "base64," prefix
                                int startImageByte = isBase64index + 7;

                                String temp = id.substring(startImageByte);

                                bufferByte = temp.getBytes();

                                // Base64 here is the class from this package, since
                                // android.util.Base64 is not imported. Its decode declares
                                // IOException, which is caught below.
                                final byte imageByte[] = Base64.decode(bufferByte);

                                // decodeByteArray returns null for bytes it cannot read as an
                                // image, and setImageBitmap(null) then clears the view.
                                Bitmap btm = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                                imView.setImageBitmap(btm);

                            } catch (final IOException e) {
                                e.printStackTrace();

                            }

                        Log.d("base64", "is base 64");
                        }else {

                            String src = "";

                            if(id.contains("http")==false)
                                src = context.getString(com.ralvirix.libs.R.string.media_url) + id;
                            else
                                src = id;


                            // Picasso loads the URL asynchronously and sets the image on imView
                            // when it arrives.
                            Picasso.with(context).load(src).into(imView);
                        }

                    }else{
                        Log.d("errores","no json src in getBitmapFromID");
                    }

                } catch (JSONException e) {
                    Log.d("testeo","mediaID="+mediaID);

                    Log.d("errores",e.toString());
                    e.printStackTrace();
                }


            }
        });

    }


    /**
     * Same lookup as the ImageView overload, but the Bitmap goes to bitmapCallback. A base64
     * payload whose decoding throws is printed, and the callback is not called.
     */
    public static void getBitmapFromID(final Context context, final String mediaIDreq, final String size, final BitmapCallback bitmapCallback){

        getMedia(context, mediaIDreq, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String mediaID) {
                try {
                    JSONObject mediaObj = new JSONObject(mediaID);
                    JSONObject dataMedia = mediaObj.getJSONObject("data");


                    if(dataMedia.has("src")){

                        String id  = dataMedia.getString("src");

                        int isBase64index = id.indexOf("base64");

                        if(isBase64index>0){

                            byte[] bufferByte = null;

                            try {
                                // skip the "base64," prefix
                                int startImageByte = isBase64index + 7;

                                String temp = id.substring(startImageByte);

                                bufferByte = temp.getBytes();

                                final byte imageByte[] = Base64.decode(bufferByte);

                                Bitmap btm = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

                                bitmapCallback.onFinishRequest(btm);

                            } catch (final IOException e) {
                                e.printStackTrace();

                            }

                            Log.d("base64", "is base 64");

                        }else {

                            String src = "";

                            if(id.contains("http")==false)
                                src = context.getString(com.ralvirix.libs.R.string.media_url) + id;
                            else
                                src = id;

                            Log.d("getBitmapFromID", "id:" + src);
                            // A non-empty size replaces every "medium" in the URL. For example,
                            // ".../medium/a.jpg" with "large" becomes ".../large/a.jpg". A URL
                            // without "medium" stays the same.
                            if(size!= null && size.equals("")==false){
                                src = src.replace("medium",size);

                                Log.d("getBitmapFromID", "id after replace:" + src);

                            }


                            // The bitmap from ImageHelper.getImage is passed on unchanged.
                            ImageHelper.getImage(context, src, new BitmapCallback() {
                                @Override
                                public void onFinishRequest(Bitmap bitmap) {

                                    bitmapCallback.onFinishRequest(bitmap);

                                }
                            });

                        }

                    }else{
                        Log.d("errores","no json src in getBitmapFromID");
                    }

                } catch (JSONException e) {
                    Log.d("testeo","mediaID="+mediaID);

                    Log.d("errores",e.toString());
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Two-level lookup: first the medias map, then shared preferences under currentAtcode with the
     * key "media_" + id. A preferences hit is copied into the map. On a miss the result is an
     * empty string, which getMedia takes to mean "fetch from the server".
     */
    private static String getMediaJsonFromCache(final Context ctx, final String id) {
        String ret = "";

        if (medias.containsKey(id)) {
            ret = medias.get(id);
        } else {
            String mediaSH = Utilities.loadStringFromSharedPrefs(ctx, currentAtcode, "media_"+id);
            if(mediaSH != null) {
                medias.put(id, mediaSH);
                ret = mediaSH;
            }
        }

        return ret;
    }

    /**
     * Receives a raw media JSON string. It is a single object for one id, or the full array text
     * when the server returns several.
     */
    public static interface MediaCallback
    {
        public void onFinishRequest(String response);
    }

    /**
     * On a cache hit the callback runs synchronously, before getMedia returns. On a miss it runs
     * later from the server response, or never if the request fails or the response is neither an
     * object nor a parseable array.
     */
    public static void getMedia(final Context context, final String id, final MediaCallback mediaCallBack){

        final String mediaJSON = getMediaJsonFromCache(context, id);

        if (!mediaJSON.equals("")) {
            mediaCallBack.onFinishRequest(mediaJSON);
        }else{

            getMediaJsonFromServer(context, id, mediaCallBack);

        }

    }

    /**
     * id may be one id or a comma-joined list, as built by processMedia. The request path is
     * atcode/<currentAtcode>/media/<id>.
     */
    private static void getMediaJsonFromServer(final Context context, final String id, final MediaCallback mediaCallBack) {
        ApiCalls.get("atcode/"+currentAtcode+"/media/"+id, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String mediaJson) {

                if (mediaJson != null) {

                    // A response starting with "{" is stored under the requested id, both in
                    // memory and in shared preferences. Anything else is parsed as an array.
                    if(mediaJson.startsWith("{")== true) {

                        medias.put(id, mediaJson.toString());
                        Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_" + id, mediaJson);

                        mediaCallBack.onFinishRequest(mediaJson);
                    }else {
                    	try {

                            JSONArray arrayMedia = new JSONArray(mediaJson);
                            for (int i = 0; i < arrayMedia.length(); i++) {
                                // Each array element is cached under its own "_id" value. The
                                // callback still gets the whole raw array text, not a single
                                // record.
                                medias.put(arrayMedia.getJSONObject(i).getString("_id"), arrayMedia.getJSONObject(i).toString());
                                Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+ arrayMedia.getJSONObject(i).getString("_id") , arrayMedia.getJSONObject(i).toString());
                            }

                            mediaCallBack.onFinishRequest(mediaJson);
                    	}catch (Exception ex) {
                            Log.e("getMediaJsonFromServer", "mediaJson "+mediaJson, ex);
                          }
                    }
                }
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                // Failure is only logged, and mediaCallBack receives nothing.
                Log.d("error", "falla=" + error.toString());
            }
        });
    }

    /**
     * Returns true only when the saved "historyArray" string parses as a JSON array. If nothing is
     * saved, historyArray becomes empty and the result is false. If the string does not parse,
     * historyArray keeps its previous value and the result is false.
     */
    public static boolean loadHistoryFromCache(Context ctx) {
        boolean historyLoaded = false;
        String historyString = Utilities.loadStringFromSharedPrefs(ctx, currentAtcode, "historyArray");
        if(historyString == null) {
            historyArray = new JSONArray();
        } else {
            try {
                historyArray = new JSONArray(historyString);
                historyLoaded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return historyLoaded;
    }

    /**
     * dateFrom is glued directly to "till/now/", so any separator must be part of dateFrom. A max
     * of 0 or less drops the count segment. For example, dateFrom "X/", max 50, tags [a,b] and
     * events [msg] give "atcode/<code>/history/X/till/now/50/?tag=a,b&type=msg".
     */
    public static void getHistoryFromServer(final Context ctx, int max, String dateFrom, final List<String> tags, final List<String> events, final StringCallback stringCallback) {
        String filtro = "";
        List<String> filtros = new ArrayList<String>();
        if(tags != null && tags.size() > 0) {
            filtros.add("tag=" + TextUtils.join(",", tags));
        }
        if(events != null && events.size() > 0) {
            filtros.add("type=" + TextUtils.join(",", events));
        }
        if(filtros.size() > 0) {
            filtro = "?" + TextUtils.join("&", filtros);
        }
        ApiCalls.get("atcode/"+currentAtcode+"/"+"history/"+ dateFrom + "till/now/"+ (max > 0 ? max + "/" : "")+filtro, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("lifecycle", "callback de getHistoryFromServer " + System.currentTimeMillis());
                // A null response calls neither callback method.
                if (response != null) {
                    try {
                        // historyArray is replaced before parsing. A JSONException partway through
                        // leaves a partial array in memory, and that array is not saved.
                        historyArray = new JSONArray();
                        // Only events that Utilities.isHistoryEvent accepts are kept and saved.
                        // The callback still gets the full raw response, unfiltered.
                        JSONArray historiaRecibida = new JSONObject(response).getJSONArray("history");
                        for (int i = 0; i < historiaRecibida.length(); i++) {
                            JSONObject evento = historiaRecibida.getJSONObject(i);
                            Log.d("getHistoryFromServer", "evento " + evento.toString());
                            if (Utilities.isHistoryEvent(evento.getString("event"))) {
                                historyArray.put(evento);
                            }
                        }

                        Utilities.saveStringToSharedPrefs(ctx, currentAtcode, "historyArray", historyArray.toString());
                        if (stringCallback != null) {
                            stringCallback.onFinishRequest(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (stringCallback != null) {
                            stringCallback.onFailureRequest(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                Log.d("error", "falla cargando history=" + error.toString());
                if (stringCallback != null) {
                    stringCallback.onFailureRequest(error.toString());
                }
            }
        });
    }

    /**
     * The path is roomName glued to "till/now/" followed by max, which is always included, even 0.
     * Results overwrite the same "historyArray" slot that getHistoryFromServer uses, so room and
     * general history replace each other.
     */
    public static void getHistoryRoomFromServer(final Context ctx, int max, String roomName, final StringCallback stringCallback) {

        ApiCalls.get("atcode/"+currentAtcode+"/history/"+roomName +"till/now/" + max, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("lifecycle", "callback de getHistoryFromServer " + System.currentTimeMillis());
                if (response != null) {
                    try {
                        historyArray = new JSONArray();
                        JSONArray historiaRecibida = new JSONObject(response).getJSONArray("history");
                        for (int i = 0; i < historiaRecibida.length(); i++) {
                            JSONObject evento = historiaRecibida.getJSONObject(i);
                            Log.d("getHistoryFromServer", "evento " + evento.toString());
                            if (Utilities.isHistoryEvent(evento.getString("event"))) {
                                historyArray.put(evento);
                            }
                        }

                        Utilities.saveStringToSharedPrefs(ctx, currentAtcode, "historyArray", historyArray.toString());
                        if (stringCallback != null) {
                            stringCallback.onFinishRequest(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (stringCallback != null) {
                            stringCallback.onFailureRequest(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                Log.d("error", "falla cargando history=" + error.toString());
                if (stringCallback != null) {
                    stringCallback.onFailureRequest(error.toString());
                }
            }
        });
    }

    /**
     * Uses the "atcodes/" prefix with a channel path and limit as a max query parameter.
     * Filtering, saving and callbacks are the same as in getHistoryFromServer, and both the
     * received and the kept event counts are logged.
     */
    public static void getChannelHistoryFromServer(final Context ctx, String channelID, int limit, final StringCallback stringCallback) {

        Log.d("getHistoryFromServer", "currentAtcode "+currentAtcode);
        ApiCalls.get("atcodes/"+currentAtcode+"/channels/"+ channelID + "/history?max=" + limit, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("lifecycle", "callback de getHistoryFromServer " + System.currentTimeMillis());
                if (response != null) {
                    Log.d("history", response);
                    try {
                        historyArray = new JSONArray();
                        JSONArray historiaRecibida = new JSONObject(response).getJSONArray("history");
                        for (int i = 0; i < historiaRecibida.length(); i++) {
                            JSONObject evento = historiaRecibida.getJSONObject(i);
                            Log.d("getHistoryFromServer", "evento "+evento.toString());
                            if(Utilities.isHistoryEvent(evento.getString("event"))) {
                                historyArray.put(evento);
                            }
                        }

                        Log.d("getHistoryFromServer", "historiaRecibida"+historiaRecibida.length());
                        Log.d("getHistoryFromServer", "historiaProcesada"+historyArray.length());

                        Utilities.saveStringToSharedPrefs(ctx, currentAtcode, "historyArray", historyArray.toString());
                        if(stringCallback != null) {
                            stringCallback.onFinishRequest(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (stringCallback != null) {
                            stringCallback.onFailureRequest(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                Log.d("error", "falla cargando history=" + error.toString());
                if (stringCallback != null) {
                    stringCallback.onFailureRequest(error.toString());
                }
            }
        });
    }

    /**
     * The memory array is cleared no matter which atcode is given. The saved copy is blanked only
     * for forAtcode, which can differ from currentAtcode.
     */
    public static void clearHistory(Context ctx, String forAtcode) {
        historyArray = new JSONArray();
        Utilities.saveStringToSharedPrefs(ctx, forAtcode, "historyArray", "");
    }

    /**
     * Reuses the parsed object only while currentAtcode equals atcode. Otherwise it reloads
     * through loadAtcodeFromCache and parses again. If parsing fails, the exception is logged and
     * the previous object, or null, is returned.
     */
    public static JSONObject getAtcodeInfo(Context ctx, String atcode) {
        if(mAtcodeInfoJson == null || currentAtcode == null || !currentAtcode.equals(atcode)) {
            mAtcodeInfo = loadAtcodeFromCache(ctx, atcode);
            try {
                mAtcodeInfoJson = new JSONObject(mAtcodeInfo);
            } catch (Exception ex) {
                Log.e("AtcodeManager", "mAtcodeInfo "+mAtcodeInfo, ex);
            }
        }
        return mAtcodeInfoJson;
    }

    /**
     * A preferences hit inside loadAtcodeFromCache sets currentAtcode to atcode, so the cached
     * branch is taken. If no copy is found, currentAtcode does not match, and the server is asked
     * instead.
     */
    private static void getAtcode(final Context ctx, final String atcode, StringCallback stringCallback) {
        mAtcodeInfo = loadAtcodeFromCache(ctx, atcode);
        if (mAtcodeInfo == null || mAtcodeInfo.equals("") || currentAtcode == null || !currentAtcode.equals(atcode)) {
            getAtcodeFromServer(ctx, atcode, stringCallback);
        }
        else {
            Log.i("lifecycle", "AtcodeInfo From Shared");
            stringCallback.onFinishRequest(mAtcodeInfo);
        }
    }

    /**
     * Reads preferences only when memory does not already hold this atcode's text. A hit switches
     * both currentAtcode and mAtcodeInfo. A miss returns whatever mAtcodeInfo already holds, which
     * is why callers compare currentAtcode afterwards.
     */
    private static String loadAtcodeFromCache(Context ctx, String atcode) {
        if(mAtcodeInfo == null || mAtcodeInfo.equals("") || currentAtcode == null || !currentAtcode.equals(atcode)) {
            String atcodeInShared = Utilities.loadStringFromSharedPrefs(ctx, atcode, "atcodeinfo");
            if (atcodeInShared != null && !atcodeInShared.equals("")) {
                currentAtcode = atcode;
                mAtcodeInfo = atcodeInShared;
            }
        }
        return mAtcodeInfo;
    }

    /**
     * Compares the saved "version" with MetadataManager's known version. A missing or unparseable
     * saved version counts as 0. For example, saved "5" against new 7 gives true, and against new
     * 5 gives false. With no known new version for this atcode, the result is always true.
     */
    public static boolean atcodeIsOld(final Context ctx, final String atcode) {
        boolean result;
        String currentVersionStr = Utilities.loadStringFromSharedPrefs(ctx, atcode, "version");
        Log.d("AtcodeManager", "atcodeIsOld.currentVersionStr " + currentVersionStr);
        long currentVersion = 0;
        if (currentVersionStr != null && !currentVersionStr.equals("")) {
            try {
                currentVersion = Long.parseLong(currentVersionStr);
                Log.d("AtcodeManager", "atcodeIsOld.currentVersion " + currentVersion);
            } catch(Exception ex) {
                Log.e("AtcodeManager", "atcodeIsOld.onFinishRequest.currentVersionStr "+currentVersionStr, ex);
            }
        }

        if(atcode == null || MetadataManager.atcodeNewVersion == null ||
                !MetadataManager.atcodeNewVersion.containsKey(atcode)) {
            result = true;
        } else {
            long atcodeNewVersion = MetadataManager.atcodeNewVersion.get(atcode);

            Log.d("AtcodeManager", "atcodeIsOld.atcodeNewVersion " + atcodeNewVersion);
            if(atcodeNewVersion > currentVersion) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * The callback fires right after processAtcodeInfo starts its thread. Styles, agenda and
     * people may therefore still be loading when the caller continues.
     */
    public static void getAndParseAtcode(final Context context, final String atcode, final StringCallback stringCallback) {
        getAtcode(context, atcode, new StringCallback() {
            @Override
            public void onFinishRequest(String atcodeInfo) {
                if(atcodeInfo != null && !atcodeInfo.equals("")) {
                    // Clearing the parsed object makes getAtcodeInfo parse the text just obtained.
                    // Otherwise an object left from an earlier parse of the same atcode could be
                    // returned.
                    mAtcodeInfoJson = null;
                    processAtcodeInfo(context, getAtcodeInfo(context, atcode));
                    stringCallback.onFinishRequest(atcodeInfo);
                } else {
                    stringCallback.onFailureRequest("Error, response is null");
                }
            }
            @Override
            public void onFailureRequest(String message) {
                stringCallback.onFailureRequest(message);
            }
        });
    }

    /**
     * Always asks the network. currentAtcode is switched before the request, so media, history and
     * offset keys already point at the new atcode even if the request fails.
     */
    public static void updateAtcodeFromServer(final Context context, final String atcode, final StringCallback stringCallback) {
        Log.i("lifecycle", "AtcodeInfo from Network " + atcode);
        currentAtcode = atcode;
        mAtcodeInfoJson = null;
        getAtcodeFromServer(context, atcode, new StringCallback() {
            @Override
            public void onFinishRequest(String response) {
                // getAtcodeFromServer has already parsed the response into mAtcodeInfoJson, and
                // currentAtcode equals atcode. getAtcodeInfo therefore returns that object without
                // reading preferences.
                processAtcodeInfo(context, getAtcodeInfo(context, atcode));
                stringCallback.onFinishRequest(response);
            }

            @Override
            public void onFailureRequest(String message) {
                Log.e("updateAtcodeFromServer", "failure: " + message);
                // A "403" (this version refused) reaches the caller. On other failures it falls
                // back to the stored copy. If nothing is stored, getAndParseAtcode asks the server
                // once more before reporting failure.
                if (message.equals("403"))
                    stringCallback.onFailureRequest(message);
                else
                    getAndParseAtcode(context, atcode, stringCallback);
            }
        });
    }

    /**
     * Saves the raw text under the atcode's "atcodeinfo" key and parses it, but does not change
     * currentAtcode. A null or empty body is reported as a failure.
     */
    private static void getAtcodeFromServer(final Context ctx, final String atcode, final StringCallback stringCallback) {
        ApiCalls.get("atcode/"+atcode, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String atcodeInfo) {
                Log.i("lifecycle", "callback AtcodeInfo from Network");
                if (atcodeInfo != null && !atcodeInfo.equals("")) {
                    mAtcodeInfo = atcodeInfo;
                    Utilities.saveStringToSharedPrefs(ctx, atcode, "atcodeinfo", mAtcodeInfo);

                    try {
                        mAtcodeInfoJson = new JSONObject(mAtcodeInfo);
                    } catch(JSONException ex) {
                        Log.e("AtcodeManager", "getAtcodeFromServer", ex);
                    }

                    // Recording the known version makes atcodeIsOld return false for this atcode
                    // until a higher version appears. For example, saving 7 while MetadataManager
                    // reports 7.
                    if(MetadataManager.atcodeNewVersion.containsKey(atcode)) {
                        Utilities.saveStringToSharedPrefs(ctx, atcode, "version", String.valueOf(MetadataManager.atcodeNewVersion.get(atcode)));
                    }
                    stringCallback.onFinishRequest(atcodeInfo);
                }
                else
                    stringCallback.onFailureRequest("Error, atcode response is null or empty");

            }
            @Override
            public void onFailure(String responseBody, Throwable error) {
                Crashlytics.logException(error);
                // The response body, when present, becomes the message. updateAtcodeFromServer
                // compares that message with "403".
                stringCallback.onFailureRequest(responseBody != null ? responseBody : error.toString());
            }
        });
    }


    /**
     * Parsing runs on a new thread in this order: styles, agenda, location, people. A
     * JSONException in one stage skips all later stages. The fields are written from that thread,
     * so UI code reading them earlier sees the previous values.
     */
    private static void processAtcodeInfo(final Context context, final JSONObject atcodeInfo) {
        if (atcodeInfo == null) {
            return;
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadStyles(atcodeInfo);

                    if (atcodeInfo.has("agenda")) {
                        Log.d("processAtcodeInfo", "processAgenda");
                        JSONObject agenda = atcodeInfo.getJSONObject("agenda");

                        // processAgenda resolves speakers through findPersona, which reads the
                        // info of currentAtcode. The two must match for people to be found.
                        AtcodeManager.processAgenda(context, agenda);
                    }

                    if(atcodeInfo.has("location")) {
                        Log.d("processAtcodeInfo", "processCoordinates");
                        JSONArray jsonLocation = atcodeInfo.getJSONArray("location");
                        processCoordinates(jsonLocation);
                    }

                    if(atcodeInfo.has("people")) {
                        Log.d("processAtcodeInfo", "processPeopleCategory");
                        JSONArray jsonPeople = atcodeInfo.getJSONArray("people");
                        processPeopleCategory(jsonPeople);
                    }
                } catch (JSONException ex) {
                    Log.e("processAtcodeInfo", "json error on process", ex);
                }
            }

        });

        th.start();
    }

    /**
     * For each listed media item, a cached copy whose timestamp differs is dropped from memory and
     * preferences. Items marked preload are then fetched in one comma-joined request. For example,
     * A (preload) and B (ts 2, cached ts 1) evict B and request "A". After that, image items are
     * downloaded one at a time.
     */
    private static void processMedia(final Context context, JSONArray jsonMedia) throws JSONException {
        final ArrayList<String> updates = new ArrayList<>();
        for (int i = 0; i < jsonMedia.length(); i++) {
            JSONObject jNewMedia = jsonMedia.getJSONObject(i);
            String id = jNewMedia.getString("id");
            String tsNew = jNewMedia.optString("timestamp");

            // comparo si tieno el mismo ts y si no tengo el ts, lo mando a descargar
            String mediaSavedStr = getMediaJsonFromCache(context, id);
            if(!mediaSavedStr.equals("")) {
                // comparo los ts
                String tsSaved = new JSONObject(mediaSavedStr).optString("timestamp");
                if(!tsNew.equals(tsSaved)) {
                    // si son distintos ts lo borro del cache y lo descargo
                    Log.d("processMedia", "el ts es diferente "+id);
                    medias.remove(id);
                    // Saves null under the same key that getMediaJsonFromCache reads, so the stale
                    // entry is not served from preferences.
                    Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+id, null);
                }
            }
            if(jNewMedia.has("preload") &&
                    jNewMedia.getBoolean("preload")) {
                Log.d("processMedia", "tiene preload "+id);
                updates.add(id);
            }
        }
        Log.d("processMedia", "updates "+updates.size());
        if(updates.size() > 0) {
            // descargo los medias todos juntos
            String updateJoined = TextUtils.join(",", updates.toArray());
            getMediaJsonFromServer(context, updateJoined, new MediaCallback() {
                @Override
                public void onFinishRequest(String mediaJSON) {
                    try {
                        checkAndUpdateBitmaps(0);
                    } catch (JSONException ex) {
                        Log.e("processMedia", "mediaJson "+mediaJSON, ex);
                    }
                }

                // Walks updates by index. It moves to the next image only when ImageHelper reports
                // the previous one done, so one missing callback stops the chain. Non-image items
                // advance at once. The bitmap itself is not kept here.
                public void checkAndUpdateBitmaps(final int index) throws JSONException {
                    Log.d("processMedia", "getting bitmap index " + index);
                    if (updates.size() > index) {
                        JSONObject media = new JSONObject(medias.get(updates.get(index)));
                        // si es imagen lo descargo
                        if(media.optString("type").equals("image")) {
                            // The src is passed as is, without the media_url prefix that
                            // getBitmapFromID adds to relative sources.
                            String url = media.getJSONObject("data").getString("src");
                            ImageHelper.getImage(context, url, new BitmapCallback() {
                                @Override
                                public void onFinishRequest(Bitmap bitmap) {
                                    Log.d("processMedia", "downloaded bitmap index " + index);
                                    try {
                                        // chequeo el proximo
                                        checkAndUpdateBitmaps(index + 1);
                                    } catch (Exception ex) {
                                        Log.e("processMedia", "error downloading bitmap " + index, ex);
                                    }
                                }
                            });
                        }
                        else {
                            // chequeo el proximo
                            checkAndUpdateBitmaps(index + 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Groups people by their category string in array order, and people without a category are
     * left out. For example, [A, B, A] gives A holding the first and third, and B holding the
     * second.
     */
    private static void processPeopleCategory(JSONArray jsonPeople) throws JSONException {
        peopleByCategory = new HashMap<>();
        for(int i = 0; i < jsonPeople.length(); i++) {
            JSONObject people = jsonPeople.getJSONObject(i);
            if(people.has("category")) {
                String category = people.getString("category");
                if(!peopleByCategory.containsKey(category)) {
                    JSONArray newPC = new JSONArray();
                    newPC.put(people);
                    peopleByCategory.put(category, newPC);
                } else {
                    JSONArray existentPC = peopleByCategory.get(category);
                    existentPC.put(people);
                }
            }
        }
    }

    /**
     * The array holds longitude first and latitude second, while LatLng takes latitude first. So
     * [-3.7, 40.4] becomes LatLng(40.4, -3.7).
     */
    private static void processCoordinates(JSONArray jsonArray) throws JSONException {
        Double longitude = jsonArray.getDouble(0);
        Double latitude = jsonArray.getDouble(1);

        LatLng atCodePoint = new LatLng(latitude, longitude);
        setAtCodePoint(atCodePoint);
    }

    public static LatLng getAtCodePoint() {
        return mAtcodePoint;
    }

    public static void setAtCodePoint(LatLng atCodePoint) {
        AtcodeManager.mAtcodePoint = atCodePoint;
    }

    /**
     * Builds the activities, days and tracks lists. Absent title, abstract and time become empty
     * strings, and an absent track or day becomes "0". Each section is set only when its key
     * exists, except days, which is always set.
     */
    protected static void processAgenda(Context context, JSONObject agendaInformation) throws JSONException {
        if (agendaInformation.has("activities")) {
            JSONArray jsonActivities = agendaInformation.getJSONArray("activities");
            int size = jsonActivities.length();

            ArrayList<AgendaClass> activities = new ArrayList<AgendaClass>();
            for (int i = 0; i < size; i++) {

                JSONObject jsonAux = (JSONObject) jsonActivities.get(i);

                String title = "", sintethized = "", track , day, time = "";
                if (jsonAux.has("title")) {
                    title = jsonAux.getString("title");
                }

                if (jsonAux.has("abstract")) {
                    sintethized = jsonAux.getString("abstract");
                }

                if (jsonAux.has("track")) {
                    track = jsonAux.getString("track");
                } else {
                    track = "0";
                }

                if (jsonAux.has("day")) {
                    day = jsonAux.getString("day");
                } else {
                    day = "0";
                }

                ArrayList<Persona> personas = new ArrayList<Persona>();

                if (jsonAux.has("personids")) {
                    Log.d("agenda", "has personids");
                    JSONArray persons = jsonAux.getJSONArray("personids");

                    Log.d("agenda", "ids "+persons);
                    for (int j = 0; j < persons.length(); j++) {
                        String personId = (String) persons.get(j);
                        Log.d("agenda", "personId "+personId);
                        // Each lookup re-parses the whole people array. Cost grows with activities
                        // × person ids × people, and ids with no match are skipped.
                        JSONObject jPersona = findPersona(context, personId);
                        if (jPersona != null) {
                            Persona p = getPersonaFromJson(jPersona);

                            personas.add(p);
                        }
                    }
                }

                if (jsonAux.has("time")) {
                    time = jsonAux.getString("time");
                }

                AgendaClass agendaActivity = new AgendaClass(title, sintethized, day, track, time, personas);

                activities.add(agendaActivity);
            }

            setAgenda(activities);
        }

        if (agendaInformation.has("days")) {
            JSONArray jsonDays = agendaInformation.getJSONArray("days");
            int size = jsonDays.length();

            ArrayList<AgendaExtraInfo> daysList = new ArrayList<AgendaExtraInfo>(size);
            for (int i = 0; i < size; i++) {
                JSONObject jsonAux = (JSONObject) jsonDays.get(i);

                String idDay = "", dayDay= "", orderDay = "";
                if (jsonAux.has("id")) {
                    idDay = jsonAux.getString("id");
                }

                if (jsonAux.has("name")) {
                    dayDay = jsonAux.getString("name");
                }

                if (jsonAux.has("order")) {
                    orderDay = jsonAux.getString("order");
                }

                AgendaExtraInfo extraInfo = new AgendaExtraInfo(idDay, dayDay, orderDay);

                daysList.add(extraInfo);
            }

            // After the parsed days, a fixed extra entry with id "0" is appended. That is the id
            // activities without a day receive. getDays is therefore never empty after
            // processAgenda runs.
            AgendaExtraInfo extra = new AgendaExtraInfo("0", "01/01/1990", "-10");
            daysList.add(extra);

            setDays(daysList);
        }
        else {
            ArrayList<AgendaExtraInfo> daysList = new ArrayList<AgendaExtraInfo>(1);
            AgendaExtraInfo extra = new AgendaExtraInfo("0", "01/01/1990", "-10");
            daysList.add(extra);

            setDays(daysList);
        }
        if (agendaInformation.has("tracks")) {
            JSONArray jsonTracks = agendaInformation.getJSONArray("tracks");
            int size = jsonTracks.length();

            ArrayList<AgendaExtraInfo> tracksList = new ArrayList<AgendaExtraInfo>(size);
            for (int i = 0; i < size; i++) {
                JSONObject jsonAux = (JSONObject) jsonTracks.get(i);

                String idTrack = "", nameTrack = "", colorTrack;
                if (jsonAux.has("id")) {
                    idTrack = jsonAux.getString("id");
                }

                if (jsonAux.has("title")) {
                    nameTrack = jsonAux.getString("title");
                }

                if (jsonAux.has("color")) {
                    colorTrack = jsonAux.getString("color");
                } else {
                    // The default track color has no "#", unlike the style colors, so code that
                    // parses it must add one.
                    colorTrack = "FFFFFF";
                }

                AgendaExtraInfo extraInfo = new AgendaExtraInfo(idTrack, nameTrack, colorTrack);
                tracksList.add(extraInfo);
            }
            // Without a tracks key, setTracks is not called and the previous atcode's tracks
            // remain.
            setTracks(tracksList);
        }
    }

    /**
     * Reads "people" from the current atcode's info as text and parses it again. It returns the
     * first object whose "id" equals personId, or null when none matches or there is no people
     * key.
     */
    public static JSONObject findPersona(Context context, String personId) throws JSONException {
        JSONObject root = getAtcodeInfo(context, currentAtcode);
        if (root.has("people")) {

            String peopleArr = root.getString("people");

            JSONArray peopleArray = new JSONArray(peopleArr);
            for (int i = 0; i < peopleArray.length(); i++) {
                JSONObject jsonObject = peopleArray.getJSONObject(i);
                if (jsonObject.has("id") && jsonObject.getString("id").equals(personId))
                    return jsonObject;
            }


        }
        return null;
    }

    /**
     * optString turns missing fields into empty strings, so no Persona field is null.
     */
    public static Persona getPersonaFromJson(JSONObject people) {
        String personId = people.optString("id");
        String name = people.optString("name");
        String position = people.optString("position");
        String company = people.optString("company");
        String tweeter = people.optString("twitter");
        String photo = people.optString("photo");
        String bio = people.optString("bio");
        String category = people.optString("category");

        Persona p = new Persona(personId, name, position, company, tweeter, photo, bio, category);

        return p;
    }

    public static ArrayList<AgendaClass> getAgenda() {
        return mAgenda;
    }

    /**
     * Marks the agenda present even when the list is empty. setTracks, by contrast, flags tracks
     * only when the list has items.
     */
    public static void setAgenda(ArrayList<AgendaClass> mAgenda) {
        AtcodeManager.mAgenda = mAgenda;
        mIsThereAgenda = true;
    }

    public static boolean isThereAgenda() {
        return mIsThereAgenda;
    }

    public static ArrayList<AgendaExtraInfo> getDays() {
        return mDays;
    }

    public static void setDays(ArrayList<AgendaExtraInfo> mDays) {
        AtcodeManager.mDays = mDays;
        mIsThereDays = true;
    }

    public static ArrayList<AgendaExtraInfo> getTracks() {
        return mTracks;
    }

    public static void setTracks(ArrayList<AgendaExtraInfo> mTracks) {
        AtcodeManager.mTracks = mTracks;
        mIsThereTracks = !mTracks.isEmpty();
    }

    public static boolean isThereDays() {
        return mIsThereDays;
    }

    public static boolean isThereTracks() {
        return mIsThereTracks;
    }

    /**
     * Returns true when the offset is in memory. Otherwise it returns true only if the saved JSON
     * has an "offset" that parses as a long, and it does not fill mServerOffset. The memory value
     * is not tied to an atcode, so once set it answers for any later currentAtcode.
     */
    public static boolean hasServerOffset(Context ctx) {
        if(mServerOffset == null) {
            String value = Utilities.loadStringFromSharedPrefs(ctx, currentAtcode, "serverOffset");
            try {
                if (value != null) {
                    String offset = new JSONObject(value).optString("offset");
                    if (!offset.equals("")) {
                        Long.parseLong(offset);
                        return true;
                    }
                }
            } catch (Exception ex) {
                Log.e("getServerOffset", "parsing saved offset "+value, ex);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Loads once and then serves from memory. A missing or bad saved value yields 0, and that 0 is
     * cached too, so hasServerOffset returns true after any call to this method.
     */
    public static Long getServerOffset(Context ctx) {
        if(mServerOffset == null) {
            long offsetV = 0;
            String value = Utilities.loadStringFromSharedPrefs(ctx, currentAtcode, "serverOffset");
            try {
                if (value != null) {
                    String offset = new JSONObject(value).optString("offset");
                    if (!offset.equals("")) {
                        offsetV = Long.parseLong(offset);
                    }
                }
            } catch (Exception ex) {
                Log.e("getServerOffset", "parsing saved offset "+value, ex);
            }
            mServerOffset = offsetV;
        }
        return mServerOffset;
    }

    /**
     * Not cached, so preferences are read on every call. It returns null when there is no saved
     * delay or it fails to parse.
     */
    public static Long getServerDelay(Context ctx) {
        Long delay = null;

        String value = Utilities.loadStringFromSharedPrefs(ctx, currentAtcode, "serverOffset");
        try {
            if (value != null) {

                String offset = new JSONObject(value).optString("delay");
                if (!offset.equals("")) {
                    delay = Long.parseLong(offset);

                }

            }
        } catch (Exception ex) {
            Log.e("getServerOffset", "parsing saved delay "+value, ex);
        }

        return delay;
    }

    /**
     * Stores both numbers as strings in one JSON under "serverOffset". For example, 1500 and 200
     * give {"offset":"1500","delay":"200"}. The memory copy is updated only after the JSON is
     * built and the save call returns.
     */
    public static void setServerOffset(Context ctx, long offset, long retardo) {
        try {
            JSONObject jsonOffset = new JSONObject();
            jsonOffset.put("offset", String.valueOf(offset));
            jsonOffset.put("delay", String.valueOf(retardo));
            Utilities.saveStringToSharedPrefs(ctx, currentAtcode, "serverOffset",
                    jsonOffset.toString());
            mServerOffset = offset;
        } catch (Exception ex) {
            Log.e("setServerOffset", "saving offset "+offset+" delay "+retardo, ex);
        }
    }

    /**
     * Wraps the array as {"value": [...]} and posts it as UTF-8 JSON to the current atcode's
     * settings path for key. A JSON or encoding exception is swallowed, and then callback is never
     * called.
     */
    public static void saveUserSettingsToServer(final Context ctx, String key, final JSONArray valueStr, final AsyncHttpClientIamat.AsyncHttpResponseHandler callback) {
        JSONObject value = new JSONObject();
        try {
            value.put("value", valueStr);
            HttpEntity entity = new StringEntity(value.toString(), "UTF-8");
            ApiCalls.post(ctx, "user/atcode/"+currentAtcode+"/settings/"+key, entity, "application/json", callback);
        } catch (JSONException|UnsupportedEncodingException ex) {

        }
    }

    /**
     * GETs the same settings path that saveUserSettingsToServer posts to, and the raw response
     * goes to asyncHttpResponseHandler.
     */
    public static void loadUserSettingsFromServer(String key, AsyncHttpClientIamat.AsyncHttpResponseHandler asyncHttpResponseHandler) {
        ApiCalls.get("user/atcode/"+currentAtcode+"/settings/"+key, null, asyncHttpResponseHandler);
    }
}
