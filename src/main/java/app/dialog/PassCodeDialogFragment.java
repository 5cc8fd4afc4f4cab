/*
 * Builds the pass-code prompt: each onCreateDialog call makes a fresh EditText, sets it as the
 * AlertDialog's view under the title_function_pass_code_dialog message, and hands both the
 * fragment and that field to a new PassCodeClickListener for the "OK" button.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import jp.co.lanrato.wa20utility.R;

public final class PassCodeDialogFragment extends DialogFragment {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final EditText textInput = new EditText(getContext());
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(R.string.title_function_pass_code_dialog)
        .setView(textInput)
        .setPositiveButton(
            "OK",
            new PassCodeClickListener(this, textInput)
        )
        .create();
    return dialog;
  }
}
