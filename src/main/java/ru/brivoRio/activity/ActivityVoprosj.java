/*
 * Entry screen with the drawer. Each section button opens its screen through Navigator without
 * finishing this one, so Back from a section returns here. Back on this screen shows a
 * ConfirmDialog tagged with the action "exit" instead of closing, and the answer goes to the
 * host's onDialogResult.
 */
package ru.brivoRio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.core.util.ConfirmDialog;
import app.core.util.Navigator;

import ru.brivoRio.R;
import ru.brivoRio.activityPeriod.PeriodActivity;
import ru.brivoRio.activityPojar.PojarActivity;
import ru.brivoRio.activutyTb.TbActivity;

/**
 * Main screen: the drawer and one button per quiz section. Back asks before leaving the app.
 */
public class ActivityVoprosj extends BaseDrawerActivity {

    /**
     * Holds this activity for the anonymous click listeners, where this refers to the listener.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_voprosj);
        setupToolbar(false);
        setActionBarTitle(getString(R.string.app_name));
        setupDrawer();

        setOpener(R.id.btn_period, PeriodActivity.class);
        setOpener(R.id.btn_pojar, PojarActivity.class);
        setOpener(R.id.btn_tb, TbActivity.class);
        setOpener(R.id.btn_ij71, QuizActivityIj71.class);
        setOpener(R.id.btn_search, SearchActivity.class);
    }

    /**
     * The target is captured as final so the listener can open it later, when the button is
     * tapped.
     */
    private void setOpener(int buttonId, final Class<? extends Activity> target) {
        Button button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.getInstance().openActivity(activity, target, false);
            }
        });
    }

    // BaseDrawerActivity.onDialogResult finishes the app on a confirmed "exit".
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back by itself never closes the screen.
        ConfirmDialog.newInstance(
                getString(R.string.exit),
                getString(R.string.voprosj_exit_prompt),
                getString(R.string.yes),
                getString(R.string.no),
                "exit").show(getSupportFragmentManager(), "dialog_fragment");
    }
}
