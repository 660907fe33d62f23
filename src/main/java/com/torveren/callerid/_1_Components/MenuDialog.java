/*
 * Shows a titleless dialog that closes on back or an outside tap, built from a layout resource and
 * set up by a caller-supplied runnable before it appears; the same dialog is returned so the
 * caller can dismiss it later.
 */
package com.torveren.callerid._1_Components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;

import com.torveren.callerid._2_Utils.GenericRunnable;

public class MenuDialog extends Dialog {
    public MenuDialog(@NonNull Context context) {
        super(context);
    }

    public MenuDialog show(int contentViewLayoutResource, GenericRunnable<MenuDialog> configureDialogRunnable) {
        // Window features must be requested before setContentView below, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(contentViewLayoutResource);
        // The configurer runs after the layout is inflated, so it can find the views, and before
        // the dialog is shown.
        if (configureDialogRunnable != null)
            configureDialogRunnable.run(this);
        show();
        return this;
    }
}
