/*
 * Builds an AlertDialog from title and message arguments, with allow and ignore buttons that call
 * back into the host activity and pass this fragment.
 */
package com.qualano.alessio.walloopbeta.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.qualano.alessio.walloopbeta.R;

/** Asks a yes-or-no question; the host activity answers through DialogCallback. */
public class ConfirmDialogFragment extends DialogFragment {

    public interface DialogCallback {
        void onAllow(DialogFragment dialog);

        void onIgnore(DialogFragment dialog);
    }

    public static ConfirmDialogFragment newInstance(String title, String message) {
        // These are kept in the arguments rather than in fields, so a dialog recreated by the
        // fragment manager still has its text.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement DialogCallback or this cast throws; the callback is looked up
        // each time the dialog is built, so a recreated activity is the one called.
        DialogCallback callback = (DialogCallback) requireActivity();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.allow, (d, which) -> callback.onAllow(this))
                .setNegativeButton(R.string.ignore, (d, which) -> callback.onIgnore(this))
                .create();
    }
}
