package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: 0 at the bottom, max at the top. Only a drag by the
 * user reaches the listener; progress set from code does not.
 */
public class VerticalSeekBar extends SeekBar {

    public interface onSeekBarChangeVertical {
        void onSeekBarChange(VerticalSeekBar mSeekbar, int progress);

        void onstopSeekBarChange(VerticalSeekBar mSeekbar);
    }

    private onSeekBarChangeVertical mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeVertical(onSeekBarChangeVertical listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is laid out as a horizontal SeekBar of the swapped size, then rotated in onDraw.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * Measures as a horizontal bar with the width and height specs swapped, then swaps the result
     * back, so the bar's length becomes the view's height.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The rotation turns the horizontal track upward, and the shift by the height moves it
        // back into the view, so progress 0 is drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Places the thumb along the rotated track.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar takes no touches, so they pass on to the views behind it.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Y is measured from the top, so the top edge gives max and the bottom edge gives
                // 0. With max 100, height 200 and y 50: 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (mListener != null) {
                    mListener.onSeekBarChange(this, getProgress());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onstopSeekBarChange(this);
                }
                break;
        }
        // Returning true keeps the rest of the gesture (MOVE, UP) coming to this view.
        return true;
    }
}
