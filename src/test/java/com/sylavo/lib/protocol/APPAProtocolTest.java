/*
 * Checks APPAProtocol command framing and reply analysis, with frames built by ReplyKit and fed in
 * 20-byte pieces as they would arrive over BLE. The expected control code is set before each
 * reply, results are read per piece, and the resulting packet analyzer is cast to the type for
 * that reply. The reading checks swap the static resource tables for framework strings so the
 * expected texts can be fetched from the context.
 */
package com.sylavo.lib.protocol;

import static com.sylavo.lib.protocol.ReplyKit.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.ReadingPacketAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class APPAProtocolTest {

    @Test
    public void commandsAreFramedWithCheckByte() {
        // The check byte is the low byte of the sum of all earlier bytes: 0x55 + 0x55 = 0xAA.
        assertArrayEquals(new byte[]{0x55, 0x55, 0x00, 0x00, (byte)0xAA}, APPAProtocol.getReadInformationCMD());
        // Here 0x55 + 0x55 + 0x1A + 4 + 1 + 0x34 + 0x12 + 64 = 0x14F, whose low byte is 0x4F; the
        // address 0x1234 goes low byte first.
        assertArrayEquals(new byte[]{0x55, 0x55, 0x1A, 4, 1, 0x34, 0x12, 64, 0x4F},
                APPAProtocol.createEEPROMCMD((byte)1, 0x1234, (byte)64));
        for (byte[] cmd : new byte[][]{APPAProtocol.getReadReadingCMD(), APPAProtocol.getReadVersionsCMD((byte)3),
                APPAProtocol.createReadLogDataCMD((byte)3, 20, 10), APPAProtocol.createSendFirmwareSegmentCMD((byte)2, 1, new byte[64]),
                APPAProtocol.getReadAP6001DataCMD()}) {
            // Rebuilding each command from its code and payload checks its header, length byte and
            // check byte at once.
            assertArrayEquals(frame(cmd[2], Arrays.copyOfRange(cmd, 4, cmd.length - 1)), cmd);
        }
    }

    @Test
    public void informationReplyInPiecesIsTakenOnceAndBadCheckByteIsDropped() {
        APPAProtocol p = new APPAProtocol();
        p.setLastControlCode((byte)0);
        // 52 payload bytes make a 57-byte frame and three pieces of 20, 20 and 17; the first two
        // leave it incomplete (1) and the last completes it (0).
        assertArrayEquals(new int[]{1, 1, 0}, feed(p, info("DMM-1", "SN42", 29, 123)));
        InfoPacketAnalyzer a = (InfoPacketAnalyzer)p.getPacketAnalyzer();
        assertEquals("DMM-1", a.getModelName());
        assertEquals("SN42", a.getSerialNumber());
        assertEquals(29, a.getModelID());
        assertEquals(123, a.getFirmwareVersion());
        assertEquals(57, p.getReceivedPacket().length);

        byte[] bad = info("X", "Y", 1, 1);
        // Only the check byte changes, so the frame stays complete in length but fails the sum.
        bad[bad.length - 1]++;
        int[] res = feed(p, bad);
        assertNotEquals(0, res[2]);
        assertNotEquals(6, res[2]);
        // A dropped frame leaves the previous analyzer in place.
        assertSame(a, p.getPacketAnalyzer());
        p.setLastControlCode((byte)4);
        // A short frame right after must analyze to 0 in its single piece, so the bad bytes do not
        // hold up the next reply.
        assertEquals(0, feed(p, frame(0x04, (byte)1, (byte)80))[0]);
    }

    @Test
    public void readingReplyGivesTextsOfTheTables() {
        Context c = RuntimeEnvironment.getApplication();
        // These tables are static, so the values set here stay for the rest of the process;
        // function entry 2, unit entry 1 and word entry 2 map to framework strings.
        ReadingInfo.APPACMD_FUNCTION_RESOURCE = new int[]{0, 0, android.R.string.copy};
        ReadingInfo.APPACMD_UNIT_RESOURCE = new int[]{0, android.R.string.ok};
        ReadingInfo.APPACMD_READING_WORD_RESOURCE = new int[]{android.R.string.yes, 0, android.R.string.no};
        APPAProtocol p = new APPAProtocol();
        feed(p, info("M", "S", 29, 1));
        p.setLastControlCode((byte)1);
        // Two header bytes, then a main record -12345 with unit 1 and scale 3, and a sub record 1
        // with the OL bit. Scale 3 gives -12.345, and the function text matches table entry 2
        // while both records carry function 0.
        byte[] reading = frame(0x01, cat(new byte[]{2, 0}, rec(-12345, 1, 3, 0, false), rec(1, 1, 0, 0, true)));
        assertEquals(0, feed(p, reading)[0]);
        ReadingPacketAnalyzer a = (ReadingPacketAnalyzer)p.getPacketAnalyzer();
        ReadingInfo main = a.getMainReadingInfo();
        assertEquals("-12.345", main.getReadingString(c));
        assertEquals(-12.345f, main.getFloatReading(), 1e-6);
        assertEquals(c.getString(android.R.string.copy), main.getFunctionString(c));
        assertEquals(c.getString(android.R.string.ok), main.getUnitString(c));
        assertTrue(main.isReadingAvailable());
        ReadingInfo sub = a.getSubReadingInfo();
        assertEquals("OL", sub.getReadingString(c));
        assertTrue(sub.isReadingErrMsg() && !sub.isReadingAvailable());

        // a reading word (type 21) shows its word; a reply of another code answers 6
        byte[] word = rec(2, 0, 0, 21, false);
        p.setLastControlCode((byte)0);
        assertEquals(6, feed(p, frame(0x01, cat(new byte[]{1, 0}, word, word)))[0]);
        // After the mismatch the stored code is 1, the frame's own code, and the frame is still
        // analyzed as a reading.
        assertEquals(1, p.getLastControlCode());
        main = ((ReadingPacketAnalyzer)p.getPacketAnalyzer()).getMainReadingInfo();
        assertEquals(c.getString(android.R.string.no), main.getReadingString(c));
        // A word reading has no unit text.
        assertEquals("", main.getUnitString(c));
        assertTrue(main.isReadingErrMsg());

        Parcel parcel = Parcel.obtain();
        // A parcel round trip must keep the OL state and the function text.
        sub.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ReadingInfo back = ReadingInfo.CREATOR.createFromParcel(parcel);
        assertEquals("OL", back.getReadingString(c));
        assertEquals(c.getString(android.R.string.copy), back.getFunctionString(c));
    }

    @Test
    public void memoryChunkThatWouldFillTheBufferLeavesTheQueuedBytes() {
        APPAProtocol p = new APPAProtocol();
        // The 10-byte buffer takes the first 6-byte chunk; the 5-byte chunk after it would make
        // 11, so it is not added and the six queued bytes stay as they were.
        p.createEEPROMBuffer(10);
        p.setLastControlCode((byte)0x1A);
        feed(p, frame(0x1A, new byte[]{1, 2, 3, 4, 5, 6}));
        feed(p, frame(0x1A, new byte[]{7, 8, 9, 10, 11}));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, ((EEPROMPacketAnalyzer)p.getPacketAnalyzer()).popEEPROMBuffer(6));
    }

    /**
     * The payload is a 32-byte name and a 16-byte serial, both zero-padded, then model and
     * firmware as 2-byte little-endian values: 52 bytes in all.
     */
    static byte[] info(String name, String serial, int model, int firmware) {
        return frame(0x00, cat(Arrays.copyOf(name.getBytes(), 32), Arrays.copyOf(serial.getBytes(), 16),
                le(model, 2), le(firmware, 2)));
    }
}
