/*
 * Puts a count label over another view by re-parenting that view. The constructor styles the
 * label, takes the target out of its parent, and wraps target and label in a new FrameLayout at
 * the target's old index with its old layout params. It then pins the label to a corner. The label
 * starts GONE; callers set its text and switch it with show and hide. The target must already be
 * attached to a parent when the badge is built.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge drawn over a target view. The target is wrapped in a FrameLayout at its
 * place in its parent, and the badge sits in one corner of that frame. Hidden until show().
 */
public class Badge2View extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    public Badge2View(Context context, View target) {
        super(context);
        // Sizes are written in dp and multiplied by density; e.g. at density 3 the corner radius
        // is 27 px and the minimum size is 54 px square.
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#FF3B30"));
        background.setCornerRadius(9 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        setMinHeight((int) (18 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(View.GONE);

        // A target that has no parent fails at the next line.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // The target is removed first because a view can have only one parent; its index and
        // params are kept for the frame that replaces it.
        parent.removeView(target);

        FrameLayout frame = new FrameLayout(context);
        // The target fills the frame. The label is added second, so it draws above the target.
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(frame, index, params);

        // Must come after addView, because setBadgePosition reads and casts the
        // FrameLayout.LayoutParams set there.
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    /** POSITION_TOP_RIGHT (2), the one position MainAc uses. */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
