package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

/**
 * Draws one data series as a line, with evenly spaced labels on the Y axis at the left and,
 * when shown, on the X axis at the bottom. The Y label range is also the plot's Y range; the points
 * span the plot's width from the first X value to the last, as the X labels do from min to max.
 */
public class LineChart extends View {
    private static final float LABEL_PADDING = 4;

    private final Paint mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mShowXLabel = true;
    private float mXMin, mXMax = 1, mYMin, mYMax = 1;
    private int mXLabelCount, mYLabelCount;
    private DecimalFormat mXFormat, mYFormat;
    private float[] mXData = new float[0], mYData = new float[0];

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXLabelPaint.setColor(Color.GRAY);
        mYLabelPaint.setColor(Color.GRAY);
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mAxisPaint.setColor(Color.GRAY);
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
    }

    public void setXTextSize(float size) {
        mXLabelPaint.setTextSize(size);
        invalidate();
    }

    public void setYTextSize(float size) {
        mYLabelPaint.setTextSize(size);
        invalidate();
    }

    public void showXLabel(boolean show) {
        mShowXLabel = show;
        invalidate();
    }

    /**
     * count labels from min to max, both ends included.
     */
    public void setXLabel(float min, float max, int count, DecimalFormat format) {
        mXMin = min;
        mXMax = max;
        mXLabelCount = count;
        mXFormat = format;
        invalidate();
    }

    public void setYLabel(float min, float max, int count, DecimalFormat format) {
        mYMin = min;
        mYMax = max;
        mYLabelCount = count;
        mYFormat = format;
        invalidate();
    }

    /**
     * Point i is (xData[i], yData[i]); the shorter array sets the number of points.
     */
    public void setDataSeries(float[] xData, float[] yData) {
        mXData = (xData != null) ? xData : new float[0];
        mYData = (yData != null) ? yData : new float[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The plot area leaves room for the widest Y label and, when shown, one line of X labels.
        float left = LABEL_PADDING;
        for (int i = 0; i < mYLabelCount; i++) {
            left = Math.max(left, mYLabelPaint.measureText(yLabel(i)) + 2 * LABEL_PADDING);
        }
        float top = mYLabelPaint.getTextSize() / 2;
        float right = getWidth() - LABEL_PADDING;
        float bottom = getHeight() - (mShowXLabel ? mXLabelPaint.getTextSize() + 2 * LABEL_PADDING : top);
        if (right <= left || bottom <= top)
            return;

        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);

        for (int i = 0; i < mYLabelCount; i++) {
            float y = bottom - (bottom - top) * fraction(i, mYLabelCount);
            canvas.drawText(yLabel(i), left - LABEL_PADDING, y + mYLabelPaint.getTextSize() / 3, mYLabelPaint);
        }
        if (mShowXLabel) {
            for (int i = 0; i < mXLabelCount; i++) {
                float x = left + (right - left) * fraction(i, mXLabelCount);
                canvas.drawText(mXFormat.format(labelValue(mXMin, mXMax, i, mXLabelCount)), x,
                        getHeight() - LABEL_PADDING, mXLabelPaint);
            }
        }

        int points = Math.min(mXData.length, mYData.length);
        if (points < 2 || mXData[points - 1] == mXData[0] || mYMax == mYMin)
            return;
        float xFirst = mXData[0], xSpan = mXData[points - 1] - xFirst;
        // Segment i runs from point i to point i + 1, four coordinates each.
        float[] segments = new float[4 * (points - 1)];
        for (int i = 0; i < points; i++) {
            float x = left + (right - left) * (mXData[i] - xFirst) / xSpan;
            float y = bottom - (bottom - top) * (mYData[i] - mYMin) / (mYMax - mYMin);
            if (i < points - 1) {
                segments[4 * i] = x;
                segments[4 * i + 1] = y;
            }
            if (i > 0) {
                segments[4 * i - 2] = x;
                segments[4 * i - 1] = y;
            }
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawLines(segments, mLinePaint);
        canvas.restore();
    }

    private String yLabel(int i) {
        return mYFormat.format(labelValue(mYMin, mYMax, i, mYLabelCount));
    }

    private static float fraction(int i, int count) {
        return (count > 1) ? (float) i / (count - 1) : 0;
    }

    private static float labelValue(float min, float max, int i, int count) {
        return min + (max - min) * fraction(i, count);
    }
}
