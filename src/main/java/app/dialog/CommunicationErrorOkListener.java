/*
 * Empty OK handler for the communication-error dialog; it holds no state, so the single INSTANCE
 * serves every dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class CommunicationErrorOkListener implements DialogInterface.OnClickListener {
  public static final CommunicationErrorOkListener INSTANCE = new CommunicationErrorOkListener();

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
