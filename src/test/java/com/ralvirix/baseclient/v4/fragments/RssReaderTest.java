/*
 * Tests RssReader against a feed served by the test server and against a literal feed string. The
 * first test downloads, parses and caches a feed, then reads the cache back through a second
 * reader. The second test covers how an item's image and YouTube IDs are taken from its link,
 * description and media thumbnail. The cache is empty before the first parseRss(Context) and holds
 * the raw downloaded text afterwards.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvirix.fpt.AppTest;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RssReaderTest extends AppTest {

    @Test
    public void feedIsParsedAndCached() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // AtcodeManager.currentAtcode is static state shared by every test, so it is set here
        // before any reader work.
        AtcodeManager.currentAtcode = "fpt";
        String url = server.baseUrl() + "feeds/sports/feed.xml";
        RssReader reader = new RssReader(url);
        // A reader that has not downloaded anything yet returns an empty string, not null.
        assertEquals("", reader.getCachedItems(ctx));

        ArrayList<RssReader.RssItem> items = reader.parseRss(ctx);
        assertEquals(2, items.size());
        RssReader.RssItem first = items.get(0);
        assertEquals("Equipo A gano el clasico", first.getTitle());
        assertEquals("<p>Con dos goles de Perez, Equipo A vencio 2 a 0.</p>", first.getDescription());
        assertEquals("Tue, 12 Mar 2024 21:00:00 -0300", first.getPubDate());
        assertEquals(server.baseUrl() + "static/foto1.original.png", first.getImageURL());
        assertTrue(first.getContentEncoded().contains("watch?v=golPerez001"));
        assertEquals(Arrays.asList("golPerez001", "golPerez002"), first.getYoutubeIDS());
        // An item without videos gives an empty list, not null.
        assertEquals(Collections.emptyList(), items.get(1).getYoutubeIDS());

        // The downloaded text is what the home and detail screens read back.
        String cached = new RssReader(url).getCachedItems(ctx);
        assertTrue(cached.contains("<rss"));
        // parseRss(String) parses already fetched text with no network call; index 1 is the feed's
        // second item.
        assertEquals("Se viene la fecha 2", reader.parseRss(cached).get(1).getTitle());
    }

    @Test
    public void imageAndVideoFromItemBody() throws Exception {
        // The first item has a video in both its short youtu.be link and an embed iframe inside
        // CDATA; the second has only a media:thumbnail and a description without an img tag.
        String rss = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>c</title>"
                + "<item><title>a</title><link>https://youtu.be/abcdefghijk</link>"
                + "<description><![CDATA[<img src=\"http://h/x.jpg\"> <iframe src=\"https://www.youtube.com/embed/ABCDEFGHIJK\"></iframe>]]></description></item>"
                + "<item><title>b</title><media:thumbnail url=\"http://h/t.jpg\"/><description>no img</description></item>"
                + "</channel></rss>";
        ArrayList<RssReader.RssItem> items = new RssReader("u").parseRss(rss);
        assertEquals("http://h/x.jpg", items.get(0).getImageURL());
        // IDs keep their order: the one from the link comes first, then the one from the iframe.
        assertEquals(Arrays.asList("abcdefghijk", "ABCDEFGHIJK"), items.get(0).getYoutubeIDS());
        // With no img in the description, the image comes from media:thumbnail.
        assertEquals("http://h/t.jpg", items.get(1).getImageURL());
    }
}
