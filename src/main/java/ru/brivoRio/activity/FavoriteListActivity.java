/*
 * Reuses ContentListActivity's list screen but fills it from the stored favourites instead of from
 * an asset. Because the base class reloads in onResume, the list is rebuilt every time the screen
 * returns to the front.
 */
package ru.brivoRio.activity;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.brivoRio.activityTthoruj.ContentListActivity;

/**
 * Lists the favourite texts. They are kept in order as a JSON array string under "items" in the
 * "favorites" preferences, through loadFavorites and saveFavorites, which DetailsActivity shares.
 */
public class FavoriteListActivity extends ContentListActivity {

    public static ArrayList<String> loadFavorites(Context context) {
        ArrayList<String> items = new ArrayList<>();
        String json = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
                .getString("items", "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public static void saveFavorites(Context context, ArrayList<String> items) {
        context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
                .putString("items", new JSONArray(items).toString()).apply();
    }

    /**
     * The favourites come from the preferences, not from a content file.
     */
    @Override
    protected String contentFile() {
        // It is never read here, because loadItems below does not call readAsset.
        return null;
    }

    @Override
    protected ArrayList<String> loadItems() {
        return loadFavorites(this);
    }
}
