/*
 * Builds the welcome grid: onCreateView inflates fragment_show_welcome_videos, and
 * findAndInitViews reads the stored info of the current atcode, keeps the ids of its video media
 * in list order and gives them to WellcomeGridAdapter. If anything throws, for example when no
 * atcode info is stored, the error layout is shown and the exception logged.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.WellcomeGridAdapter;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * First-run welcome videos: the atcode "media" entries of type "video" in a grid. The adapter
 * plays them with MainActivity.WELLCOME_VIDEO_REQUEST_CODE, which MainActivity answers by ending the first run.
 */
public class ShowWelcomeVideoListFragment extends BaseFragment {

    public String getFragmentTag() {
        return "fragmentWelcomeVideoList";
    }

    @Override
    public String getFragmentPageName() {
        return "welcomeVideosPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_welcome_videos, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowWelcomeVideoListFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) {
        ArrayList<String> ids = new ArrayList<String>();
        // With no "media" array this is null; the loop guard below then adds nothing and the grid
        // is empty.
        JSONArray medias = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optJSONArray("media");
        // For media [{type: "video", id: "a"}, {type: "image", id: "b"}, 7] only "a" is kept; the
        // non-object entry gives null and is skipped.
        for (int i = 0; medias != null && i < medias.length(); i++) {
            JSONObject media = medias.optJSONObject(i);
            if (media != null && media.optString("type").equals("video")) {
                // A video entry without "id" adds an empty string, not null.
                ids.add(media.optString("id"));
            }
        }
        ((GridView) v.findViewById(R.id.welcome_videos_grid)).setAdapter(new WellcomeGridAdapter(getActivity(), ids));
    }
}
