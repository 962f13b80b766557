/*
 * Keeps the error text in the fragment's arguments, which Android restores when it recreates the
 * fragment, and builds an alert that shows that text and reports either button to the hosting
 * activity.
 */
package com.soldalor.perfectscreenshotadfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an error and asks whether to send it; the activity that shows it hears the answer.
 */
public class OkCancelDialogFragment extends DialogFragment {
    private static final String ARG_ERROR_STACK = "errorStack";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Use this factory rather than the constructor so the arguments bundle exists; getErrorStack
     * reads from it.
     */
    public static OkCancelDialogFragment newInstance(String errorStack) {
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_STACK, errorStack);
        fragment.setArguments(args);
        return fragment;
    }

    public String getErrorStack() {
        return getArguments().getString(ARG_ERROR_STACK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement NoticeDialogListener, or this cast throws
        // ClassCastException when the dialog is built.
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_dialog_title)
                .setMessage(getErrorStack())
                .setPositiveButton(R.string.error_dialog_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the fragment itself so the listener can read getErrorStack from
                        // it.
                        listener.onDialogPositiveClick(OkCancelDialogFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports the answer the same way; the AlertDialog closes itself
                        // after either button.
                        listener.onDialogNegativeClick(OkCancelDialogFragment.this);
                    }
                })
                .create();
    }
}
