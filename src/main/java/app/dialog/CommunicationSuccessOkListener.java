/*
 * Empty OK handler for the communication-success dialog; stateless, so the single INSTANCE serves
 * every dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class CommunicationSuccessOkListener implements DialogInterface.OnClickListener {
  public static final CommunicationSuccessOkListener INSTANCE = new CommunicationSuccessOkListener();

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
