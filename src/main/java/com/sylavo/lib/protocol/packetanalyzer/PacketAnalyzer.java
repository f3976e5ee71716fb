/*
 * Base type for packet decoders: each subclass reads fields from a packet in analyzePacket and
 * reports through isCommandCodeSupported which command codes it handles. newInstance picks a fresh
 * analyzer by command code, and byteArrayToInt is the shared little-endian integer helper.
 */
package com.sylavo.lib.protocol.packetanalyzer;

import com.sylavo.lib.protocol.APPAProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class PacketAnalyzer {
    /**
     * Reads the first four bytes little-endian, so {0x01, 0x02, 0, 0} gives 513; arrays shorter
     * than four bytes make getInt throw BufferUnderflowException.
     */
    static int byteArrayToInt(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static PacketAnalyzer newInstance(int commandCode, APPAProtocol p, int modelID) {
        PacketAnalyzer analyzer;
        switch(commandCode) {
            case 0x00 :
                analyzer = new InfoPacketAnalyzer();
                break;
            case 0x03 :
                analyzer = new ProtocolVersionPacketAnalyzer();
                break;
            case 0x01 :
                analyzer = new ReadingPacketAnalyzer(modelID);
                break;
            case (byte)0xB6 :
                analyzer = new AP6001PacketAnalyzer();
                break;
            case 0x06 :
                analyzer = new VersionPacketAnalyzer();
                break;
            case 0x04 :
                analyzer = new BatteryLifePacketAnalyzer();
                break;
            case 0x1A :
                analyzer = new EEPROMPacketAnalyzer();
                break;
            case (byte)0xA0 :
                analyzer = new OTAModePacketAnalyzer();
                break;
            case (byte)0xA1 :
                analyzer = new FirmwareInfoPacketAnalyzer();
                break;
            case (byte)0xA2 :
                analyzer = new FirmwareSegmentPacketAnalyzer();
                break;
            case (byte)0xA3 :
                analyzer = new FirmwareChecksumPacketAnalyzer();
                break;
            case (byte)0xA4 :
                analyzer = new StartUpgradePacketAnalyzer();
                break;
            // Codes without a case yield null, so callers must check the result; modelID is passed
            // only to the reading analyzer.
            default :
                analyzer = null;
        }

        return analyzer;
    }

    abstract public void analyzePacket(byte[] data);
    abstract public boolean isCommandCodeSupported(byte commandCode);
}
