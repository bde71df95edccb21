/*
 * One callback that receives the tapped row's adapter position and its view.
 */
package app.core.listener;

import android.view.View;

/**
 * Receives taps on the rows of the app's list adapters.
 */
public interface OnItemClickListener {
    void onItemClick(int position, View view);
}
