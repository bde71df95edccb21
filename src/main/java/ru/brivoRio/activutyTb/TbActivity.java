/*
 * Section menu with two buttons, each of which opens one quiz and finishes this menu, so leaving a
 * quiz does not land back here. Up and Back both simply finish the screen.
 */
package ru.brivoRio.activutyTb;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import app.core.util.Navigator;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;

/**
 * Menu of the two safety quizzes, QuizActivityTb1 and QuizActivityTb2.
 */
public class TbActivity extends BaseDrawerActivity {

    /**
     * Lets the anonymous listeners reach the activity, since this inside them refers to the
     * listener.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_tb);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_tb));
        enableHomeUp();

        Button testButton1 = findViewById(R.id.button1);
        Button testButton2 = findViewById(R.id.button2);

        testButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true finishes TbActivity right after the quiz starts.
                Navigator.getInstance().openActivity(activity, QuizActivityTb1.class, true);
            }
        });

        testButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.getInstance().openActivity(activity, QuizActivityTb2.class, true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than through super, so Back behaves exactly like the up arrow.
        finish();
    }
}
