/*
 * Keeps a lazily created single instance that builds explicit intents for target screens and
 * starts them from the given activity, optionally finishing that activity. openScoreCard and
 * openDetails attach the extras that their receiving screens read by fixed keys, so those keys
 * must match on both sides.
 */
package app.core.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import app.core.model.quiz.AnswerRecord;

/**
 * Starts screens, with the extras the score card and details screens read.
 */
public class Navigator {

    private static Navigator instance = null;

    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    public void openActivity(Activity activity, Class<?> target, boolean finish) {
        start(activity, new Intent(activity, target), finish);
    }

    public void openScoreCard(Activity activity, Class<?> target, int score, int wrong, int skip,
                              ArrayList<AnswerRecord> items, boolean finish) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("score", score);
        intent.putExtra("wrong_ans", wrong);
        intent.putExtra("skip", skip);
        // AnswerRecord is Parcelable, which lets the whole list travel as one parcelable array
        // list extra.
        intent.putParcelableArrayListExtra("item", items);
        start(activity, intent, finish);
    }

    public void openDetails(Activity activity, Class<?> target, int position, ArrayList<String> items,
                            boolean finish) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("items", items);
        start(activity, intent, finish);
    }

    private void start(Activity activity, Intent intent, boolean finish) {
        activity.startActivity(intent);
        // Finishing after the start removes the caller from the back stack, so Back from the new
        // screen skips it.
        if (finish) {
            activity.finish();
        }
    }
}
