/*
 * Shows the outcome of a quiz run. It reads three counts and a list of answer records from the
 * launching Intent. The counts are printed, turned into a greeting chosen by the rounded share of
 * the first count, and drawn as a percentage pie chart. The records fill a RecyclerView through
 * ResultAdapter. onCreate reads the extras, binds views, renders and wires the buttons in that
 * order, and each step relies on the ones before it. Play again, back and the toolbar home button
 * all return to PojarActivity, and share sends the score as plain text through a chooser.
 */
package ru.brivoRio.activityPojar;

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

import app.core.adapter.ResultAdapter;
import app.core.model.quiz.AnswerRecord;
import app.core.util.Navigator;

import java.util.ArrayList;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;

public class ScoreCardActivityPojar extends BaseDrawerActivity implements OnChartValueSelectedListener {

  private int skipCount;
  private int score;
  private int wrongCount;
  private Activity activity;
  private Context context;
  private RecyclerView answersRecycler;
  private PieChart scorePieChart;
  private TextView scoreText;
  private TextView wrongText;
  private TextView skipText;
  private TextView greetingText;
  private Button shareButton;
  private Button playAgainButton;
  private ArrayList<AnswerRecord> answerItems;
  private ResultAdapter answersAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    readIntentExtras();
    initViews();
    showResults();
    setupButtons();
  }

  private void readIntentExtras() {
    // activity and context are set even when there is no Intent, because showResults needs them
    // for the adapter.
    activity = this;
    context = getApplicationContext();
    Intent intent = getIntent();
    // Without an Intent the counts stay 0 and answerItems stays null; missing count extras also
    // default to 0.
    if (intent != null) {
      score = intent.getIntExtra("score", 0);
      wrongCount = intent.getIntExtra("wrong_ans", 0);
      skipCount = intent.getIntExtra("skip", 0);
      answerItems = intent.getParcelableArrayListExtra("item");
    }
  }

  private void initViews() {
    setContentView(R.layout.activity_score_card);

    answersRecycler =  (RecyclerView) findViewById(R.id.rvContent);
    answersRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

    // handle on screen keys
    shareButton = (Button) findViewById(R.id.btn_share);
    playAgainButton = (Button) findViewById(R.id.btn_play_again);

    // show score
    scoreText = (TextView) findViewById(R.id.txt_score);
    wrongText = (TextView) findViewById(R.id.txt_wrong);
    skipText = (TextView) findViewById(R.id.txt_skip);

    greetingText=findViewById(R.id.greeting_text);

    setupToolbar(true);
    setActionBarTitle(getResources().getString(R.string.score_card));
    enableHomeUp();
  }

  public void showResults() {
    scoreText.setText(String.valueOf(score));
    wrongText.setText(String.valueOf(wrongCount));
    skipText.setText(String.valueOf(skipCount));
    // The share of score among all three counts is taken in tenths and rounded: 7, 2 and 1 give
    // 7/10*10 = 7. With every count zero the division is 0/0, which is NaN, and Math.round turns
    // that into 0, so the default greeting shows.
    int roundedScore = Math.round((float)score/(score+wrongCount+skipCount) *10);
    // Results 0 to 4 use greeting_text1, 5 to 7 use greeting_text2 and 8 to 10 use greeting_text3.
    switch (roundedScore){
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
    }


    setupPieChart(); // визуализация диаграммы

    // The adapter is created only after the views exist, from the list read in readIntentExtras.
    answersAdapter = new ResultAdapter(context,activity, answerItems);
    answersRecycler.setAdapter(answersAdapter);
  }

  public void setupButtons() {
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The message combines the formatted score with a store page address built from the app's
        // package name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text,score)+" https://play.google.com/store/apps/details?id="+activity.getPackageName());
        shareIntent.setType("text/plain");
        // The chooser lets the user pick which app receives the text.
        startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_to)));
      }
    });

    playAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Play again returns to PojarActivity, the same screen reached by back and home.
        Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
      }
    });
  }

  @Override
  public void onBackPressed() {
    // back to the ticket menu
    Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onNothingSelected() {
  }

  @Override
  public void onValueSelected(Entry entry, int i, Highlight highlight) {

  }

  public void setupPieChart(){
    scorePieChart = (PieChart) findViewById(R.id.piechart);

    // Slices show each count's share of the three counts' total, and the PercentFormatter below
    // prints them with a percent sign.
    scorePieChart.setUsePercentValues(true);
    scorePieChart.setDrawHoleEnabled(true);
    // The hole and its transparent ring use the same radius, 65 percent of the chart radius.
    scorePieChart.setTransparentCircleRadius(65f);
    scorePieChart.setHoleRadius(65f);

    // set description
    String desc = getString(R.string.score_card);
    scorePieChart.setDescription(desc);

    // set animation
    scorePieChart.animateXY(1400, 1400);

    // add data
    ArrayList<Entry> entries = new ArrayList<Entry>();
    // The second argument is the x index that ties each value to the label at the same position in
    // legends: 0 score, 1 wrong, 2 skipped.
    entries.add(new Entry(score, 0));
    entries.add(new Entry(wrongCount, 1));
    entries.add(new Entry(skipCount, 2));

    // set data to pie
    PieDataSet scoreData = new PieDataSet(entries, "");
    scoreData.setColors(com.github.mikephil.charting.utils.ColorTemplate.COLORFUL_COLORS);

    // Update legend
    ArrayList<String> legends = new ArrayList<>();
    legends.add(getString(R.string.score));
    legends.add(getString(R.string.wrong));
    legends.add(getString(R.string.skipped));

    // Visualize
    PieData data = new PieData(legends, scoreData);
    data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());
    scorePieChart.setData(data);
  }

}
