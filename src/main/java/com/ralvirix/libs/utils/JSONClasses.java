/*
 * Gson data models for the JSON describing an atcode, plus two parse helpers. getAtcodeObj maps a
 * full atcode document onto Atcode and its nested classes, using a registered adapter that keeps
 * the free-form members (chat, sections and the style banner) as org.json JSONObject trees.
 * getMetadataObj maps metadata onto Metadata with a default Gson. Field names are the JSON keys,
 * since no naming policy or annotations are set. Base is also read by
 * ImageHelper.getURLfromBaseImage, which accesses its package-private fields directly.
 */
package com.ralvirix.libs.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONClasses {

    /**
     * Bridges Gson to org.json by re-serializing the subtree to text and parsing it with
     * JSONObject. A parse failure, which a JSON array or primitive in such a field also causes, is
     * rethrown as JsonParseException so Gson's own error handling applies.
     */
    private static final JsonDeserializer<JSONObject> JSON_OBJECT_DESERIALIZER = new JsonDeserializer<JSONObject>() {
        @Override
        public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                throw new JsonParseException(e);
            }
        }
    };

    /**
     * Builds a new Gson on each call with the JSONObject adapter; that adapter is what turns chat,
     * sections and banner into JSONObject instances. Gson returns null for empty input and throws
     * JsonSyntaxException on malformed JSON.
     */
    public static Atcode getAtcodeObj(String atcode){
        Atcode atcodeObj;
        Gson gson = new GsonBuilder().registerTypeAdapter(JSONObject.class, JSON_OBJECT_DESERIALIZER).create();
        atcodeObj = gson.fromJson(atcode, Atcode.class);
        return atcodeObj;
    }

    /**
     * Uses a plain Gson because no class reachable from Metadata declares a JSONObject field, so
     * the adapter is not needed here.
     */
    public static Metadata getMetadataObj(String atcode){
        Metadata metadataObj;
        Gson gson = new GsonBuilder().create();
        metadataObj = gson.fromJson(atcode, Metadata.class);
        return metadataObj;
    }



    //datos de metada del atcode
    public static class Metadata{
        public User user;
        public Atcodes[] atcodes;
    }

    class User{
        public UserData data;
        public SocialNetworks socialNetworks;
    }
    class UserData{
        public boolean anonymous;
        public String id;
    }
    class SocialNetworks{
        public boolean google;
        public boolean twitter;
        public boolean facebook;
        public boolean linkedin;

    }
    public class Atcodes{
        public String atcode;
        public RequiredSocialLogin requiredSocialLogin;
        /**
         * Refers to the nested JSONClasses.Context declared below, not the Android Context.
         */
        public Context[] context;
        public long date;
        public long eventEnd;
        public long eventStart;
        public boolean limitExceeded;
        public String fullname;
        public long version;
    }
    class Context{
        public String type;
        public ContextData data;
    }
    class ContextData{
        public Team team1;
        public Team team2;
        public ContextDataState state;
        public String path;
    }
    class Team{
        public long score;
        public String logo;
        public String name;
    }
    class ContextDataState{
        public String comment;
    }


    // //prametros de estilo
    class Style{
        public String header_background;
        public String background_header_size;
        public String header_color;
        public String text_font;
        public String background_header_position;
        public String menu_font;
        public String background_size;
        public String background_position;
        public String background;
        /**
         * Filled through the JSONObject adapter, so its keys are not fixed by this model.
         */
        public JSONObject banner;
        public String body_text_color;
        public String background_color;
        public String header_font;
        public String menu_color;
        public String alt_text_color;

    }

    //objecto del base de una imagen
    public class Base implements Serializable{
        /**
         * Package-private fields read directly by ImageHelper.getURLfromBaseImage, which joins
         * basePath, filename, a format from formats, and ext into the image URL.
         */
        String basePath;
        String filename;
        String[] formats;
        String ext;
    }

    class RequiredSocialLogin{
        public boolean google;
        public boolean twitter;
        public boolean facebook;
        public boolean linkedin;
        public boolean skip;
    }


    public class MenuItem{
        public String id;
        public String type;
        public String title;
        public boolean include;
        public Base base;
    }


    public class Media{
        public String id;
        public String[] tags;
        public String type;
        public boolean preload;
        public long timestamp;
    }

    public class ImageMedia implements Serializable{
        public String id;
        public String[] tags;
        public String type;
        public boolean preload;
        public long timestamp;
        public Base base;
        public String caption;
    }

    public class Feeds{
        public String twitter;
        public String facebook;
    }

    public class Analytics{
        DAX dax;
        GA ga;
    }
    public class DAX{
        String android_ns_site;
        String ios_ns_site;
        String customerC2;
        String publisherSecret;
        String appName;
    }
    public class GA{
        String android_id;
        String ios_id;
        String webapp_id;
    }
    public class People{
        String bio;
        String _id;
        String company;
        String name;
        String position;
        String photo;
        String twitter;
        String category;
    }
    public class TeamItem{
        public String name;
        public String _id;
        public String slug;
        public String secundary_color;
        public Base logo;
        public Base cover;
        public TeamMetadata metadata;
        public int amount;
        public String primary_color;
        public int priority;
    }
    public class TeamMetadata{
        public String id;
    }
    public class WidgetItem{
        String amount;
        String media_id;
        String type;
        String[] tags;
        boolean historyImages;
        String name;
    }






    public class Atcode{
        /**
         * chat and sections are kept as JSONObject trees through the adapter registered in
         * getAtcodeObj, so only that parser can fill them.
         */
        public JSONObject chat;
        public String about;
        public Style style;
        public JSONObject sections;
        public Media[] media;
        public String[] sections_order;
        public double[] location;
        public String current_event;
        public String fullname;
        public boolean active;
        public Feeds feeds;
        /**
         * Package-private unlike their neighbours, yet Gson still fills eventEnd and eventStart
         * because it sets fields reflectively regardless of visibility.
         */
        long eventEnd;
        long eventStart;
        public TeamItem[] teams;
        public RequiredSocialLogin requiredSocialLogin;
        public MenuItem[] menu;
        public String logo;
        public People[] people;
        public Analytics analytics;
        public WidgetItem[] widgets;
        public String image_portrait;

    }



}
