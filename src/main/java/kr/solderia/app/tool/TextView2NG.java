/*
 * A TextView subclass whose four constructors pass their arguments to the matching TextView
 * constructor and then call setType with the same context. Any per-instance setup placed in
 * setType therefore runs both for views created in code and for views inflated from XML.
 */
package kr.solderia.app.tool;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView2NG extends TextView {

    public TextView2NG(final Context context) {
        super(context);
        this.setType(context);
    }

    public TextView2NG(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setType(context);
    }

    public TextView2NG(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setType(context);
    }

    /**
     * The four-argument TextView constructor it calls exists only from API 21, so it must not be
     * called on older releases. The annotation only suppresses the lint warning.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextView2NG(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setType(context);
    }

    /**
     * Each constructor calls this last, after the superclass has applied its attributes and
     * styles.
     */
    private void setType(final Context context) {
    }

}
