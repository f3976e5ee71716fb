package com.sylavo.app.appaconnect;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

/**
 * The points of the reading screen's line chart: a window of a fixed number of Y values at X = 0,
 * 1, 2, ... The newest value enters at the right end and the oldest leaves at the left. The Y range
 * of the chart encloses every value with a margin of a tenth of their span.
 */
public class LineChartData implements Parcelable {
    private static final float RANGE_MARGIN = 0.1f;
    private static final int MAX_Y_DECIMALS = 6;

    private float[] mXData = new float[0];
    private float[] mYData = new float[0];
    private float mChartMinY = 0;
    private float mChartMaxY = 1;

    public LineChartData() {
    }

    protected LineChartData(Parcel in) {
        mXData = in.createFloatArray();
        mYData = in.createFloatArray();
        mChartMinY = in.readFloat();
        mChartMaxY = in.readFloat();
    }

    public static final Creator<LineChartData> CREATOR = new Creator<LineChartData>() {
        @Override
        public LineChartData createFromParcel(Parcel in) {
            return new LineChartData(in);
        }

        @Override
        public LineChartData[] newArray(int size) {
            return new LineChartData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(mXData);
        dest.writeFloatArray(mYData);
        dest.writeFloat(mChartMinY);
        dest.writeFloat(mChartMaxY);
    }

    /**
     * Starts over with amount points, all at baseline.
     */
    public void resetData(int amount, float baseline) {
        mXData = new float[amount];
        mYData = new float[amount];
        for (int i = 0; i < amount; i++) {
            mXData[i] = i;
            mYData[i] = baseline;
        }
        updateChartRangeY();
    }

    /**
     * Shifts the window by one value.
     *
     * @return true when the Y range of the chart changed, so its labels must be rebuilt
     */
    public boolean pushYData(float y) {
        if (mYData.length == 0) {
            return false;
        }
        System.arraycopy(mYData, 1, mYData, 0, mYData.length - 1);
        mYData[mYData.length - 1] = y;
        return updateChartRangeY();
    }

    private boolean updateChartRangeY() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (float y : mYData) {
            if (!Float.isNaN(y) && !Float.isInfinite(y)) {
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        if (min > max) {
            min = 0;
            max = 0;
        }
        float margin = (max - min) * RANGE_MARGIN;
        // A flat line still gets a range around its value.
        if (margin == 0) {
            margin = Math.max(Math.abs(max) * RANGE_MARGIN, 1);
        }
        float newMin = min - margin;
        float newMax = max + margin;
        boolean changed = (newMin != mChartMinY) || (newMax != mChartMaxY);
        mChartMinY = newMin;
        mChartMaxY = newMax;
        return changed;
    }

    public float[] getXData() {
        return mXData;
    }

    public float[] getYData() {
        return mYData;
    }

    public float getChartMaxX() {
        return Math.max(mXData.length - 1, 0);
    }

    public float getChartMinY() {
        return mChartMinY;
    }

    public float getChartMaxY() {
        return mChartMaxY;
    }

    /**
     * Enough decimals to tell the Y labels apart: none from a span of 10 up, one from 1 up, and
     * one more than the span's first significant decimal below that.
     */
    public DecimalFormat getDecimalFormat_Y() {
        float span = mChartMaxY - mChartMinY;
        int decimals;
        if (span >= 10) {
            decimals = 0;
        } else if (span >= 1) {
            decimals = 1;
        } else {
            decimals = Math.min((int) Math.ceil(-Math.log10(span)) + 1, MAX_Y_DECIMALS);
        }
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString());
    }
}
