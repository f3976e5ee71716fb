/*
 * Decodes a reading packet into a main and a sub ReadingInfo that are reused across packets, so
 * the getters return the same objects, updated by each analyzePacket. Both share the function
 * index from byte 4; the range index comes from byte 5.
 */
package com.sylavo.lib.protocol.packetanalyzer;

import com.sylavo.lib.protocol.ReadingInfo;

public class ReadingPacketAnalyzer extends PacketAnalyzer {
    private final ReadingInfo mMainReading = new ReadingInfo();
    private final ReadingInfo mSubReading = new ReadingInfo();
    private int mFunctionIndex;
    private int mRangeIndex;
    private final int mModelID;

    public ReadingPacketAnalyzer(int modelID) {
        mModelID = modelID;
    }

    @Override
    public void analyzePacket(byte[] data) {
        setFunctionIndex(data[4]);
        mRangeIndex = data[5];

        ReadingInfo reading = mMainReading;
        byte[] f = new byte[4];

        // Pass 0 decodes the main record at offset 6 and pass 1 the sub record at offset 11, each
        // 5 bytes: 24-bit signed value, unit and scale byte, then status byte.
        for(int q = 0; q < 2; q++) {
            int n = q == 0 ? 6 : 11;

            if((data[n + 4] & 0x1F) == 0x1E) { // invalid reading
                // A skipped record leaves its ReadingInfo holding the previous packet's values;
                // skipping the main record still moves on to the sub.
                reading = mSubReading;
                continue;
            }

            f[0] = data[n];
            f[1] = data[n + 1];
            f[2] = data[n + 2];
            f[3] = ((f[2] & 0x80) == 0) ? (byte)0 : (byte)0xFF;
            reading.setReading(byteArrayToInt(f), mModelID);
            if((data[n + 4] & 0x80) != 0) // OL
            {
                if(reading.getReading() < 7340032) {
                    reading.setReadingOL();
                }
            }
            reading.setUnitIndex((data[n + 3] >> 3) & 0x1F);
            reading.setScale(data[n + 3] & 0x7);
            reading.setReadingType(data[n + 4] & 0x1F);
            // hold and relative flags are always taken from the main reading's status byte
            reading.setReadingIsHold((data[10] & 0x40) == 0x40);
            reading.setReadingIsRelative((data[10] & 0x20) == 0x20);

            reading = mSubReading;
        }
    }

    private void setFunctionIndex(byte index) {
        index &= 0x7F;
        // Masks off bit 7 and maps indices past the resource table to 0; 0x85 gives 5 when the
        // table is longer than 5.
        if(index >= ReadingInfo.APPACMD_FUNCTION_RESOURCE.length) index = 0;
        mFunctionIndex = index;
        mMainReading.setFunctionIndex(mFunctionIndex);
        mSubReading.setFunctionIndex(mFunctionIndex);
    }

    public int getRange() { return mRangeIndex; }
    public ReadingInfo getMainReadingInfo() { return mMainReading; }
    public ReadingInfo getSubReadingInfo() { return mSubReading; }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0x01){
            return true;
        }
        return false;
    }

}
