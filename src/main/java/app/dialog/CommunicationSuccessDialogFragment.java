/*
 * Builds the communication-success alert like the error dialogs, except the builder gets no style
 * argument, so the default dialog theme applies; its one "OK" button uses the shared, empty
 * CommunicationSuccessOkListener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.lanrato.wa20utility.R;

public final class CommunicationSuccessDialogFragment extends DialogFragment {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(R.string.title_communication_success_dialog)
        .setPositiveButton(
            "OK",
            CommunicationSuccessOkListener.INSTANCE
        )
        .create();
    return dialog;
  }
}
