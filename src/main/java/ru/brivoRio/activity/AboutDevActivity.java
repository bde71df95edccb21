/*
 * Shows the about layout under a toolbar with an up arrow, titled from menu_about_dev. Tapping up
 * finishes the screen and returns to whichever screen opened it.
 */
package ru.brivoRio.activity;

import android.os.Bundle;
import android.view.MenuItem;

import ru.brivoRio.R;

/**
 * A short text about the app and its developer.
 */
public class AboutDevActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar(true);
        enableHomeUp();
        setActionBarTitle(getString(R.string.menu_about_dev));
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
