/*
 * Answers true for command code 0x20 only; analyzePacket reads nothing from the packet and the
 * class holds no state.
 */
package com.sylavo.lib.protocol.packetanalyzer;

public class ReadSpecifiedDataPacketAnalyzer extends PacketAnalyzer {
    public ReadSpecifiedDataPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {

    }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        if(commandCode == (byte)0x20){
            return true;
        }
        return false;
    }
}
