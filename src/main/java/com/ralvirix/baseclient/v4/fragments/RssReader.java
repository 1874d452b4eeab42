/*
 * Downloads an RSS feed over HTTP, stores its raw text in preferences keyed by the feed URL under
 * the current atcode, and turns the XML into RssItem objects. parseRss(Context) does the network
 * step and then hands the text to parseRss(String), which also accepts the text returned by
 * getCachedItems. Each item gets its title, description, date, encoded content, one image URL and
 * the YouTube video IDs found in its link and text.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.util.Xml;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an RSS 2.0 feed. The raw text is kept in the current atcode's preferences under the feed URL
 * (as MainActivity.cacheURLtoShared does), so items can be shown again from the cache.
 */
public class RssReader {

    /**
     * Captures the 11-character video ID after the watch, short-link or embed URL form; for
     * example "youtu.be/abcdefghijk?t=5" yields "abcdefghijk".
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube\\.com/watch\\?v=|youtu\\.be/|youtube\\.com/embed/)([A-Za-z0-9_-]{11})");
    /**
     * Captures the src value of an img tag, in single or double quotes, ignoring case.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private String url;

    public RssReader(String url) {
        this.url = url;
    }

    /** Raw feed text last stored for this url, "" when there is none. */
    public String getCachedItems(Context context) {
        String s = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, url);
        return s != null ? s : "";
    }

    /** Downloads the feed, stores the raw text for getCachedItems and parses it. */
    public ArrayList<RssItem> parseRss(Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each give up after 15 seconds, which reaches the caller as an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 is thrown as an IOException before anything is saved, so
            // the previous cache stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            // The whole body is decoded as UTF-8, whatever encoding the feed declares.
            String raw = out.toString("UTF-8");
            // Saved before parsing, so a feed that then fails to parse is still cached.
            Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, url, raw);
            return parseRss(raw);
        } finally {
            connection.disconnect();
        }
    }

    public ArrayList<RssItem> parseRss(String raw) throws IOException {
        ArrayList<RssItem> items = new ArrayList<RssItem>();
        // Null or empty text, such as an empty cache, gives an empty list rather than a parse
        // error.
        if (raw == null || raw.equals(""))
            return items;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(raw));
            // item is non-null only between an item's start and end tags; tags outside items, such
            // as the channel's own title, are skipped.
            RssItem item = null;
            // The link is kept apart from the item and is used only when searching for YouTube
            // IDs.
            String link = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Local names: "encoded" is content:encoded, "content"/"thumbnail" are media:*.
                String name = parser.getName();
                if (name != null && name.indexOf(':') >= 0)
                    name = name.substring(name.indexOf(':') + 1);
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("item")) {
                        item = new RssItem();
                        link = "";
                    } else if (item == null) {
                        continue;
                    } else if (name.equals("title")) {
                        item.title = parser.nextText();
                    } else if (name.equals("description")) {
                        item.description = parser.nextText();
                    } else if (name.equals("pubDate")) {
                        item.pubDate = parser.nextText();
                    } else if (name.equals("encoded")) {
                        item.contentEncoded = parser.nextText();
                    } else if (name.equals("link")) {
                        link = parser.nextText();
                    } else if (name.equals("enclosure") || name.equals("content")
                            || name.equals("thumbnail")) {
                        // The first of these tags with a non-empty url attribute and an image
                        // type, or no type at all, sets the image; later ones are ignored.
                        String type = parser.getAttributeValue(null, "type");
                        String src = parser.getAttributeValue(null, "url");
                        if (item.imageURL == null && src != null && !src.equals("")
                                && (type == null || type.startsWith("image")))
                            item.imageURL = src;
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                    String all = link + " " + item.description + " "
                            + (item.contentEncoded != null ? item.contentEncoded : "");
                    // Without such a media tag, the first img src in the description and encoded
                    // content is used; for example a description containing <img src='a.jpg'>
                    // gives a.jpg.
                    if (item.imageURL == null) {
                        Matcher m = IMG_SRC.matcher(item.description + " "
                                + (item.contentEncoded != null ? item.contentEncoded : ""));
                        if (m.find())
                            item.imageURL = m.group(1);
                    }
                    // IDs are kept in order of first appearance with duplicates dropped, so a
                    // video linked twice is listed once.
                    Matcher m = YOUTUBE_ID.matcher(all);
                    while (m.find())
                        if (!item.youtubeIDS.contains(m.group(1)))
                            item.youtubeIDS.add(m.group(1));
                    items.add(item);
                    item = null;
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is reported as an IOException carrying the parser's message, so
            // callers handle one exception type.
            throw new IOException("RSS parse error: " + e.getMessage());
        }
        return items;
    }

    /**
     * title, description and pubDate default to empty strings; imageURL and contentEncoded stay
     * null when the feed gives none; youtubeIDS starts as an empty list.
     */
    public static class RssItem {
        String title = "";
        String description = "";
        String pubDate = "";
        String imageURL;
        String contentEncoded;
        List<String> youtubeIDS = new ArrayList<String>();

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getPubDate() {
            return pubDate;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getContentEncoded() {
            return contentEncoded;
        }

        public List<String> getYoutubeIDS() {
            return youtubeIDS;
        }
    }
}
