/*
 * Renders the AnswerRecord list handed to the score card as item_result rows. Each row shows the
 * question, the chosen answer and the correct answer, each formatted through a string resource and
 * parsed as HTML, plus one mark. The list may be absent when the screen was opened without the
 * "item" extra. getItemCount then reports zero rows, so onBindViewHolder is never reached. Rows
 * take no taps.
 */
package app.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.model.quiz.AnswerRecord;
import ru.brivoRio.R;

/**
 * Lists each answered question with the chosen and the correct answer and its mark.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

    private final Context context;
    private final Activity activity;
    private final ArrayList<AnswerRecord> items;

    public ResultAdapter(Context context, Activity activity, ArrayList<AnswerRecord> items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AnswerRecord record = items.get(position);
        holder.questionText.setText(Html.fromHtml(record.getQuestion()));
        // The answer is substituted into the core_your_answer format first, and the whole result
        // is then parsed as HTML, so markup in both the answer and the resource renders.
        holder.selectedText.setText(Html.fromHtml(
                context.getString(R.string.core_your_answer, record.getSelected())));
        holder.correctText.setText(Html.fromHtml(
                context.getString(R.string.core_correct_answer, record.getCorrect())));
        // Skipped is tested first, so a record flagged both skipped and correct shows as skipped.
        // Only records that were not skipped split into correct and wrong.
        if (record.isSkipped()) {
            holder.markText.setText(R.string.core_mark_skipped);
        } else if (record.isCorrect()) {
            holder.markText.setText(R.string.core_mark_correct);
        } else {
            holder.markText.setText(R.string.core_mark_wrong);
        }
    }

    /**
     * A score card opened without the "item" extra has no list and shows no rows.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView questionText;
        private final TextView selectedText;
        private final TextView correctText;
        private final TextView markText;

        public ViewHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.tvResultQuestion);
            selectedText = itemView.findViewById(R.id.tvResultSelected);
            correctText = itemView.findViewById(R.id.tvResultCorrect);
            markText = itemView.findViewById(R.id.tvResultMark);
        }
    }
}
