/*
 * Reads a packet for command code 0xA2: a 4-byte little-endian packet index at offsets 4 to 7 and
 * an unsigned status byte at offset 8. The index reads -1 until the first packet is analyzed.
 */
package com.sylavo.lib.protocol.packetanalyzer;

public class FirmwareSegmentPacketAnalyzer extends PacketAnalyzer {
    private int mStatus = 0;
    private int mPacketIndex = -1;

    public FirmwareSegmentPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {
        byte b[] = {data[4], data[5], data[6], data[7]};
        mPacketIndex = byteArrayToInt(b);
        mStatus = data[8] & 0xFF;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getPacketIndex() { return mPacketIndex; }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0xA2){
            return true;
        }
        return false;
    }
}
