/*
 * Extends the base side menu adapter with one extra row type for items whose JSON type is
 * "user_team". Those rows are inflated from side_menu_team_item and filled from the "userTeam"
 * JSON in shared prefs, with logo, name and colors. All other rows are delegated to the base
 * adapter.
 */
package com.ralvirix.fpt;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.adapters.SideMenuListAdapterV2;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SideMenuListAdapter extends SideMenuListAdapterV2 {

    /**
     * ListView needs every type to be below getViewTypeCount(), so this must stay under 4.
     */
    private static final int TYPE_TEAM = 3;

    public SideMenuListAdapter(FragmentActivity activity, ArrayList<String> items, HashMap<String, String> extra) {
        super(activity, items,extra);
    }

    @Override
    public int getItemViewType(int position) {

        try {
            // Items are JSON strings; one that fails to parse falls through to the base type.
            JSONObject item = new JSONObject(getItem(position));
            if (item.optString("type").equals("user_team")) {
                return TYPE_TEAM;
            }
        } catch (Exception ex) {
            Log.e("SideMenuListAdapterV2", "getItemViewType", ex);
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Team rows are inflated with a null parent, so their layout params come from the list when
     * attached.
     */
    @Override
    public View getRow(int position) {
        int type = getItemViewType(position);

        View rowView;
        LayoutInflater inflater = mActivity.getLayoutInflater();

        Log.d("SideMenu", "type " + type);
        switch (type) {
            case TYPE_TEAM:
                rowView = inflater.inflate(R.layout.side_menu_team_item, null);
                break;
            default:
                rowView = super.getRow(position);
                break;
        }

        return rowView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowview;
        int itemType = getItemViewType(position);

        // ListView only recycles a view of the same type, so a non-null view here carries the
        // holder set when it was first built.
        if (itemType == TYPE_TEAM) {
            rowview = view;
            com.ralvirix.baseclient.v4.adapters.SideMenuListAdapter.ViewHolder holder;
            if (rowview != null) {
                holder = (com.ralvirix.baseclient.v4.adapters.SideMenuListAdapter.ViewHolder) rowview.getTag();
            } else {
                rowview = getRow(position);
                holder = new com.ralvirix.baseclient.v4.adapters.SideMenuListAdapter.ViewHolder(rowview);
                rowview.setTag(holder);
            }
            // The team lookup runs only while mAtcodeTeam is null, then the result is reused on
            // later rows.
            if (mAtcodeTeam == null) {
                mAtcodeTeam = findUserTeam(UserDataManager.getUserDataJson(mActivity).optJSONArray("teams"));
            }

            if (mAtcodeTeam != null) {

                String team = Utilities.loadStringFromSharedPrefs(mActivity, AtcodeManager.currentAtcode, "userTeam");
                Log.d("userteam", "team " + team);
                if (team != null && !team.isEmpty()) {
                    try {
                        // Gson maps the saved team JSON onto TeamItem; the text is set before the
                        // colors, so a bad or empty color string in parseColor leaves the name
                        // shown and the colors unchanged.
                        JSONClasses.TeamItem item = new GsonBuilder().create().fromJson(team, JSONClasses.TeamItem.class);
                        ImageHelper.loadBaseImage(mActivity, item.logo, holder.image,
                                mActivity.getResources().getDrawable(R.drawable.icon), "small");
                        holder.text.setText(item.name);
                        holder.text.setTextColor(Color.parseColor(item.primary_color));
                        holder.background.setBackgroundColor(Color.parseColor(item.secundary_color));
                    } catch (Exception ex) {
                        Log.e("userteam", "team " + team, ex);
                    }
                }
            }
        } else {
            rowview = super.getView(position, view, parent);
        }
        return rowview;


    }
}
