/*
 * A menu screen with eight buttons, each of which opens a different quiz activity through
 * Navigator. The layout, toolbar title and home-up arrow are set first. Then the buttons are
 * looked up and their click listeners attached. Both the back key and the toolbar home item simply
 * finish this screen.
 */
package ru.brivoRio.activityPeriod;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;
import app.core.util.Navigator;

public class PeriodActivity extends BaseDrawerActivity {
    /**
     * Holds this same activity and is passed to Navigator from the click callbacks. It is assigned
     * after the listeners are attached, which works because those callbacks can only run once
     * onCreate has returned.
     */
    private Activity activity;
    Button koapButton;
    Button medButton;
    Button specButton;
    Button ogneButton;
    Button fzorButton;
    Button ukrfButton;
    Button vohButton;
    Button examButton;

    @Override // android.app.Activity
    public void onBackPressed() {
        // Finishes directly instead of calling super, so the back key closes only this screen.
        finish();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before setClickListeners, because the latter dereferences the Button
        // fields that initViews fills; reversing the order would throw a NullPointerException.
        initViews();
        setClickListeners();
        initActivity();
    }

    private void initActivity() {

        activity = this;
    }

    private void initViews() {
        // The layout must be set before setupToolbar and findViewById, since both look up views
        // inside it.
        setContentView(R.layout.activity_period);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_period));

        enableHomeUp();

        // Layout ids button to button8 map in order to the koap, med, spec, ogne, fzor, ukrf, voh
        // and exam buttons; changing the layout order silently remaps which quiz each button
        // opens.
        this.koapButton = (Button) findViewById(R.id.button);
        this.medButton = (Button) findViewById(R.id.button2);
        this.specButton = (Button) findViewById(R.id.button3);
        this.ogneButton = (Button) findViewById(R.id.button4);
        this.fzorButton = (Button) findViewById(R.id.button5);
        this.ukrfButton = (Button) findViewById(R.id.button6);
        this.vohButton = (Button) findViewById(R.id.button7);
        this.examButton = (Button) findViewById(R.id.button8);
    }

    public void setClickListeners() {
        // Each listener differs only in the quiz class it hands to Navigator; the same activity
        // reference and the same true flag are passed every time.
        this.koapButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityKoap.class, true);
            }
        });
        this.medButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityMed.class, true);
            }
        });
        this.specButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivitySpec.class, true);
            }
        });
        this.ogneButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityOgne.class, true);
            }
        });
        this.fzorButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityFzor.class, true);
            }
        });
        this.ukrfButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityUkrf.class, true);
            }
        });
        this.vohButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityVoh.class, true);
            }
        });
        this.examButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Navigator.getInstance().openActivity(PeriodActivity.this.activity, QuizActivityExam.class, true);
            }
        });
    }


@Override // android.app.Activity
public boolean onOptionsItemSelected(MenuItem item) {

    // The toolbar home arrow, enabled by enableHomeUp, finishes like the back key; every other
    // item falls through to the base drawer activity.
    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }

}
}
