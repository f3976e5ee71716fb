/*
 * Parses a packet for command code 0x00 into model name, serial number, model ID and firmware
 * version, held in fields for the getters. Strings are decoded with the platform default charset
 * and trimmed.
 */
package com.sylavo.lib.protocol.packetanalyzer;

public class InfoPacketAnalyzer extends PacketAnalyzer {
    private String mStrModelName;
    private String mStrSerialNumber;
    private int mFirmwareVersion;
    private int mModelID;
    private int mWorkingMode = 0;
    private int mOEMcode = 0;

    public InfoPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {
        byte b[] = new byte[4];
        // A first payload byte of 0xF5 gives an empty model name and takes working mode and OEM
        // code from the next two bytes; otherwise those two keep their previous values.
        if(data[4] == (byte)0xF5) {
            mWorkingMode = data[5];
            mOEMcode = data[6];
            mStrModelName = "";
        }
        else
            mStrModelName =  new String(data, 4, 32).trim();
        mStrSerialNumber =  new String(data, 36, 16).trim();
        // Model ID and firmware version are each two little-endian bytes, at offsets 52 to 53 and
        // 54 to 55, widened with zero high bytes.
        b[0] = data[36 + 16];
        b[1] = data[36 + 16 + 1];
        b[2] = 0;
        b[3] = 0;
        mModelID = byteArrayToInt(b);
        b[0] = data[36 + 16 + 1 + 1];
        b[1] = data[36 + 16 + 1 + 1 + 1];
        b[2] = 0;
        b[3] = 0;
        mFirmwareVersion = byteArrayToInt(b);
    }

    public final String getModelName() {
        return mStrModelName;
    }
    public final String getSerialNumber() {
        return mStrSerialNumber;
    }
    public final int getFirmwareVersion() {
        return mFirmwareVersion;
    }
    public final int getModelID() { return mModelID; }
    public int getWorkingMode() { return mWorkingMode; }
    public int getOEMCode() { return mOEMcode; }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0x00){
            return true;
        }
        return false;
    }
}
