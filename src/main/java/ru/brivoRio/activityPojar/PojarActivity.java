/*
 * Shows a menu screen with eight buttons, each opening one of the quiz screens QuizActivityBilet1
 * to QuizActivityBilet8 through the Navigator singleton. onCreate builds the layout and toolbar,
 * wires the click listeners and then stores this activity in a field the listeners read when
 * clicked. Both the toolbar home arrow and the system Back button simply finish the screen.
 */
package ru.brivoRio.activityPojar;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;
import app.core.util.Navigator;

public class PojarActivity extends BaseDrawerActivity {

    /**
     * Bound in initViews to button1 through button8 of the layout; the number in each field name
     * matches the quiz screen its listener opens.
     */
    Button ticketButton1;
    Button ticketButton2;
    Button ticketButton3;
    Button ticketButton4;
    Button ticketButton5;
    Button ticketButton6;
    Button ticketButton7;
    Button ticketButton8;

    /**
     * Set by initContext after setListeners has run; the listeners only read it when a button is
     * pressed, by which time it holds this activity.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before setListeners, because setListeners calls setOnClickListener on
        // the button fields that initViews fills.
        initViews();
        setListeners();
        initContext();
    }

    private void initContext() {
        activity = this;
    }

    private void initViews() {

        // The content view must be set before the toolbar setup and the findViewById calls, which
        // look inside this layout.
        setContentView(R.layout.activity_pojar);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();

        ticketButton1 = findViewById(R.id.button1);
        ticketButton2 = findViewById(R.id.button2);
        ticketButton3 = findViewById(R.id.button3);
        ticketButton4 = findViewById(R.id.button4);
        ticketButton5 = findViewById(R.id.button5);
        ticketButton6 = findViewById(R.id.button6);
        ticketButton7 = findViewById(R.id.button7);
        ticketButton8 = findViewById(R.id.button8);

    }

    /**
     * Each listener opens a different quiz screen; all use the same Navigator call with the flag
     * set to true.
     */
    public void setListeners() {
        //Ticket Buttons

        ticketButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet1.class, true);
            }
        });

        ticketButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet2.class, true);
            }
        });

        ticketButton3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet3.class, true);
            }
        });

        ticketButton4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet4.class, true);
            }
        });

        ticketButton5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet5.class, true);
            }
        });

        ticketButton6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet6.class, true);
            }
        });

        ticketButton7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet7.class, true);
            }
        });

        ticketButton8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Navigator.getInstance().openActivity(activity, QuizActivityBilet8.class, true);
            }
        });

    }

    // System bar back arrow behaviour
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            // Consumes the toolbar home arrow by closing this screen; any other item goes to the
            // base drawer activity's handling.
            case android.R.id.home:
                // Close the activity
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // On system Back arrow pressed
    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of using the superclass Back handling.
        finish();
    }

}
