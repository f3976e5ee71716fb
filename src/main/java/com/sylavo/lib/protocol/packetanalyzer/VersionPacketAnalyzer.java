/*
 * Reads a packet for command code 0x06: the version type as an unsigned byte at offset 4 and the
 * version as a 4-byte little-endian integer at offsets 5 to 8, both 0 before any packet.
 */
package com.sylavo.lib.protocol.packetanalyzer;

public class VersionPacketAnalyzer extends PacketAnalyzer {
    private int mVersion = 0;
    private int mVersionType = 0;

    public VersionPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {
        byte b[] = {data[5], data[6], data[7], data[8]};
        mVersion = byteArrayToInt(b);
        mVersionType = data[4] & 0xFF;
    }

    public int getVersionType() { return mVersionType; }
    public int getVersions() { return mVersion; }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0x06){
            return true;
        }
        return false;
    }
}
