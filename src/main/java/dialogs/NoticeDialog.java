/*
 * Shows one fixed message with allow and ignore buttons; each click passes this fragment to the
 * matching Listener method.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.qualano.alessio.walloopbeta.R;

/** Suggests turning the system screen lock off; the host activity answers through Listener. */
public class NoticeDialog extends DialogFragment {

    public interface Listener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private Listener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching comes before the dialog is built, so listener is set by the time the buttons
        // exist; a host that is not a Listener makes this cast throw.
        listener = (Listener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.notice_message)
                .setPositiveButton(R.string.allow, (d, which) -> listener.onDialogPositiveClick(this))
                .setNegativeButton(R.string.ignore, (d, which) -> listener.onDialogNegativeClick(this))
                .create();
    }
}
