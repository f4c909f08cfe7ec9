/*
 * Shows confirm and message dialogs. A non-null context gets an AppCompat AlertDialog styled with
 * AppCompatAlertDialogStyle. For an Activity, the dialog is shown only while the Activity is not
 * finishing, and its message text is aligned to the view's start edge after show, once the message
 * view can be found. Any other call goes to the CommonDialog builder through showCommonDialog or
 * showCommonMessage. Button and dismiss callbacks are optional and null-checked, and exceptions
 * raised while showing are logged instead of being passed to the caller.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.helper.CommonDialog;

import app.logging.Logger;

public abstract class DialogUtils {

    /**
     * A null onPositive or onNegative still shows its button; clicking it only closes the dialog.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText, String negativeText, Runnable onPositive, Runnable onNegative) {
        if(context!=null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (onPositive != null) onPositive.run();
            });
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (onNegative != null) onNegative.run();
            });
            try {
                // Non-Activity contexts skip the finishing check and the alignment step, and any
                // exception from show is caught below.
                if(!(context instanceof Activity)){
                    builder.show();
                    return;
                }
                // When the Activity is finishing, nothing is shown and the call returns silently.
                if (!((Activity) context).isFinishing()) {
                    AlertDialog dialog = builder.show();
                    // android.R.id.message is the TextView that AlertDialog fills from setMessage;
                    // the null check covers layouts without it.
                    TextView messageView = dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                }
            } catch (Exception ex) {
                Logger.logTagged("Exception", ex.toString());
            }
            // Stops the non-null path from falling through to the CommonDialog fallback.
            return;
        }
        // Reached only with a null context; exceptions from the CommonDialog fallback are logged
        // rather than passed to the caller.
        try {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            showCommonDialog(context, title, message, positiveText, negativeText, onPositive, onNegative);
        } catch (Exception e) {
            Logger.logTagged("Exception", e.toString());
        }
    }

    /**
     * onDismiss is bound to the dismiss listener, not the button, so it runs on every dismissal,
     * including back or outside taps. The CharSequence message keeps styled text.
     */
    public static void showMessageDialog(Context context, String title, CharSequence message, String okText, Runnable onDismiss) {
        if(context!=null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(message);
            // The empty handler lets OK simply close the dialog; the follow-up work happens in the
            // dismiss listener.
            builder.setPositiveButton(okText, (dialog, which) -> {
            });
            builder.setOnDismissListener(dialog -> {
                if (onDismiss != null) onDismiss.run();
            });
            try {
                if(!(context instanceof Activity)){
                    builder.show();
                    return;
                }
                if (!((Activity) context).isFinishing()) {
                    AlertDialog dialog = builder.show();
                    TextView messageView = dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                }
            } catch (Exception ex) {
                Logger.logTagged("Exception", ex.toString());
            }
            return;
        }
        try {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            showCommonMessage(context, title, message, okText, onDismiss);
        } catch (Exception e) {
            Logger.logTagged("Exception", e.toString());
        }
    }

    /**
     * Convenience overload for plain String messages; behaves exactly like showMessageDialog.
     */
    public static void showSimpleMessage(Context context, String title, String message, String okText, Runnable onDismiss) {
        showMessageDialog(context, title, message, okText, onDismiss);
    }

    /**
     * Makes no context or lifecycle checks itself; showAlertDialog calls it inside a try/catch.
     */
    public static void showCommonDialog(Context context, String title, String message, String positiveText, String negativeText, Runnable onPositive, Runnable onNegative) {
        CommonDialog.createNormal(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, () -> {
                    if (onPositive != null) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeText, () -> {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                })
                .show();
    }

    /**
     * The OK button has no action of its own, so onDismiss is the only hook after the dialog
     * closes.
     */
    public static void showCommonMessage(Context context, String title, CharSequence message, String okText, Runnable onDismiss) {
        CommonDialog.createNormal(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, null)
                .setOnDismissListener(() -> {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                })
                .show();
    }

}
