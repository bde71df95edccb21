/*
 * Shows the end-of-round summary: it reads the correct, wrong and skipped counts and the
 * AnswerRecord list from the launching intent, writes the counts and a greeting picked from the
 * share of correct answers, draws a percentage pie chart and lists every answer through
 * ResultAdapter. onCreate reads the extras before building and filling the views, because
 * showResults uses both. One button shares the score as text and another starts a new quiz, while
 * home and back lead to ActivityVoprosj.
 */
package ru.brivoRio.activity;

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
import com.google.android.gms.ads.AdView;

import app.core.adapter.ResultAdapter;
import app.core.model.quiz.AnswerRecord;
import app.core.util.Navigator;
import app.core.util.AdManager;

import java.util.ArrayList;

import ru.brivoRio.R;

/**
 * The chart selection callbacks are required by the interface but do nothing.
 */
public class ScoreCardActivityIj71 extends BaseDrawerActivity implements com.github.mikephil.charting.listener.OnChartValueSelectedListener {

    private RecyclerView itemsList;
    private ResultAdapter resultAdapter = null;
    private PieChart pieChart;
    private Activity activity;
    private Context context;
    private Button playAgainButton;
    private Button shareButton;
    private TextView scoreText;
    private TextView wrongText;
    private TextView skipText;
    private TextView greetingText;
    /**
     * Answer records in the order they were saved during the quiz; null when the intent carried
     * none.
     */
    private ArrayList<AnswerRecord> items;
    private int score;
    private int wrongCount;
    private int skipCount;

    /**
     * Чтение Intent
     */
    private void readIntentExtras() {
        this.activity = this;
        this.context = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            // The extra keys must match the ones written by Navigator.openScoreCard. A
            // missing count reads as 0, and without an intent the items stay null.
            score = intent.getIntExtra("score", 0);
            wrongCount = intent.getIntExtra("wrong_ans", 0);
            skipCount = intent.getIntExtra("skip", 0);
            items = intent.getParcelableArrayListExtra("item");
        }
    }

    /**
     * Настройка виджетов
     */
    private void setupViews() {
        setContentView(R.layout.activity_score_card);
        itemsList = (RecyclerView) findViewById(R.id.rvContent);
        itemsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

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
     * Отображение результатов
     */
    public void showResults() {
        scoreText.setText(String.valueOf(score));
        wrongText.setText(String.valueOf(wrongCount));
        skipText.setText(String.valueOf(skipCount));
        // Scales the correct share to 0..10, e.g. 7 right, 2 wrong and 1 skipped gives 7 and
        // greeting_text2, 9 of 10 gives greeting_text3, 4 of 10 the default. If all three counts
        // are 0 the division gives NaN, Math.round returns 0 and the default greeting is used.
        int value = Math.round((float) score / (float) (score + wrongCount + skipCount) * 10);
        switch (value) {
            case 5:
            case 6:
            case 7:
                greetingText.setText(Html.fromHtml(getResources().getString(R.string.greeting_text2)));
                break;
            case 8:
            case 9:
            case 10:
                greetingText.setText(Html.fromHtml(getResources().getString(R.string.greeting_text3)));
                break;
            default:
                greetingText.setText(Html.fromHtml(getResources().getString(R.string.greeting_text1)));
                break;
        }
        setupPieChart();
        resultAdapter = new ResultAdapter(this.context, this.activity, items);
        itemsList.setAdapter(resultAdapter);
        // Shows an interstitial through AdManager, then loads a banner into adsView.
        AdManager.getInstance(context).showInterstitial();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    /**
     * Добавляет событийные обработчики
     */
    public void setupListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The score is formatted into sharing_text, followed by a store address built from
                // this app's package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text, score )
                        + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                sendIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text, titled by
                // send_to.
                startActivity(Intent.createChooser(sendIntent, getResources()
                        .getText(R.string.send_to)));
            }
        });
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the quiz again, which rereads and reshuffles the questions.
                Navigator.getInstance().openActivity(activity, QuizActivityIj71.class, true);
            }
        });
    }

    /**
     * Настройка PieChart
     */
    public void setupPieChart() {
        pieChart = (PieChart) findViewById(R.id.piechart);
        // Slices show percentages of the total, e.g. counts 6, 3 and 1 show as 60%, 30% and 10%.
        pieChart.setUsePercentValues(true);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleRadius(65f);
        pieChart.setHoleRadius(65f);
        pieChart.setDescription(getString(R.string.score_card));
        pieChart.animateXY(1400, 1400);

        ArrayList<com.github.mikephil.charting.data.Entry> values = new ArrayList<>();
        // The x indices 0, 1, 2 pair each count with the label at the same position in the labels
        // list below.
        values.add(new com.github.mikephil.charting.data.Entry(score, 0));
        values.add(new com.github.mikephil.charting.data.Entry(wrongCount, 1));
        values.add(new com.github.mikephil.charting.data.Entry(skipCount, 2));

        com.github.mikephil.charting.data.PieDataSet dataSet = new com.github.mikephil.charting.data.PieDataSet(values, "");
        dataSet.setColors(com.github.mikephil.charting.utils.ColorTemplate.COLORFUL_COLORS);

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.score));
        labels.add(getString(R.string.wrong));
        labels.add(getString(R.string.skipped));

        com.github.mikephil.charting.data.PieData data = new com.github.mikephil.charting.data.PieData(labels, dataSet);
        data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());
        pieChart.setData(data);
    }

    /**
     * Slice taps need no action.
     */
    @Override
    public void onValueSelected(com.github.mikephil.charting.data.Entry e, int dataSetIndex, com.github.mikephil.charting.highlight.Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Вызывается при создании активности
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras come first because showResults reads the counts and items.
        readIntentExtras();
        setupViews();
        showResults();
        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Home and back both go to ActivityVoprosj rather than back into the finished quiz.
            Navigator.getInstance().openActivity(activity, ActivityVoprosj.class, true);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        Navigator.getInstance().openActivity(activity, ActivityVoprosj.class, true);
    }

}
