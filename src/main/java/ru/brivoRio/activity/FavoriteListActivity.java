package ru.brivoRio.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.adapter.ItemAdapter;
import app.core.listener.OnItemClickListener;
import app.core.util.Navigator;

import ru.brivoRio.R;

/**
 * Lists the favourite texts. They are kept in order as a JSON array string under "items" in the
 * "favorites" preferences, through loadFavorites and saveFavorites, which DetailsActivity shares.
 */
public class FavoriteListActivity extends BaseDrawerActivity {

    private Activity activity;
    private ArrayList<String> favorites;
    private ItemAdapter adapter;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        favorites = new ArrayList<>();

        setContentView(R.layout.activity_item_list);
        RecyclerView recyclerView = findViewById(R.id.rvContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter = new ItemAdapter(getApplicationContext(), activity, favorites);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                Navigator.getInstance().openDetails(activity,
                        DetailsActivity.class, position, favorites, false);
            }
        });

        findStatusViews();
        setupToolbar(true);
        enableHomeUp();
        setActionBarTitle(getString(R.string.menu_fav));
    }

    // Reloaded on every return, so a text unmarked in DetailsActivity is gone from the list.
    @Override
    protected void onResume() {
        super.onResume();
        favorites.clear();
        favorites.addAll(loadFavorites(activity));
        adapter.notifyDataSetChanged();
        if (favorites.isEmpty()) {
            showNoData();
        } else {
            hideStatusViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
