/*
 * Shows quiz results passed in intent extras: the counts as text, a greeting chosen by the share
 * of correct answers, a percentage pie chart of correct, wrong and skipped answers, and the
 * per-question records in a list. onCreate reads the extras first, since every later step uses the
 * counts and records. The share button sends a text with the score and a store link built from the
 * package name. Play again, back and home all open TbActivity.
 */
package ru.brivoRio.activutyTb;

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
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import com.github.mikephil.charting.formatter.PercentFormatter;

import app.core.adapter.ResultAdapter;
import app.core.model.quiz.AnswerRecord;
import app.core.util.Navigator;

import java.util.ArrayList;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;

public class ScoreCardActivityTb extends BaseDrawerActivity implements OnChartValueSelectedListener {
    private PieChart pieChart;
    private ResultAdapter adapter = null;
    private int score;
    private int wrongCount;
    private int skipCount;
    private RecyclerView recyclerView;
    private ArrayList<AnswerRecord> items;
    private Button shareButton;
    private Button playAgainButton;
    private TextView scoreText;
    private TextView wrongText;
    private TextView skipText;
    private TextView greetingText;
    private Activity activity;
    private Context context;

    /**
     * Missing counts default to 0. Without an intent, items stays null.
     */
    private void readExtras() {
        activity = ScoreCardActivityTb.this;
        context = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            score = intent.getIntExtra("score", 0);
            wrongCount = intent.getIntExtra("wrong_ans", 0);
            skipCount = intent.getIntExtra("skip", 0);
            items = intent.getParcelableArrayListExtra("item");
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_score_card);
        recyclerView = findViewById(R.id.rvContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        shareButton = findViewById(R.id.btn_share);
        playAgainButton = findViewById(R.id.btn_play_again);
        scoreText = findViewById(R.id.txt_score);
        wrongText = findViewById(R.id.txt_wrong);
        skipText = findViewById(R.id.txt_skip);
        greetingText = findViewById(R.id.greeting_text);
        setupToolbar(true);
        setActionBarTitle(getResources().getString(R.string.score_card));
        enableHomeUp();
    }

    public void showResults() {
        scoreText.setText(String.valueOf(score));
        wrongText.setText(String.valueOf(wrongCount));
        skipText.setText(String.valueOf(skipCount));
        // Correct answers are divided by the total, multiplied by 10 and rounded. With 7 correct,
        // 2 wrong and 1 skipped this gives 7, so greeting_text2 is shown; 4 of 10 falls to the
        // default. When all three counts are zero, 0/0 is NaN, and Math.round turns it into 0, the
        // default greeting.
        switch (Math.round(((float) score / (score + wrongCount + skipCount)) * 10)) {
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
        setupChart();
        adapter = new ResultAdapter(context, activity, items);
        recyclerView.setAdapter(adapter);
    }

    public void setListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The score is formatted into sharing_text, and the store listing address for this
                // package is appended.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text, score) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            }
        });
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Navigator.getInstance().openActivity(activity, TbActivity.class, true);
            }
        });
    }

    @Override public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {

    }

    @Override public void onNothingSelected() {

    }

    /**
     * Values are shown as percentages of the total. Entry x indexes 0, 1 and 2 line up with the
     * score, wrong and skipped labels in xVals order. The hole and the transparent circle share a
     * radius of 65, and both axes animate for 1400 ms.
     */
    public void setupChart() {
        pieChart = findViewById(R.id.piechart);
        pieChart.setUsePercentValues(true);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleRadius(65);
        pieChart.setHoleRadius(65);
        pieChart.setDescription(getString(R.string.score_card));
        pieChart.animateXY(1400, 1400);
        ArrayList<Entry> yvalues = new ArrayList<Entry>();
        yvalues.add(new Entry(score, 0));
        yvalues.add(new Entry(wrongCount, 1));
        yvalues.add(new Entry(skipCount, 2));

        PieDataSet dataSet = new PieDataSet(yvalues, "");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS); // Color theme for our chart is defined here

        ArrayList<String> xVals = new ArrayList<>();
        xVals.add(getString(R.string.score));
        xVals.add(getString(R.string.wrong));
        xVals.add(getString(R.string.skipped));

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());

        pieChart.setData(data); // Set data to be inserted in chart
    }

    /**
     * Back opens TbActivity instead of returning to the finished quiz.
     */
    @Override public void onBackPressed() {
        Navigator.getInstance().openActivity(activity, TbActivity.class, true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        initViews();
        showResults();
        setListeners();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Navigator.getInstance().openActivity(activity, TbActivity.class, true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
