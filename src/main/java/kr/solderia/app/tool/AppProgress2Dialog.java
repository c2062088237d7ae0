/*
 * Shows a dialog holding only a spinner, with no title and a transparent window background, so
 * just the spinner appears over the screen.
 */
package kr.solderia.app.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small dialog holding only an indeterminate spinner.
 */
public class AppProgress2Dialog extends Dialog {

    public AppProgress2Dialog(Context context) {
        super(context);
    }

    /**
     * requestWindowFeature must run before setContentView or the call fails. cancelable decides
     * whether the back key dismisses the dialog, and the caller keeps the returned dialog so it
     * can dismiss it.
     */
    public static AppProgress2Dialog show(Context context, boolean cancelable) {
        AppProgress2Dialog dialog = new AppProgress2Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(new ProgressBar(context));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        return dialog;
    }
}
