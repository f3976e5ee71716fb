package com.sylavo.lib.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * One reading of the meter: a raw value with its scale (digits after the point), unit and
 * function indices, reading type, hold, relative and over-range (OL) flags.
 * Reading types: 0 a measured value, 21 a reading word (the value is an index into
 * APPACMD_READING_WORD_RESOURCE), 31 PI and 32, 33 DAR records of the AP0112.
 */
public class ReadingInfo implements Parcelable {
    private static final int READING_TYPE_WORD = 21;

    /** String ids by function, unit and reading word index; filled by the app, 0 means no text. */
    public static int[] APPACMD_FUNCTION_RESOURCE = new int[0];
    public static int[] APPACMD_UNIT_RESOURCE = new int[0];
    public static int[] APPACMD_READING_WORD_RESOURCE = new int[0];

    private int mReading = 0;
    private int mScale = 0;
    private int mUnitIndex = 0;
    private int mFunctionIndex = 0;
    private int mReadingType = 0;
    private boolean mHold = false;
    private boolean mRelative = false;
    private boolean mOL = false;

    public ReadingInfo() {
    }

    public ReadingInfo(ReadingInfo other) {
        mReading = other.mReading;
        mScale = other.mScale;
        mUnitIndex = other.mUnitIndex;
        mFunctionIndex = other.mFunctionIndex;
        mReadingType = other.mReadingType;
        mHold = other.mHold;
        mRelative = other.mRelative;
        mOL = other.mOL;
    }

    protected ReadingInfo(Parcel in) {
        mReading = in.readInt();
        mScale = in.readInt();
        mUnitIndex = in.readInt();
        mFunctionIndex = in.readInt();
        mReadingType = in.readInt();
        mHold = in.readInt() != 0;
        mRelative = in.readInt() != 0;
        mOL = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mReading);
        dest.writeInt(mScale);
        dest.writeInt(mUnitIndex);
        dest.writeInt(mFunctionIndex);
        dest.writeInt(mReadingType);
        dest.writeInt(mHold ? 1 : 0);
        dest.writeInt(mRelative ? 1 : 0);
        dest.writeInt(mOL ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReadingInfo> CREATOR = new Creator<ReadingInfo>() {
        @Override
        public ReadingInfo createFromParcel(Parcel in) {
            return new ReadingInfo(in);
        }

        @Override
        public ReadingInfo[] newArray(int size) {
            return new ReadingInfo[size];
        }
    };

    /** Sets the raw value; a new value is no longer over range. */
    public void setReading(int reading) {
        mReading = reading;
        mOL = false;
    }

    /** Every model handled here sends its value in the same coding, so the model is not needed. */
    public void setReading(int reading, int modelID) {
        setReading(reading);
    }

    public int getReading() { return mReading; }
    public void setReadingOL() { mOL = true; }
    public boolean isReadingOL() { return mOL; }
    public void setScale(int scale) { mScale = scale; }
    public int getScale() { return mScale; }
    public void setUnitIndex(int index) { mUnitIndex = index; }
    public int getUnitIndex() { return mUnitIndex; }
    public void setFunctionIndex(int index) { mFunctionIndex = index; }
    public int getFunctionIndex() { return mFunctionIndex; }
    public void setReadingType(int type) { mReadingType = type; }
    public int getReadingType() { return mReadingType; }
    public void setReadingIsHold(boolean hold) { mHold = hold; }
    public void setReadingIsRelative(boolean relative) { mRelative = relative; }

    /** The value with its scale applied, e.g. 12345 with scale 3 gives 12.345. */
    public float getFloatReading() {
        return BigDecimal.valueOf(mReading, mScale).floatValue();
    }

    /** True when the reading is a number that can be drawn: not over range and not a word. */
    public boolean isReadingAvailable() {
        return !mOL && mReadingType != READING_TYPE_WORD;
    }

    /** True when the meter shows a message (over range or a reading word) instead of a number. */
    public boolean isReadingErrMsg() {
        return !isReadingAvailable();
    }

    /** "OL" over range, the reading word for a word, else the value with its decimal point. */
    public String getReadingString(Context context) {
        if (mOL) return "OL";
        if (mReadingType == READING_TYPE_WORD) {
            return getString(context, APPACMD_READING_WORD_RESOURCE, mReading);
        }
        return BigDecimal.valueOf(mReading, mScale).toPlainString();
    }

    public String getFunctionString(Context context) {
        return getString(context, APPACMD_FUNCTION_RESOURCE, mFunctionIndex);
    }

    public String getUnitString(Context context) {
        return getString(context, APPACMD_UNIT_RESOURCE, mUnitIndex);
    }

    /** Short name of the reading type, shown without a function and unit; "" for a value. */
    public String getTypeString() {
        switch (mReadingType) {
            case READING_TYPE_WORD:
                return "----";
            case 31:
                return "PI";
            case 32:
            case 33:
                return "DAR";
        }
        return "";
    }

    private static String getString(Context context, int[] table, int index) {
        if (table == null || index < 0 || index >= table.length || table[index] == 0) return "";
        return context.getString(table[index]);
    }
}
