/*
 * Checks that RankingListViewAdapterV2 numbers places with ties, from a hand-built JSON array
 * where each user has a name, a photo URL and a string total under points.fpt. With totals 50, 40,
 * 40, 30 the places read #1, #2, #2, #4: tied users share a place and the next user skips the
 * places they took.
 */
package com.ralvirix.baseclient.v4.adapters;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingListViewAdapterV2Test {

    @Test
    public void tiedPointsShareAPlace() {
        Context ctx = RuntimeEnvironment.getApplication();
        // currentAtcode matches the key under points in the built JSON.
        AtcodeManager.currentAtcode = "fpt";
        StringBuilder users = new StringBuilder("[");
        int[] points = {50, 40, 40, 30};
        for (int i = 0; i < points.length; i++)
            users.append(i > 0 ? "," : "").append("{\"data\":{\"name\":\"u").append(i)
                    .append("\",\"photo_url\":\"http://h/p.png\"},\"points\":{\"fpt\":{\"total\":\"").append(points[i]).append("\"}}}");
        RankingListViewAdapterV2 adapter = new RankingListViewAdapterV2(ctx, users.append("]").toString(), null, false);
        FrameLayout parent = new FrameLayout(ctx);
        String[] expected = {"#1", "#2", "#2", "#4"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((TextView) adapter.getView(i, null, parent).findViewById(R.id.puesto)).getText().toString());
    }
}
