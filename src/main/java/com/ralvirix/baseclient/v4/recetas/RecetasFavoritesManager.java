/*
 * Keeps favourite recipes in static state shared by the whole app. A list of "menu::id" keys
 * serves lookups, a map goes from key to the recipe's JSON string, and a JSONArray is the form
 * saved to shared preferences under "favorite_recipes" for the current atcode.
 * loadFavoritesFromShared rebuilds all three from storage. favoriteRecipe toggles one recipe and
 * saves. For example, menu "postres" with id "12" gives the key "postres::12".
 */
package com.ralvirix.baseclient.v4.recetas;

import android.content.Context;
import android.util.Log;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasFavoritesManager {

    /**
     * Kept in step with the map: one entry per key, added and removed together.
     */
    private static ArrayList<String> favoritedRecipesList = new ArrayList<String>();
    public static HashMap<String,String> favoritedRecipesHashMap = new HashMap<String,String>();
    /**
     * The persisted form; saveFavoritesToShared writes exactly this array.
     */
    public static JSONArray favoriteRecipesArray = new JSONArray();

    public static boolean isFavorited(String menu,String id){
        return favoritedRecipesList.contains(menu+"::"+id);
    }

    public static void saveFavoritesToShared(Context context){
        Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, "favorite_recipes", favoriteRecipesArray.toString());
    }

    private static void processFavorites(String recipes) throws JSONException {
        // An unparsable string throws here, before anything is cleared, so the previous state
        // stays. A non-object element throws in the loop after the clear, leaving only the keys
        // read before it.
        favoriteRecipesArray = new JSONArray(recipes);

        favoritedRecipesList.clear();
        favoritedRecipesHashMap.clear();

        for(int i = 0; i < favoriteRecipesArray.length(); i++){
            JSONObject jobj = favoriteRecipesArray.getJSONObject(i);
            String id = jobj.optString("id");
            String menu = jobj.optString("menu");
            String key = menu + "::" + id;

            // Duplicate keys in storage keep only their first object in the list and map, while
            // the array still holds every copy.
            if(!favoritedRecipesList.contains(key)){
                favoritedRecipesList.add(key);
                favoritedRecipesHashMap.put(key, jobj.toString());
            }
        }
    }

    public static void loadFavoritesFromShared(Context context){
        String recipes = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, "favorite_recipes");
        if(recipes != null){
            try {
                processFavorites(recipes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the recipe. An absent key is added to all three structures, and the caller's jobj
     * gains a "menu" field after its string was put in the map. A present key is removed from all
     * three. Both paths save immediately.
     */
    public static void favoriteRecipe(Context context, String menu,JSONObject jobj){

        Log.d("recetas.favoriteAdd","menu="+menu);
        String id = jobj.optString("id");
        String key = menu + "::" + id;

        if(!favoritedRecipesList.contains(key)){
            try {
                Log.d("favorites","agrega");
                Log.d("favorites","key="+key);
                favoritedRecipesList.add(key);
                favoritedRecipesHashMap.put(key, jobj.toString());
                jobj.put("menu", menu);
                favoriteRecipesArray.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else {
            Log.d("favorites","quita");
            favoritedRecipesList.remove(key);
            favoritedRecipesHashMap.remove(key);
            // Rebuilds the array without every item whose stored key matches, so duplicates of
            // that key go too. An item that fails getJSONObject is dropped as well.
            JSONArray list = new JSONArray();
            for(int i=0; i<favoriteRecipesArray.length();i++){
                try {
                    JSONObject item = favoriteRecipesArray.getJSONObject(i);
                    String idi = item.optString("id");
                    String keyi = item.optString("menu") + "::" + idi;
                    Log.d("favorites","key="+key);
                    Log.d("favorites","keyi="+keyi);
                    if(!keyi.equals(key)) {
                        list.put(favoriteRecipesArray.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            favoriteRecipesArray = list;

        }

        // Saving after each toggle keeps shared preferences equal to the in-memory array.
        saveFavoritesToShared(context);
    }
}
