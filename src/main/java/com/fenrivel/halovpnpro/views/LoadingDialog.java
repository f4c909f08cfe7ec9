/*
 * A dialog with a transparent window background and one message line, which setMessage fills or
 * hides.
 */
package com.fenrivel.halovpnpro.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.halovpnpro.R;

/**
 * Small non-cancelable dialog with a wheel and an optional message, shown by LoadingDialogHelper.
 */
public class LoadingDialog extends Dialog {
    public TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
        // Neither back nor an outside tap closes it, so it stays until code calls dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        messageView = findViewById(R.id.tvLoadingMessage);
    }

    /**
     * An empty message hides the text line.
     */
    public void setMessage(String message) {
        messageView.setText(message);
        // Null and "" both hide the line; a message of only spaces still shows.
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
