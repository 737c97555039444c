/*
 * Custom view that fills a green rectangle up from the bottom edge, its height being the value's
 * share of the maximum. Either setter triggers a redraw with the new numbers.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical bar showing a value out of a maximum, drawn from the bottom up.
 */
public class BarGraph extends View {
    private int mMax = 100;
    private int mValue = 0;
    private Paint mPaint = new Paint();

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A max of zero or below would divide by zero, so nothing is drawn.
        if (mMax <= 0) {
            return;
        }
        int value = Math.max(0, Math.min(mValue, mMax));
        // The value is clamped first, then integer math applies: height 200, value 30 and max 100
        // give top 200 - 60 = 140.
        int top = getHeight() - getHeight() * value / mMax;
        canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
    }
}
