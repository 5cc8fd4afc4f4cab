package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import b.l.b.q;
import e.i.b.c_2;

import jp.co.lanrato.wa20utility.R;

public final class CommunicationSuccessDialogFragment extends q {
  public static final int DEFAULT_RESULT = 0;

  @Override
  public Dialog m0(Bundle savedInstanceState) {
    // Built without ErrorDialogStyle, unlike the two error dialogs, so it takes the default dialog
    // theme.
    final AlertDialog dialog = new AlertDialog.Builder(h())
        .setMessage(R.string.title_communication_success_dialog)
        .setPositiveButton(
            "OK",
            CommunicationSuccessOkListener.INSTANCE
        )
        .create();
    c_2.c(dialog, "builder.create()");
    return dialog;
  }
}
