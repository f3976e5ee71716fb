/*
 * Queues payload bytes from EEPROM packets in a circular byte buffer and decodes them on demand
 * into integers and ReadingInfo records. createEEPROMBuffer must run before any packet or pop,
 * since the array starts null. Pops consume bytes in arrival order; one that asks for more bytes
 * than are queued returns null and consumes nothing.
 */
package com.sylavo.lib.protocol.packetanalyzer;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;

public class EEPROMPacketAnalyzer extends PacketAnalyzer {
    /**
     * The array is one slot longer than the requested capacity, so equal read and write indices
     * always mean empty and never full.
     */
    private byte[] mEEPROMBuffer = null;
    private int mEEPROMPtr = 0;
    private int mEEPROMEnd = 0;

    public EEPROMPacketAnalyzer(){

    }

    @Override
    public void analyzePacket(byte[] data) {
        // The payload starts at offset 4 with its length in byte 3; a payload that does not fit is
        // dropped whole.
        pushEEPROMBuffer(data, 4, data[3]);
    }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0x1A || commandCode == (byte)0x1C
                || commandCode == (byte)0x1D){
            return true;
        }
        return false;
    }

    /**
     * Reuses the array when its length already matches but always resets both indices, discarding
     * unread bytes; size 5 gives a 6-byte array.
     */
    public void createEEPROMBuffer(int size) {
        size += 1; // (circular buffer queue) make not empty not full
        if(mEEPROMBuffer == null ||
                (mEEPROMBuffer != null && mEEPROMBuffer.length != size))
        {
            mEEPROMBuffer = new byte[size];
        }
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
    }

    private int getEEPROMBufferLength() {
        // With array length 6, read index 4 and write index 1, the queued bytes sit at 4, 5 and 0:
        // 6 - 4 + 1 = 3.
        if(mEEPROMEnd < mEEPROMPtr) {
            return mEEPROMBuffer.length - mEEPROMPtr + mEEPROMEnd;
        }

        // mEEPROMEnd > mEEPROMPtr || mEEPROMEnd == mEEPROMPtr
        return mEEPROMEnd - mEEPROMPtr;
    }

    private boolean pushEEPROMBuffer(byte[] buf, int offset, int length) {
        if(offset + length > buf.length) return false;
        // Rejects the whole chunk up front rather than storing part of it; the spare slot is not
        // free space.
        if((mEEPROMBuffer.length - 1 - getEEPROMBufferLength()) < length) return false;

        for(int i = offset; i < offset + length; i++) {
            if(mEEPROMPtr == (mEEPROMEnd + 1) % mEEPROMBuffer.length) return false;  // make not empty not full
            mEEPROMBuffer[mEEPROMEnd++] = buf[i];
            if(mEEPROMEnd == mEEPROMBuffer.length) {
                mEEPROMEnd = 0;
            }
        }

        return true;
    }

    public byte[] popEEPROMBuffer(int length) {
        if(getEEPROMBufferLength() < length) return null;

        byte[] buf = new byte[length];
        for(int i = 0; i < length; i++) {
            buf[i] = mEEPROMBuffer[mEEPROMPtr++];
            if(mEEPROMPtr == mEEPROMBuffer.length) {
                mEEPROMPtr = 0;
            }
        }

        return buf;
    }
    public Integer popEEPROMBuffer_Integer(int length) {
        // Lengths outside 1 to 4 return null before any byte is consumed.
        if(length > 4 || length < 1) return null;

        byte[] buf = popEEPROMBuffer(length);
        if(buf == null) return null;

        byte[] f = {0, 0, 0, 0};

        // Bytes are little-endian, and each missing high byte copies the sign bit of the byte
        // below it: 0x34, 0x92 becomes 0x34, 0x92, 0xFF, 0xFF, which is -28108.
        f[0] = buf[0];
        if(length < 2) {
            f[1] = (f[0] & 0x80) == 0 ? (byte)0 : (byte)0xFF;
        }
        else {
            f[1] = buf[1];
        }
        if(length < 3) {
            f[2] = (f[1] & 0x80) == 0 ? (byte)0 : (byte)0xFF;
        }
        else {
            f[2] = buf[2];
        }
        if(length < 4) {
            f[3] = (f[2] & 0x80) == 0 ? (byte)0 : (byte)0xFF;
        }
        else {
            f[3] = buf[3];
        }

        return byteArrayToInt(f);
    }

    public Integer popEEPROMBuffer_uint16_Reverse() {
        byte[] buf = popEEPROMBuffer(2);
        if(buf == null) return null;

        byte[] f = {0, 0, 0, 0};
        // The first byte is the high one and the upper bytes stay zero, so the value is unsigned:
        // 0x12, 0x34 yields 0x1234, 4660.
        f[0] = buf[1];
        f[1] = buf[0];

        return byteArrayToInt(f);
    }

    /**
     * Reads a 5-byte record: a signed 24-bit little-endian value in bytes 0 to 2, unit in the top
     * five bits of byte 3 and scale in its low three (0x2A gives unit 5, scale 2), and an overload
     * flag in bit 7 of byte 4 with the function index below it.
     */
    public ReadingInfo popEEPROMBuffer() {
        byte[] buf = popEEPROMBuffer(5);
        if(buf == null) return null;

        ReadingInfo reading = new ReadingInfo();

        byte[] f = {0, 0, 0, 0};
        f[0] = buf[0];
        f[1] = buf[1];
        f[2] = buf[2];
        f[3] = ((f[2] & 0x80) != 0) ? (byte)0xFF : 0;

        reading.setReading(byteArrayToInt(f));
        if((buf[4] & 0x80) != 0) // OL
        {
            // Overload is applied only when the decoded value is below 7340032.
            if(reading.getReading() < 7340032) {
                reading.setReadingOL();
            }
        }
        reading.setUnitIndex((buf[3] >> 3) & 0x1F);
        reading.setScale(buf[3] & 0x7);
        reading.setFunctionIndex(buf[4]&0x7F);

        return reading;
    }

    public ReadingInfo popEEPROMBuffer_DI1002(int recordingType) {
        final int APPACMD_DI1002_RECORDING_TYPE_11 = 11;
        byte[] buf = popEEPROMBuffer(5);
        if(buf == null) return null;

        ReadingInfo reading = new ReadingInfo();

        byte[] f = {0, 0, 0, 0};
        f[0] = buf[0];
        f[1] = buf[1];
        f[2] = buf[2];
        f[3] = ((f[2] & 0x80) != 0) ? (byte)0xFF : 0;

        reading.setReading(byteArrayToInt(f));
        if(recordingType != APPACMD_DI1002_RECORDING_TYPE_11) {
            reading.setUnitIndex((buf[3] >> 3) & 0x1F);
        }
        else {
            // Recording type 11 maps a unit field of 0 to 32; other types keep 0.
            reading.setUnitIndex(((buf[3] >> 3) & 0x1F) == 0 ? 32 : ((buf[3] >> 3) & 0x1F));
        }
        if((buf[4] & 0x80) != 0) // OL
        {
            if(reading.getReading() < 7340032) {
                reading.setReadingOL();
            }
        }
        reading.setScale(buf[3] & 0x7);
        reading.setFunctionIndex(buf[4]&0x7F);

        return reading;
    }

    /**
     * Reads a 6-byte record: the same 24-bit value, scale in the low two bits of byte 4, and in
     * byte 5 an overload flag in bit 7 over a 7-bit code that APPAProtocol maps to unit and
     * function indices.
     */
    public ReadingInfo popEEPROMBuffer_AP0112(int recordingType) {
        byte[] buf = popEEPROMBuffer(6);
        if(buf == null) return null;

        ReadingInfo reading = new ReadingInfo();

        byte[] f = {0, 0, 0, 0};
        f[0] = buf[0];
        f[1] = buf[1];
        f[2] = buf[2];
        f[3] = ((f[2] & 0x80) != 0) ? (byte)0xFF : 0;
        reading.setReading(byteArrayToInt(f));
        reading.setScale(buf[4] & 0x3);
        if((buf[5] & 0x80) != 0) // OL 1xxx xxxx
        {
            if(reading.getReading() < 7340032) {
                reading.setReadingOL();
            }
        }
        reading.setUnitIndex(APPAProtocol.getUnitIndex_AP0112(buf[5] & 0x7F));
        // The else belongs to the bit 6 test. Recording types other than 6 and 7 leave the reading
        // type untouched.
        if(recordingType == 6)
            reading.setReadingType(31);
        else if(recordingType == 7)
            if((buf[4] & 0x40) != 0)
                reading.setReadingType(32);
            else
                reading.setReadingType(33);
        reading.setFunctionIndex(APPAProtocol.getFunctionIndex_AP0112(recordingType, buf[5] & 0x7F));

        return reading;
    }
}
