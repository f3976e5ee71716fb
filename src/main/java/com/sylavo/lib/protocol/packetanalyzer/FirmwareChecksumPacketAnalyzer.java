/*
 * Keeps the status byte of a packet for command code 0xA3, read unsigned from offset 4 as 0 to
 * 255, for getStatus; it stays 0 until a packet is analyzed.
 */
package com.sylavo.lib.protocol.packetanalyzer;

public class FirmwareChecksumPacketAnalyzer extends PacketAnalyzer {
    private int mStatus = 0;

    public FirmwareChecksumPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {
        mStatus = data[4] & 0xFF;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0xA3){
            return true;
        }
        return false;
    }
}
