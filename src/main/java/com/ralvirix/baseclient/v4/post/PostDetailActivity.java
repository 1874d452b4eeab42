/*
 * Declares an activity that adds no behaviour to the support library's ActionBarActivity.
 */
package com.ralvirix.baseclient.v4.post;

import android.support.v7.app.ActionBarActivity;

public class PostDetailActivity extends ActionBarActivity {

}
