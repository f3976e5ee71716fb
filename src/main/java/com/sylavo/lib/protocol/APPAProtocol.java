package com.sylavo.lib.protocol;

import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.PacketAnalyzer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Builds the meter's commands and takes its replies apart.
 * A frame is 0x55 0x55, the control code, the payload length N, N payload bytes, and one check
 * byte, the low byte of the sum of every byte before it. Multi-byte fields are little-endian.
 */
public class APPAProtocol {
    /** analyzeReceivingBuffer: a whole reply to the last command sent. */
    private static final int RESULT_PACKET = 0;
    /** analyzeReceivingBuffer: no whole frame in the buffer yet. */
    private static final int RESULT_INCOMPLETE = 1;
    /** analyzeReceivingBuffer: a frame with a wrong check byte, dropped. */
    private static final int RESULT_CHECK_ERROR = 2;
    /** analyzeReceivingBuffer: a whole reply with another code than the last command sent. */
    private static final int RESULT_OTHER_PACKET = 6;
    private static final int RESULT_ACCEPTED = 7;
    private static final int RESULT_REJECTED = 8;

    /** Acknowledge reply: one payload byte, 0 when the command was accepted. */
    private static final byte CODE_ACKNOWLEDGE = 0x7F;
    private static final byte CODE_INFORMATION = 0x00;
    private static final byte CODE_HARMONICS = 0x1B;
    private static final byte CODE_SEND = (byte)0xB0;
    private static final int HEADER_LENGTH = 4;
    /** Tells which reply codes belong to the memory analyzer. */
    private static final EEPROMPacketAnalyzer EEPROM_CODES = new EEPROMPacketAnalyzer();

    private final ByteArrayOutputStream mReceivingBuffer = new ByteArrayOutputStream();
    private byte[] mReceivedPacket = null;
    private PacketAnalyzer mPacketAnalyzer = null;
    private EEPROMPacketAnalyzer mEEPROMPacketAnalyzer = null;
    private byte mLastControlCode = 0;
    private boolean mWaitingForResponse = false;
    private int mModelID = 0;
    private float mTHD = -1f;
    private float[] mHarmonics = null;

    /* Commands ------------------------------------------------------------------------------*/

    public static byte[] getReadInformationCMD() { return createCMD(CODE_INFORMATION); }
    public static byte[] getReadReadingCMD() { return createCMD((byte)0x01); }
    public static byte[] getReadProtocolVersionCMD() { return createCMD((byte)0x03); }
    public static byte[] getReadBatteryLifeCMD() { return createCMD((byte)0x04); }
    public static byte[] getReadVersionsCMD(byte type) { return createCMD((byte)0x06, type); }
    public static byte[] getReadHarmonicsCMD() { return createCMD(CODE_HARMONICS); }
    public static byte[] getEnterOTAModeCMD() { return createCMD((byte)0xA0); }
    public static byte[] getStartUpgradeCMD() { return createCMD((byte)0xA4); }
    public static byte[] createSendCMD() { return createCMD(CODE_SEND); }
    public static byte[] getReadAP6001DataCMD() { return createCMD((byte)0xB6); }

    /** Reads length bytes of EEPROM index from a 16-bit address. */
    public static byte[] createEEPROMCMD(byte index, int address, byte length) {
        return createCMD((byte)0x1A, index, (byte)address, (byte)(address >> 8), length);
    }

    /** Reads the amount (and log rate) of one recording type. */
    public static byte[] createReadLogInfoCMD(byte type) {
        return createCMD((byte)0x1C, type);
    }

    /** Reads count items of a recording type from item index on; the reply repeats the three fields. */
    public static byte[] createReadLogDataCMD(byte type, int index, int count) {
        byte[] payload = new byte[7];
        payload[0] = type;
        putInt(payload, 1, index, 4);
        putInt(payload, 5, count, 2);
        return createCMD((byte)0x1D, payload);
    }

    public static byte[] createFirmwareInfoCMD(byte targetCode, int length, int version, int segmentSize) {
        byte[] payload = new byte[11];
        payload[0] = targetCode;
        putInt(payload, 1, length, 4);
        putInt(payload, 5, version, 4);
        putInt(payload, 9, segmentSize, 2);
        return createCMD((byte)0xA1, payload);
    }

