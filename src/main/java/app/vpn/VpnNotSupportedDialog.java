/*
 * Shows an error dialog with a fixed title and a caller-chosen message resource. The message id
 * travels in the fragment arguments, so a recreated fragment shows the same text; without
 * arguments a default message is used. Cancelling the dialog finishes the hosting activity, while
 * the OK button only logs a fixed message.
 */
package app.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.fenrivel.halovpnpro.R;

import app.logging.Logger;

public class VpnNotSupportedDialog extends AppCompatDialogFragment {

  public static void show(AppCompatActivity activity,
      int messageId) {
    Bundle args = new Bundle();
    args.putInt("vpn_error_message_id", messageId);
    VpnNotSupportedDialog dialog = new VpnNotSupportedDialog();
    dialog.setArguments(args);
    dialog.show(activity.getSupportFragmentManager(),
        "VpnNotSupportedErrorDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int messageId = R.string.vpn_not_supported;
    Bundle args = getArguments();
    if (args != null) {
      // With arguments present but the key absent, getInt yields zero rather than the default.
      messageId = args.getInt("vpn_error_message_id");
    }
    return new AlertDialog.Builder(requireActivity())
        .setTitle(R.string.vpn_not_supported_title)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok,
            (dialog, which) -> Logger.log("VpnNotSupportedErrorDialog", "拒绝授权"))
        .create();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    requireActivity().finish();
  }
}
