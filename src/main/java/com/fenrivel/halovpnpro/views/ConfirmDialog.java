/*
 * A two-button dialog with a transparent window background. The constructor only inflates the
 * layout and finds the four text views; texts and actions are set afterwards through setContent or
 * setContentWithOption.
 */
package com.fenrivel.halovpnpro.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.halovpnpro.R;

/**
 * Two-button confirm dialog. Either button closes it, then runs its action if one was given.
 */
public class ConfirmDialog extends Dialog {
    public TextView titleView;
    public TextView contentView;
    public TextView okView;
    public TextView cancelView;

    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_confirm);
        if (getWindow() != null) {
            // The transparent window lets the layout's own background show instead of the default
            // window background.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        titleView = findViewById(R.id.tvConfirmTitle);
        contentView = findViewById(R.id.tvConfirmContent);
        okView = findViewById(R.id.tvConfirmOk);
        cancelView = findViewById(R.id.tvConfirmCancel);
    }

    public void setContent(String title, String content, String ok, String cancel,
                           Runnable onOk, Runnable onCancel) {
        // setContent always makes the dialog closable by back and by an outside tap.
        setContentWithOption(title, content, ok, cancel, onOk, onCancel, true);
    }

    /**
     * An empty title hides the title line. cancelable also decides whether back or an outside tap
     * closes the dialog.
     */
    public void setContentWithOption(String title, String content, String ok, String cancel,
                                     Runnable onOk, Runnable onCancel, boolean cancelable) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        contentView.setText(content);
        okView.setText(ok);
        cancelView.setText(cancel);
        // Each call replaces the earlier click listeners. The dialog is dismissed before the
        // action runs, so an action that opens another dialog does so with this one already
        // closed.
        okView.setOnClickListener(v -> {
            dismiss();
            if (onOk != null) onOk.run();
        });
        cancelView.setOnClickListener(v -> {
            dismiss();
            if (onCancel != null) onCancel.run();
        });
        // Passing false only blocks back and outside taps; both buttons still dismiss the dialog.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
