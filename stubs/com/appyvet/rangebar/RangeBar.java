// Stand-in for a third-party range bar view: a track with two pins on ticks from tickStart to
// tickEnd by tickInterval (app attributes, declared in res/values/attrs_rangebar.xml). Touch drags
// the nearer pin; the listener hears every change of the pins.
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.solderia.app.R;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    private float mTickStart = 17, mTickEnd = 60, mTickInterval = 1;
    private int mLeftIndex, mRightIndex;
    private int mDragging = -1;
    private float mDownX;
    private OnRangeBarChangeListener mListener;
    private final float mDensity;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyleAttr, 0);
        mTickStart = a.getFloat(R.styleable.RangeBar_tickStart, mTickStart);
        mTickEnd = a.getFloat(R.styleable.RangeBar_tickEnd, mTickEnd);
        mTickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, mTickInterval);
        a.recycle();
        mRightIndex = getTickCount() - 1;
        mDensity = getResources().getDisplayMetrics().density;
        mTrackPaint.setColor(0xFFCCCCCC);
        mTrackPaint.setStrokeWidth(2 * mDensity);
        mActivePaint.setColor(0xFF33B5E5);
        mActivePaint.setStrokeWidth(4 * mDensity);
        mTextPaint.setColor(0xFF333333);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    private int getTickCount() {
        return (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
    }

    private String getPinValue(int index) {
        float v = mTickStart + index * mTickInterval;
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= getTickCount() || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index out of range: " + leftPinIndex + ", " + rightPinIndex);
        }
        setPins(leftPinIndex, rightPinIndex);
    }

    private void setPins(int left, int right) {
        if (left == mLeftIndex && right == mRightIndex) {
            return;
        }
        mLeftIndex = left;
        mRightIndex = right;
        invalidate();
        if (mListener != null) {
            mListener.onRangeChangeListener(this, left, right, getPinValue(left), getPinValue(right));
        }
    }

    private float pinRadius() {
        return 10 * mDensity;
    }

    private float trackLeft() {
        return getPaddingLeft() + 2 * pinRadius();
    }

    private float tickStep() {
        float width = getWidth() - getPaddingRight() - 2 * pinRadius() - trackLeft();
        return getTickCount() > 1 ? width / (getTickCount() - 1) : 0;
    }

    private float xOf(int index) {
        return trackLeft() + index * tickStep();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (52 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.65f;
        float l = xOf(mLeftIndex), r = xOf(mRightIndex);
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, mTrackPaint);
        canvas.drawLine(l, y, r, y, mActivePaint);
        canvas.drawCircle(l, y, pinRadius(), mActivePaint);
        canvas.drawCircle(r, y, pinRadius(), mActivePaint);
        float ty = y - pinRadius() - 4 * mDensity;
        canvas.drawText(getPinValue(mLeftIndex), l, ty, mTextPaint);
        canvas.drawText(getPinValue(mRightIndex), r, ty, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float l = xOf(mLeftIndex), r = xOf(mRightIndex);
                float dl = Math.abs(x - l), dr = Math.abs(x - r);
                // on pins that lie on each other, the first move's direction picks the pin (2 = not yet)
                mDragging = dl < dr ? 0 : dr < dl ? 1 : x < l ? 0 : x > r ? 1 : 2;
                mDownX = x;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: a tap moves the pin too
            case MotionEvent.ACTION_MOVE:
                if (mDragging == 2 && x != mDownX) {
                    mDragging = x < mDownX ? 0 : 1;
                }
                if (mDragging == 0 || mDragging == 1) {
                    float step = tickStep();
                    int index = step > 0 ? Math.round((x - trackLeft()) / step) : 0;
                    if (mDragging == 0) {
                        setPins(Math.max(0, Math.min(index, mRightIndex)), mRightIndex);
                    } else {
                        setPins(mLeftIndex, Math.max(mLeftIndex, Math.min(index, getTickCount() - 1)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
