/*
 * Takes the supported protocol major and minor versions from the unsigned bytes at offsets 6 and 7
 * and formats them as major.minor, so 2 and 10 give 2.10.
 */
package com.sylavo.lib.protocol.packetanalyzer;

import java.util.Locale;

public class ProtocolVersionPacketAnalyzer extends PacketAnalyzer {
    private int mSupportedProtocolMajorVersion = 0;
    private int mSupportedProtocolMinorVersion = 0;

    public ProtocolVersionPacketAnalyzer() {

    }

    @Override
    public void analyzePacket(byte[] data) {
        mSupportedProtocolMajorVersion = data[6] & 0xFF;
        mSupportedProtocolMinorVersion = data[7] & 0xFF;
    }

    public int getSupportedProtocolMajorVersion() { return mSupportedProtocolMajorVersion; }
    public int getSupportedProtocolMinorVersion() { return mSupportedProtocolMinorVersion; }

    public String getSupportedProtocolVersion() {
        // The default locale decides which digits %d prints.
        return String.format(Locale.getDefault(), "%d.%d", mSupportedProtocolMajorVersion, mSupportedProtocolMinorVersion);
    }

    @Override
    public boolean isCommandCodeSupported(byte commandCode) {
        return false;
    }
}
