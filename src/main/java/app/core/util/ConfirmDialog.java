/*
 * Builds a two-button alert from strings stored in the fragment's arguments and reports the choice
 * to the hosting activity. It echoes back an action string, so one host can tell several dialogs
 * apart. Callers create it through newInstance and show it with a fragment manager, and the host
 * must implement ConfirmDialogListener.
 */
package app.core.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A yes/no dialog that reports the answer and its action to the host activity.
 */
public class ConfirmDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String YES = "yes";
    private static final String NO = "no";
    private static final String ACTION = "action";

    public interface ConfirmDialogListener {
        void onDialogResult(Boolean isYes, String action);
    }

    public static ConfirmDialog newInstance(String title, String message, String yes, String no,
                                            String action) {
        // The values go into the arguments Bundle rather than into fields, so they are still there
        // when the system recreates the fragment, for example after rotation.
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(YES, yes);
        args.putString(NO, no);
        args.putString(ACTION, action);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read once here and captured by both button listeners, so each reports the same action,
        // for example "exit" from ActivityVoprosj.
        final String action = args.getString(ACTION);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(YES), new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException if the host activity does not implement
                    // ConfirmDialogListener. Closing the dialog without pressing a button reports
                    // nothing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmDialogListener) getActivity()).onDialogResult(Boolean.TRUE, action);
                    }
                })
                .setNegativeButton(args.getString(NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmDialogListener) getActivity()).onDialogResult(Boolean.FALSE, action);
                    }
                })
                .create();
    }
}
