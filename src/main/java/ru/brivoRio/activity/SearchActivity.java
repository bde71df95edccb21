/*
 * A search screen that reads text entries from seven bundled JSON assets into memory and filters
 * them as the user types in the toolbar search field. onCreate runs its steps in a fixed order:
 * create the lists, inflate the layout and toolbar, load the data and bind the adapter, then
 * attach the click listener, which needs the adapter to exist. The adapter is given the
 * filteredItems list itself, and each query change refills that list in place, so
 * notifyDataSetChanged is enough to redraw. Tapping a result opens the details screen with its
 * position in the filtered list.
 */
package ru.brivoRio.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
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
import app.core.util.AdManager;
import app.core.util.Navigator;

import ru.brivoRio.R;

public class SearchActivity extends BaseDrawerActivity {

    /**
     * This field is separate from the private activity field in BaseDrawerActivity, and both end
     * up pointing at this screen.
     */
    private Activity activity;
    private Context context;
    private ArrayList<String> allItems;
    private ArrayList<String> filteredItems;
    private RecyclerView recyclerView;
    /**
     * This stays null until setupAdapter runs, and setupItemClick and the query listener both use
     * it, so they depend on that order.
     */
    private ItemAdapter adapter = null;

    private void setupAdapter() {
        loadAllJson();
        // filteredItems is still empty at this point, so the list shows nothing until a query is
        // typed.
        adapter = new ItemAdapter(context, activity, filteredItems);
        recyclerView.setAdapter(adapter);
        AdManager.getInstance(context).loadInterstitial(activity);
    }

    private void initFields() {
        activity = SearchActivity.this;
        context = getApplicationContext();
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
    }

    private void setupViews() {
        setContentView(R.layout.activity_item_list);

        recyclerView = (RecyclerView) findViewById(R.id.rvContent);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        findStatusViews();
        setupToolbar(true);
        enableHomeUp();
        setActionBarTitle(getString(R.string.search));
    }

    /**
     * The files are read one after another on the calling thread, and their order sets the order
     * of entries in allItems and so in the results. Each parseItems call hides the status panels,
     * so the loading panel stays shown only until the first file has been parsed.
     */
    private void loadAllJson() {
        showLoading();
        loadAsset("json/content/contents.json");
        loadAsset("json/content/tthor.json");
        loadAsset("json/content/fzchdod.json");
        loadAsset("json/content/razbor.json");
        loadAsset("json/content/chasty.json");
        loadAsset("json/content/fzorujie.json");
        loadAsset("json/content/prikaz387.json");
    }

    private void loadAsset(String path){
        // Lines are joined with no separator; in valid JSON the dropped line breaks can only fall
        // between tokens.
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(path)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            // If a read fails, the text read so far is still parsed. If the asset cannot be
            // opened, reader stays null, and the exception that close then throws is caught below.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseItems(sb.toString());
    }


    /**
     * The text is expected to look like {"items":[{"content":[...]}, ...]}, and each element of
     * each content array is added as one string. For example,
     * {"items":[{"content":["A","B"]},{"content":["C"]}]} adds A, B and C. A parse error stops
     * this file where it happened, but the entries already added are kept.
     */
    private void parseItems(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray entries = jsonObj.getJSONArray("items");

            for (int i = 0; i < entries.length(); i++) {
                JSONObject object = entries.getJSONObject(i);
                JSONArray contentArray = object.getJSONArray("content");

                for (int j = 0; j < contentArray.length(); j++) {
                    Object contentObject = contentArray.get(j);
                    String item = contentObject.toString();
                    allItems.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hideStatusViews();
    }

    public void setupItemClick() {
        // position refers to filteredItems as it stands at the moment of the tap, and that same
        // list is passed on to the details screen.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(int position, View view) {
                Navigator.getInstance().openDetails(activity,
                        DetailsActivity.class, position, filteredItems, false);
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFields();
        setupViews();
        setupAdapter();
        setupItemClick();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        // After 200 ms the search view is expanded and given focus, so the user can type at once.
        searchView.postDelayed(new Runnable() {
            @Override public void run() {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        }, 200);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String query) {
                showLoading();
                filteredItems.clear();

                // case-insensitive match against every loaded entry
                for (String item : allItems) {
                    // Both sides are lower-cased, so "Fz" matches "fzbezop". An empty query
                    // matches every entry, because contains("") is always true.
                    if (item.toLowerCase().contains(query.toLowerCase())) {
                        filteredItems.add(item);
                    }
                }

                // The adapter is notified in both branches so that rows from the previous query
                // are removed even when nothing matches.
                if (filteredItems.isEmpty() || filteredItems.size() <= 0) {
                    showNoData();
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetChanged();
                    hideStatusViews();
                }
                // Returning false leaves the SearchView to take its default action as well.
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit needs no handling, because filtering has already run on every change.
                return false;
            }
        });
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