    public static byte[] createSendFirmwareSegmentCMD(byte targetCode, int index, byte[] data) {
        byte[] payload = new byte[5 + data.length];
        payload[0] = targetCode;
        putInt(payload, 1, index, 4);
        System.arraycopy(data, 0, payload, 5, data.length);
        return createCMD((byte)0xA2, payload);
    }

    public static byte[] createSendFirmwareChecksumCMD(byte targetCode, int checksum) {
        byte[] payload = new byte[5];
        payload[0] = targetCode;
        putInt(payload, 1, checksum, 4);
        return createCMD((byte)0xA3, payload);
    }

    private static byte[] createCMD(byte code, byte... payload) {
        byte[] cmd = new byte[HEADER_LENGTH + payload.length + 1];
        cmd[0] = 0x55;
        cmd[1] = 0x55;
        cmd[2] = code;
        cmd[3] = (byte)payload.length;
        System.arraycopy(payload, 0, cmd, HEADER_LENGTH, payload.length);
        cmd[cmd.length - 1] = checkByte(cmd, cmd.length - 1);
        return cmd;
    }

    private static byte checkByte(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += data[i];
        return (byte)sum;
    }

    private static void putInt(byte[] buf, int offset, int value, int length) {
        for (int i = 0; i < length; i++) buf[offset + i] = (byte)(value >> (8 * i));
    }

    /* Helpers -------------------------------------------------------------------------------*/

