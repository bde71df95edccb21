/*
 * Shows the preferences defined in settings_preference by placing a framework PreferenceFragment
 * into R.id.content of the settings layout, with the shared toolbar set up to show an up arrow.
 * Pressing up finishes the screen.
 */
package ru.brivoRio.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import ru.brivoRio.R;

public class SettingsActivity extends BaseDrawerActivity {

    /**
     * The nested class is public and static, so the framework can create it again with its
     * no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preference);
        }
    }

    private void setupContent() {
        setContentView(R.layout.activity_settings);

        PreferenceFragment settingsFragment = new SettingsFragment();
        // replace removes whatever is already in R.id.content, so when onCreate runs again after
        // the activity is recreated, only one settings fragment ends up there.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, settingsFragment)
                .commit();
        setupToolbar(true);
        setActionBarTitle(getString(R.string.settings));
        enableHomeUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
