/*
 * Binds a list of HTML-formatted strings to RecyclerView rows inflated from item_text and passes
 * row taps to the listener set through setOnItemClickListener. The list is held by reference, so
 * its owner edits it in place and then notifies the adapter, as ContentListActivity does on each
 * resume. Tap positions are adapter positions, which are indexes into that same list.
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
 * Lists text entries, one row each.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * The caller's own list. getItemCount and onBindViewHolder read it live, so the owner's edits
     * appear after a notify call.
     */
    private final ArrayList<String> items;
    private OnItemClickListener itemClickListener;

    public ItemAdapter(Context context, Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_text, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemText.setText(Html.fromHtml(items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView itemText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemText = itemView.findViewById(R.id.tvItem);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index in items, which the listener uses
            // to pick the entry.
            itemClickListener.onItemClick(getAdapterPosition(), view);
        }
    }
}
