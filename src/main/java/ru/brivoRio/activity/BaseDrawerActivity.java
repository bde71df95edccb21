/*
 * A base activity for screens that share a toolbar, a navigation drawer and two status panels, one
 * for loading and one for no data. A subclass inflates its own layout and then calls
 * findStatusViews, setupToolbar and, where it wants the menu, setupDrawer; after that the show and
 * hide helpers switch the panels, and the title and up-arrow helpers change the action bar. A tap
 * on a drawer item is matched by id to a screen opened through Navigator, and then the drawer is
 * closed. A confirmed "exit" dialog result finishes this activity together with the others in its
 * task.
 */
package ru.brivoRio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.core.util.ConfirmDialog;
import app.core.util.Navigator;

import ru.brivoRio.R;
import ru.brivoRio.activityPeriod.PeriodActivity;
import ru.brivoRio.activityPojar.PojarActivity;
import ru.brivoRio.activityTthoruj.ActivityFZbezop;
import ru.brivoRio.activityTthoruj.ActivityFzorujie;
import ru.brivoRio.activityTthoruj.ActivityFzvedom;
import ru.brivoRio.activityTthoruj.ActivityPrikaz387;
import ru.brivoRio.activityTthoruj.ActivityTek;
import ru.brivoRio.activityTthoruj.ActivityTk;
import ru.brivoRio.activityTthoruj.ActivityTthOruj;

public class BaseDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ConfirmDialog.ConfirmDialogListener {

    /**
     * Set to this in onCreate, and used as the starting activity for Navigator and for
     * finishAffinity.
     */
    private Activity activity;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Both status panels stay null until findStatusViews runs, or if the layout has no such ids,
     * so every helper that uses them checks for null first.
     */
    private LinearLayout loadingView;
    private LinearLayout noDataView;

    public NavigationView getNavigationView() {
        return navigationView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    /**
     * Call this after setContentView, because findViewById searches only the layout that is
     * already inflated.
     */
    public void findStatusViews() {
        loadingView = findViewById(R.id.loadingView);
        noDataView = findViewById(R.id.noDataView);
    }

    /**
     * The three helpers below give the three panel states: both hidden, only no-data shown, or
     * only loading shown.
     */
    public void hideStatusViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
    }

    public void showNoData() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs R.id.toolbar in the current layout. Call it before setActionBarTitle and enableHomeUp,
     * which skip their work while getSupportActionBar() returns null.
     */
    public void setupToolbar(boolean homeAsUp) {
        // The toolbar is kept in a field because setupDrawer passes it to the drawer toggle, so
        // setupToolbar has to run before setupDrawer.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle turns the toolbar's navigation icon into a drawer button, and its callbacks
        // only pass through to the toggle's own behaviour.
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(this,
                        drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };

        // The drawer is opened every time setupDrawer runs, so a screen that uses it starts with
        // the menu showing.
        drawerLayout.openDrawer(GravityCompat.START);
        // Registering the toggle as the drawer's listener keeps its icon in step while the drawer
        // slides.
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState sets the toggle icon to match the open drawer from the line above.
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // With a null tint list the menu icons keep their own colours and are not tinted.
        navigationView.setItemIconTintList(null);
        getNavigationView().setNavigationItemSelectedListener(this);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void enableHomeUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // An id that matches no branch opens nothing, yet the drawer is still closed and true is
        // still returned, so the item is treated as handled.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_period) {
            Navigator.getInstance().openActivity(activity, PeriodActivity.class, false);
        } else if (itemId == R.id.action_pojar) {
            Navigator.getInstance().openActivity(activity, PojarActivity.class, false);
        } else if (itemId == R.id.action_fav) {
            Navigator.getInstance().openActivity(activity, FavoriteListActivity.class, false);
        } else if (itemId == R.id.action_settings) {
            Navigator.getInstance().openActivity(activity, SettingsActivity.class, false);
        } else if (itemId == R.id.action_about_dev) {
            Navigator.getInstance().openActivity(activity, AboutDevActivity.class, false);
        } else if (itemId == R.id.action_tthor) {
            Navigator.getInstance().openActivity(activity, ActivityTthOruj.class, false);
        } else if (itemId == R.id.action_pamytki) {
            Navigator.getInstance().openActivity(activity, ActivityFzvedom.class, false);
        } else if (itemId == R.id.action_pamytki2) {
            Navigator.getInstance().openActivity(activity, ActivityFzorujie.class, false);
        } else if (itemId == R.id.action_pr387) {
            Navigator.getInstance().openActivity(activity, ActivityPrikaz387.class, false);
        } else if (itemId == R.id.action_fzbezop) {
            Navigator.getInstance().openActivity(activity, ActivityFZbezop.class, false);
        } else if (itemId == R.id.action_fztek) {
            Navigator.getInstance().openActivity(activity, ActivityTek.class, false);
        } else if (itemId == R.id.action_tk){
            Navigator.getInstance().openActivity(activity, ActivityTk.class, false);
        } else if (itemId == R.id.voprosj){
            Navigator.getInstance().openActivity(activity, ActivityVoprosj.class, false);
        }

        // drawerLayout is null when setupDrawer was never called, and this check allows for that.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDialogResult(Boolean confirmed, String action) {
        // Only the "exit" action is acted on; for any other action, or when the user declines,
        // nothing happens.
        if (confirmed && action.equals("exit")) {
            activity.finishAffinity();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }
}
