/*
 * Reads the position and string list extras that Navigator.openDetails sets and renders the chosen
 * string as HTML. It offers a toolbar action whose title tracks whether that exact string is in
 * the favourites. That state is reread from FavoriteListActivity's stored list each time and never
 * cached.
 */
package ru.brivoRio.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import ru.brivoRio.R;

/**
 * Shows one text of the list that Navigator.openDetails hands on, with a toolbar action that adds
 * it to or removes it from the favourites.
 */
public class DetailsActivity extends BaseDrawerActivity {

    /**
     * The shown string is also the favourite's identity, so two entries with the same text share
     * one mark.
     */
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing position extra falls back to 0, the first entry.
        int position = getIntent().getIntExtra("position", 0);
        ArrayList<String> items = getIntent().getStringArrayListExtra("items");
        text = items.get(position);

        setContentView(R.layout.activity_details);
        setupToolbar(true);
        enableHomeUp();
        setActionBarTitle(getString(R.string.details_title));

        TextView detailsText = findViewById(R.id.details_text);
        detailsText.setText(Html.fromHtml(text));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);
        updateFavoriteTitle(menu.findItem(R.id.action_favorite));
        return true;
    }

    private void updateFavoriteTitle(MenuItem item) {
        boolean marked = FavoriteListActivity.loadFavorites(this).contains(text);
        item.setTitle(marked ? R.string.details_fav_remove : R.string.details_fav_add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_favorite) {
            ArrayList<String> favorites = FavoriteListActivity.loadFavorites(this);
            // remove deletes the first equal entry and returns true; only when nothing was removed
            // is the text appended. For example, [a, b] with text b becomes [a], and [a] with text
            // b becomes [a, b].
            if (!favorites.remove(text)) {
                favorites.add(text);
            }
            // apply makes the new list visible to the next read at once, so updateFavoriteTitle
            // already sees the change.
            FavoriteListActivity.saveFavorites(this, favorites);
            updateFavoriteTitle(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
