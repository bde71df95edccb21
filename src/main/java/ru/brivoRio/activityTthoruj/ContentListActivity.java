/*
 * Base screen that turns a bundled JSON asset into a flat list of HTML strings shown through
 * ItemAdapter. onCreate builds the RecyclerView and the adapter once, over a single list object.
 * onResume refills that same list from loadItems, which by default reads contentFile from the
 * assets and flattens every entry's content array. The list is shared by reference with the
 * adapter and with the tap handler, so row positions index straight into it.
 */
package ru.brivoRio.activityTthoruj;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.adapter.ItemAdapter;
import app.core.listener.OnItemClickListener;
import app.core.util.Navigator;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;
import ru.brivoRio.activity.DetailsActivity;

/**
 * Lists the entries of one json/content file, {"items":[{"content":[...]}, ...]}; a tap opens the
 * entry in DetailsActivity. Subclasses name the file, or override loadItems as FavoriteListActivity
 * does.
 */
public abstract class ContentListActivity extends BaseDrawerActivity {

    private Activity activity;
    /**
     * Created once in onCreate and only cleared and refilled afterwards. Replacing the object
     * would cut the adapter off from it.
     */
    private ArrayList<String> items;
    private ItemAdapter adapter;

    protected abstract String contentFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        items = new ArrayList<>();

        setContentView(R.layout.activity_item_list);
        RecyclerView recyclerView = findViewById(R.id.rvContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        findStatusViews();
        setupToolbar(true);
        enableHomeUp();

        adapter = new ItemAdapter(getApplicationContext(), activity, items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // position indexes items directly, and the whole list goes along so that
                // DetailsActivity picks out the entry itself.
                Navigator.getInstance().openDetails(activity,
                        DetailsActivity.class, position, items, false);
            }
        });
    }

    /**
     * Reloaded on every return, so a favourite unmarked in DetailsActivity is gone from its list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showLoading();
        // Clearing before refilling keeps reloads from duplicating entries. notifyDataSetChanged
        // then makes the adapter redraw from the updated list.
        items.clear();
        items.addAll(loadItems());
        adapter.notifyDataSetChanged();
        if (items.isEmpty()) {
            showNoData();
        } else {
            hideStatusViews();
        }
    }

    protected ArrayList<String> loadItems() {
        return parseItems(readAsset(contentFile()));
    }

    /**
     * Lines are joined without separators. Valid JSON can only have line breaks between tokens, so
     * the parse is unaffected. On an IOException, the text read so far, possibly empty, is
     * returned.
     */
    private String readAsset(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Flattens all content arrays in order. For example,
     * {"items":[{"content":["a","b"]},{"content":["c"]}]} gives [a, b, c], so tapping row 2 opens
     * "c". Content values that are not strings are added as their JSON text. A parse error is
     * logged and keeps only the entries added before it, so an empty or unreadable file gives an
     * empty list and the no-data view.
     */
    private ArrayList<String> parseItems(String json) {
        ArrayList<String> items = new ArrayList<>();
        try {
            JSONArray entries = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONArray content = entries.getJSONObject(i).getJSONArray("content");
                for (int j = 0; j < content.length(); j++) {
                    items.add(content.get(j).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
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
