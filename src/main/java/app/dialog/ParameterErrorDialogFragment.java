/*
 * Builds the parameter-error alert: an AlertDialog with ErrorDialogStyle,
 * title_parameter_error_dialog as its message and one "OK" button wired to the shared
 * ParameterErrorOkListener, whose empty onClick leaves dismissal to AlertDialog itself.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.lanrato.wa20utility.R;

public final class ParameterErrorDialogFragment extends DialogFragment {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ErrorDialogStyle)
        .setMessage(R.string.title_parameter_error_dialog)
        .setPositiveButton(
            "OK",
            ParameterErrorOkListener.INSTANCE
        )
        .create();
    return dialog;
  }
}
