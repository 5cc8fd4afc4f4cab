/*
 * Builds the communication-error alert: onCreateDialog themes an AlertDialog with
 * ErrorDialogStyle, shows title_communication_error_dialog as its message and wires one "OK"
 * button to the shared CommunicationErrorOkListener, whose empty onClick leaves dismissal to
 * AlertDialog itself.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.lanrato.wa20utility.R;

public final class CommunicationErrorDialogFragment extends DialogFragment {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ErrorDialogStyle)
        .setMessage(R.string.title_communication_error_dialog)
        .setPositiveButton(
            "OK",
            CommunicationErrorOkListener.INSTANCE
        )
        .create();
    return dialog;
  }
}
