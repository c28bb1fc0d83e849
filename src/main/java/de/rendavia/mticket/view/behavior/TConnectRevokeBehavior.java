/*
 * Asks the user to confirm revoking through a dialog and, on confirmation, sets a one-shot flag
 * and triggers the "tconnect_revoke" field action. The next putJsonValue call on this behavior
 * consumes the flag by adding "revoke" to the JSON and clearing it.
 */
package de.rendavia.mticket.view.behavior;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.ViewType;
import de.tickeos.mobile.android.R;

public final class TConnectRevokeBehavior extends ViewBehavior {

  /**
   * One-shot marker shared by the dialog buttons and putJsonValue; it is true only between a
   * confirmed dialog and the next putJsonValue call on this instance.
   */
  private boolean revoking;

  @Override
  public void onClick(final ViewType viewType) {
    LogCat.v("TConnectRevokeBehavior", "onClick(): viewType=" + viewType);
    final AlertDialog.Builder builder = new AlertDialog.Builder(viewType.getContext());
    builder.setMessage(R.string.tickeos_tconnect_revoke_confirmation);
    builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Set before the field action is triggered, so the flag is already true if that action
        // leads to putJsonValue.
        revoking = true;
        viewType.getActivity().performFieldAction("tconnect_revoke", viewType);
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Cancelling also clears any flag still left over from an earlier confirmation.
        revoking = false;
      }
    });
    builder.create().show();
  }

  @Override
  public void putJsonValue(ViewType viewType, JsonObject json, boolean ignoreLocalErrors,
      boolean forFavourite) {
    LogCat.v("TConnectRevokeBehavior", "putJsonValue(): viewType=" + viewType + " json=" + json +
        " ignoreLocalErrors" + ignoreLocalErrors + " forFavourite=" + forFavourite);
    LogCat.v("TConnectRevokeBehavior", "putJsonValue() mRevoking=" + revoking);
    if (revoking) {
      viewType.addStringField(json, "revoke");
      // Cleared after use, so only one JSON build per confirmation carries "revoke".
      revoking = false;
    }
  }

}
