// Stand-in for a Bluetooth LE meter (a device): one reading as the meter holds it, and the bytes
// it sends for it (the live reading of a reading reply, and the records of its memory).
package com.sylavo.stub.meter;

public class MeterReading {

    /** Reading type the meter sends for a sub reading it does not have. */
    static final int TYPE_NO_READING = 0x1E;

    final int mValue;
    final int mScale;
    final int mUnit;
    final int mFunction;
    final int mType;
    final boolean mOverload;
    final boolean mHold;
    final boolean mRelative;

    /**
     * @param value    raw value, sent as 24-bit two's complement
     * @param scale    digits after the point (0-7)
     * @param unit     unit code (0-31)
     * @param function function code (0-127); in an AP0112 record, the meter's own unit code
     */
    public MeterReading(int value, int scale, int unit, int function) {
        this(value, scale, unit, function, 0, false, false, false);
    }

    /**
     * @param type reading type (0-31); in an AP0112 record, type 32 sets the record's DAR flag
     */
    public MeterReading(int value, int scale, int unit, int function, int type, boolean overload,
                        boolean hold, boolean relative) {
        mValue = value;
        mScale = scale;
        mUnit = unit;
        mFunction = function;
        mType = type;
        mOverload = overload;
        mHold = hold;
        mRelative = relative;
    }

    /** Live reading: value, unit and scale, then OL, hold, relative and the reading type. */
    byte[] live() {
        int status = (mOverload ? 0x80 : 0) | (mHold ? 0x40 : 0) | (mRelative ? 0x20 : 0) | (mType & 0x1F);
        return new byte[] {(byte) mValue, (byte) (mValue >> 8), (byte) (mValue >> 16),
                (byte) (((mUnit & 0x1F) << 3) | (mScale & 0x7)), (byte) status};
    }

    /** Live reading slot of a reading the meter does not have. */
    static byte[] none() {
        return new byte[] {0, 0, 0, 0, TYPE_NO_READING};
    }

    /** Memory record of 5 bytes: value, unit and scale, then OL and function. */
    byte[] record() {
        return new byte[] {(byte) mValue, (byte) (mValue >> 8), (byte) (mValue >> 16),
                (byte) (((mUnit & 0x1F) << 3) | (mScale & 0x7)),
                (byte) ((mOverload ? 0x80 : 0) | (mFunction & 0x7F))};
    }

    /** AP0112 memory record of 6 bytes: value, a spare byte, DAR flag and scale, then OL and unit code. */
    byte[] record6() {
        return new byte[] {(byte) mValue, (byte) (mValue >> 8), (byte) (mValue >> 16), 0,
                (byte) ((mType == 32 ? 0x40 : 0) | (mScale & 0x3)),
                (byte) ((mOverload ? 0x80 : 0) | (mFunction & 0x7F))};
    }
}
