/*
 * Checks that ShowPollEnded turns raw vote counts into whole-number percentage strings that add up
 * to 100.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowPollEndedTest {

    private static Object percentages(String results) {
        ShowPollEnded poll = new ShowPollEnded();
        // Three responses are given so each results array maps to three shares.
        poll.getPollInfo("{\"question\":\"q\",\"responses\":[\"a\",\"b\",\"c\"],\"results\":" + results + "}");
        return poll.mResults;
    }

    @Test
    public void resultsAreSharesSummingTo100() {
        // Three equal votes give 33, 33 and 34: the leftover point lands on the last option.
        assertEquals(Arrays.asList("33", "33", "34"), percentages("[1,1,1]"));
        // 0, 3 and 1 of 4 votes give exact shares of 0, 75 and 25.
        assertEquals(Arrays.asList("0", "75", "25"), percentages("[0,3,1]"));
    }
}