    /** CRC-32 of data, polynomial 0x04C11DB7, most significant bit first, no final xor. */
    public static int crc32_forward(int seed, byte[] data) {
        int crc = seed;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /**
     * AP0112 record unit codes: 1 VAC, 2 VDC, 3 V, 4 mOhm, 5 Ohm, 6 kOhm, 7 MOhm, 8 GOhm, 9 nF,
     * 10 uF, 11 mF, 12 s, 13 min, given here as APPA_UNIT_ indices.
     */
    private static final int[] AP0112_UNIT_INDEX = {0, 33, 34, 1, 29, 13, 12, 11, 10, 9, 8, 7, 20, 25};

    public static int getUnitIndex_AP0112(int code) {
        return (code >= 0 && code < AP0112_UNIT_INDEX.length) ? AP0112_UNIT_INDEX[code] : 0;
    }

    /**
     * Function of an AP0112 record by its recording type:
     * 14 voltage (ACV or DCV by the unit code), 15 earth bond resistance, 4 capacitance, and 5, 6,
     * 7 insulation resistance, PI and DAR, all of them the insulation test.
     */
    public static int getFunctionIndex_AP0112(int recordingType, int code) {
        switch (recordingType) {
            case 14:
                return code == 1 ? 1 : 2;
            case 15:
                return 74;
            case 4:
                return 8;
            case 5:
            case 6:
            case 7:
                return 73;
        }
        return 0;
    }

    /* Receiving -----------------------------------------------------------------------------*/

    public void pushDataToReceivingBuffer(byte[] data) {
        mReceivingBuffer.write(data, 0, data.length);
    }

    /**
     * Takes the first whole frame out of the receiving buffer. Bytes before a header are
     * skipped. Returns 0 for a reply to the last command, 6 for a reply with another code (the
     * last control code then takes that code), 7 or 8 for an acknowledge, 1 while no whole frame
     * is there and 2 when a frame's check byte is wrong (the buffer is then cleared).
     */
    public int analyzeReceivingBuffer() {
        byte[] buf = mReceivingBuffer.toByteArray();
        int start = 0;
        while (start + 1 < buf.length && !(buf[start] == 0x55 && buf[start + 1] == 0x55)) start++;
        if (start + HEADER_LENGTH > buf.length) {
            keepFrom(buf, start);
            return RESULT_INCOMPLETE;
        }
        int end = start + HEADER_LENGTH + (buf[start + 3] & 0xFF) + 1;
        if (end > buf.length) {
            keepFrom(buf, start);
            return RESULT_INCOMPLETE;
        }
        byte[] packet = Arrays.copyOfRange(buf, start, end);
        keepFrom(buf, end);
        if (checkByte(packet, packet.length - 1) != packet[packet.length - 1]) {
            mReceivingBuffer.reset();
            return RESULT_CHECK_ERROR;
        }

        mReceivedPacket = packet;
        byte code = packet[2];
        if (code == CODE_ACKNOWLEDGE) {
            return packet[3] > 0 && packet[4] == 0 ? RESULT_ACCEPTED : RESULT_REJECTED;
        }
        int result = code == mLastControlCode ? RESULT_PACKET : RESULT_OTHER_PACKET;
        mLastControlCode = code;
        analyzePacket(packet);
        return result;
    }

    private void keepFrom(byte[] buf, int offset) {
        mReceivingBuffer.reset();
        mReceivingBuffer.write(buf, offset, buf.length - offset);
    }

    private void analyzePacket(byte[] packet) {
        byte code = packet[2];
        if (code == CODE_SEND) {
            // The reply only confirms the command; it carries no memory data.
            mPacketAnalyzer = mEEPROMPacketAnalyzer;
            return;
        }
        if (EEPROM_CODES.isCommandCodeSupported(code)) {
            mPacketAnalyzer = mEEPROMPacketAnalyzer;
        } else {
            mPacketAnalyzer = PacketAnalyzer.newInstance(code, this, mModelID);
        }
        if (code == CODE_HARMONICS) {
            analyzeHarmonics(packet);
        }
        if (mPacketAnalyzer != null) {
            mPacketAnalyzer.analyzePacket(packet);
            if (code == CODE_INFORMATION) {
                mModelID = ((InfoPacketAnalyzer)mPacketAnalyzer).getModelID();
            }
        }
    }

    /**
     * Harmonics reply: THD and then each harmonic as unsigned 16-bit values in 0.1 %, given as
     * fractions (32 becomes 0.032). A reply without them (not a harmonics function) gives a THD of
     * -1 and no harmonics.
     */
    private void analyzeHarmonics(byte[] packet) {
        int count = (packet[3] & 0xFF) / 2 - 1;
        if (count < 1) {
            mTHD = -1f;
            mHarmonics = null;
            return;
        }
        mTHD = readUInt16(packet, HEADER_LENGTH) / 1000f;
        mHarmonics = new float[count];
        for (int i = 0; i < count; i++) {
            mHarmonics[i] = readUInt16(packet, HEADER_LENGTH + 2 + 2 * i) / 1000f;
        }
    }

    private static int readUInt16(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    public byte[] getReceivedPacket() {
        return mReceivedPacket;
    }

    /** The analyzer of the last reply, or null when its code has none. */
    public PacketAnalyzer getPacketAnalyzer() {
        return mPacketAnalyzer;
    }

    /** Makes the one analyzer that gathers memory replies, with a ring buffer of size bytes. */
    public void createEEPROMBuffer(int size) {
        if (mEEPROMPacketAnalyzer == null) mEEPROMPacketAnalyzer = new EEPROMPacketAnalyzer();
        mEEPROMPacketAnalyzer.createEEPROMBuffer(size);
    }

    public byte getLastControlCode() {
        return mLastControlCode;
    }

    public void setLastControlCode(byte code) {
        mLastControlCode = code;
    }

    public boolean isWaitingForResponse() {
        return mWaitingForResponse;
    }

    public void setWaitingForResponse(boolean waiting) {
        mWaitingForResponse = waiting;
    }

    public void clearReceivingBuffer() {
        mReceivingBuffer.reset();
    }

    public float getTHD() {
        return mTHD;
    }

    public float[] getHarmonics() {
        return mHarmonics;
    }

    /** Back to the state of a new connection. */
    public void reset() {
        mReceivingBuffer.reset();
        mReceivedPacket = null;
        mPacketAnalyzer = null;
        mEEPROMPacketAnalyzer = null;
        mLastControlCode = 0;
        mWaitingForResponse = false;
        mModelID = 0;
        mTHD = -1f;
        mHarmonics = null;
    }
}
