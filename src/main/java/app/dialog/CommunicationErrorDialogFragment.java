package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import b.l.b.q;
import e.i.b.c_2;

import jp.co.lanrato.wa20utility.R;

public final class CommunicationErrorDialogFragment extends q {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog m0(Bundle savedInstanceState) {
    // Built with ErrorDialogStyle, like the parameter-error dialog; the success dialog uses the
    // default theme instead.
    final AlertDialog dialog = new AlertDialog.Builder(h(), R.style.ErrorDialogStyle)
        .setMessage(R.string.title_communication_error_dialog)
        .setPositiveButton(
            "OK",
            CommunicationErrorOkListener.INSTANCE
        )
        .create();
    c_2.c(dialog, "builder.create()");
    return dialog;
  }
}
