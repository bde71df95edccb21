/*
 * Shows the results of a quiz run: the counts of correct, wrong and skipped answers read from the
 * launching intent, a greeting chosen by the share of correct answers, a pie chart of the three
 * counts and a list of the logged answers. onCreate reads the extras first, then binds the views,
 * fills them and attaches the share and play-again listeners. Back, the toolbar home button and
 * play again all open PeriodActivity.
 */
package ru.brivoRio.activityPeriod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;

import app.core.adapter.ResultAdapter;
import app.core.model.quiz.AnswerRecord;
import app.core.util.Navigator;

import java.util.ArrayList;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;

public class ScoreCardActivity extends BaseDrawerActivity implements
        com.github.mikephil.charting.listener.OnChartValueSelectedListener {
    /**
     * Count of correct answers from the score extra; it also goes into the share text.
     */
    private int score;
    private int wrongCount;
    private ResultAdapter adapter = null;
    private int skipCount;
    private PieChart pieChart;
    private TextView scoreText;
    private TextView wrongText;
    private TextView skipText;
    private TextView greetingText;
    /**
     * Records from the item extra, displayed through ResultAdapter.
     */
    private ArrayList<AnswerRecord> answerLog;
    private RecyclerView answersRecycler;

    private Button shareButton;
    private Button playAgainButton;

    private Context appContext;
    private Activity activity;

    @Override
    public void onValueSelected(com.github.mikephil.charting.data.Entry e, int dataSetIndex, com.github.mikephil.charting.highlight.Highlight h) {
    }

    /**
     * Entries and labels are index-aligned: 0 for correct, 1 for wrong, 2 for skipped. Percent
     * mode shows each slice as a share of the total, so counts of 6, 3 and 1 give 60%, 30% and
     * 10%.
     */
    public void setupChart() {
        pieChart = (PieChart) findViewById(R.id.piechart);
        pieChart.setUsePercentValues(true);
        pieChart.setDrawHoleEnabled(true);
        // The transparent circle and the hole share the same radius of 65.
        pieChart.setTransparentCircleRadius(65f);
        pieChart.setHoleRadius(65f);
        pieChart.setDescription(getString(R.string.score_card));
        pieChart.animateXY(1400, 1400);

        ArrayList<com.github.mikephil.charting.data.Entry> range = new ArrayList<>();
        range.add(new com.github.mikephil.charting.data.Entry(score, 0));
        range.add(new com.github.mikephil.charting.data.Entry(wrongCount, 1));
        range.add(new com.github.mikephil.charting.data.Entry(skipCount, 2));


        com.github.mikephil.charting.data.PieDataSet dataSet = new com.github.mikephil.charting.data.PieDataSet(range, "");
        dataSet.setColors(com.github.mikephil.charting.utils.ColorTemplate.COLORFUL_COLORS);

        ArrayList<String> entryString = new ArrayList<>();
        entryString.add(getString(R.string.score));
        entryString.add(getString(R.string.wrong));
        entryString.add(getString(R.string.skipped));

        com.github.mikephil.charting.data.PieData pieData = new com.github.mikephil.charting.data.PieData(entryString, dataSet);

        pieData.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());

        pieChart.setData(pieData);
    }

    public void setListeners() {


        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shares plain text through a chooser: the score filled into sharing_text,
                // followed by a store link built from this app's package name.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, getString(
                        R.string.sharing_text, score) +
                        " https://play.google.com/store/apps/details?id=" +
                        activity.getPackageName());
                share.setType("text/plain");
                startActivity(Intent.createChooser(share,
                        getResources().getText(R.string.send_to)));
            }
        });

        playAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.activity_score_card);
        answersRecycler = (RecyclerView) findViewById(R.id.rvContent);
        answersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        shareButton = (Button) findViewById(R.id.btn_share);
        playAgainButton = (Button) findViewById(R.id.btn_play_again);
        scoreText = (TextView) findViewById(R.id.txt_score);
        wrongText = (TextView) findViewById(R.id.txt_wrong);
        skipText = (TextView) findViewById(R.id.txt_skip);
        greetingText = (TextView) findViewById(R.id.greeting_text);

        setupToolbar(true);
        setActionBarTitle(getResources().getString(R.string.score_card));
        enableHomeUp();
    }

    /**
     * Runs first in onCreate because it also sets activity and appContext, which the listeners and
     * ResultAdapter use. Missing count extras default to 0.
     */
    private void readIntentExtras() {
        activity = this;
        appContext = getApplicationContext();
        // Читаем данные, доступные в вызывающей деятельности
        Intent intent = getIntent();
        if (intent != null) {
            score = intent.getIntExtra("score", 0);
            wrongCount = intent.getIntExtra("wrong_ans", 0);
            skipCount = intent.getIntExtra("skip", 0);
            answerLog = intent.getParcelableArrayListExtra("item");
        }
    }

    public void showResults() {

        scoreText.setText(String.valueOf(score));
        wrongText.setText(String.valueOf(wrongCount));
        skipText.setText(String.valueOf(skipCount));

        // rating is the correct share scaled to 0–10 and rounded. 7 of 10 gives 7 and
        // greeting_text2, 0.45 rounds up to 5, 8 or more gives greeting_text3, and 4 or less gives
        // greeting_text1.
        int totalQuestions = score + wrongCount + skipCount;
        // With all three counts zero this is 0/0, which gives NaN; Math.round turns NaN into 0, so
        // greeting_text1 is shown.
        float avg = (float) score / totalQuestions;
        int rating = Math.round(avg * 10);

        switch (rating) {
            case 5:
            case 6:
            case 7:
                greetingText.setText(Html
                        .fromHtml(getResources().getString(R.string.greeting_text2)));
                break;

            case 8:
            case 9:
            case 10:
                greetingText.setText(Html
                        .fromHtml(getResources().getString(R.string.greeting_text3)));
                break;

            default:
                greetingText.setText(Html
                        .fromHtml(getResources().getString(R.string.greeting_text1)));
                break;
        }
        setupChart();

        adapter = new ResultAdapter(appContext, activity, answerLog);
        answersRecycler.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must come before showResults, which needs the counts. initViews must
        // come before both showResults and setListeners, which use its views.
        super.onCreate(savedInstanceState);
        readIntentExtras();
        initViews();
        showResults();
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:// Домашняя кнопка на панели инструментов
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNothingSelected() {
    }
}
