package com.ralvirix.baseclient.v4.adapters;

import com.ralvirix.baseclient.v4.LinkedLoginActivity;
import com.ralvirix.baseclient.v4.TwitterHelper;

/**
 * Shows the Twitter authorization page of the "auth_url" extra. The redirect to
 * TwitterHelper.CALLBACK_URL ends it with TWITTER_ACTIVITY_RESULT and the "oauth_verifier" extra.
 */
public class TwitterLoginActivity extends LinkedLoginActivity {
    public static final int TWITTER_ACTIVITY_RESULT = 10;

    @Override
    protected String callbackUrl() {
        return TwitterHelper.CALLBACK_URL;
    }

    @Override
    protected int resultCode() {
        return TWITTER_ACTIVITY_RESULT;
    }
}
