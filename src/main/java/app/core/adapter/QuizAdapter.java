/*
 * Shows a question's answer strings as HTML in item_quiz_answer rows and forwards taps to the
 * listener. Each row gets the drawable whose resource name sits at the same index in the
 * backgrounds list. answers and backgrounds are parallel lists: the row count comes from answers,
 * so backgrounds must hold at least as many names. Both lists are read live, so changing a
 * question means changing their contents and notifying the adapter.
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

import app.core.listener.OnItemClickListener;
import ru.brivoRio.R;

/**
 * Lists a question's answers, each on the drawable named at the same index of backgrounds.
 */
public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.ViewHolder> {

    private final Context context;
    private final Activity activity;
    private final ArrayList<String> answers;
    private final ArrayList<String> backgrounds;
    private OnItemClickListener itemClickListener;

    public QuizAdapter(Context context, Activity activity, ArrayList<String> answers,
                       ArrayList<String> backgrounds) {
        this.context = context;
        this.activity = activity;
        this.answers = answers;
        this.backgrounds = backgrounds;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_quiz_answer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.answerText.setText(Html.fromHtml(answers.get(position)));
        // getIdentifier looks the name up among this package's drawables at bind time. An unknown
        // name yields 0, and setBackgroundResource(0) leaves the row with no background.
        holder.answerText.setBackgroundResource(context.getResources()
                .getIdentifier(backgrounds.get(position), "drawable", context.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView answerText;

        public ViewHolder(View itemView) {
            super(itemView);
            answerText = itemView.findViewById(R.id.tvAnswer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition(), view);
        }
    }
}
