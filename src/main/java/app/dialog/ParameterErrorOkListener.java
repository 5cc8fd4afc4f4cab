/*
 * Empty OK handler for the parameter-error dialog; stateless, so the single INSTANCE serves every
 * dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ParameterErrorOkListener implements DialogInterface.OnClickListener {
  public static final ParameterErrorOkListener INSTANCE = new ParameterErrorOkListener();

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
