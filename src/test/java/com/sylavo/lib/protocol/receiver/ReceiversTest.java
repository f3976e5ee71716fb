/*
 * Runs each EEPROM receiver type against memory images or scripted replies through ReplyKit.drive,
 * which sends each command, answers and frames it, feeds it and lets the receiver process it until
 * done. Tests place header fields and records at the addresses the receiver reads, then check
 * reading count, values, rate and completion. Some tests call prepareReceiveEEPROM twice on one
 * receiver to check that state from the first run does not carry into the second.
 */
package com.sylavo.lib.protocol.receiver;

import static com.sylavo.lib.protocol.receiver.EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_INFO;
import static com.sylavo.lib.protocol.receiver.EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG;
import static org.junit.Assert.*;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReplyKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own protocol.
     */
    private final APPAProtocol p = new APPAProtocol();

    /**
     * Builds n records with values 100, 101 and so on, unit 1, scale 2 and function 2, each
     * zero-padded to stride bytes; a stride below 5 throws NegativeArraySizeException.
     */
    private static byte[] records(int n, int stride) {
        byte[] out = new byte[0];
        for (int i = 0; i < n; i++) {
            out = ReplyKit.cat(out, ReplyKit.rec(100 + i, 1, 2, 2, false), new byte[stride - 5]);
        }
        return out;
    }

    private static void assertValues(List<ReadingInfo> readings, int n) {
        assertEquals(n, readings.size());
        // Matches the consecutive values made by records.
        for (int i = 0; i < n; i++) assertEquals(100 + i, readings.get(i).getReading());
    }

    @Test
    public void dataLog150B() {
        byte[] m = new byte[0x10000];
        // At 0x33: count 3, then rate 5, two little-endian bytes each.
        ReplyKit.put(m, 0x33, ReplyKit.cat(ReplyKit.le(3, 2), ReplyKit.le(5, 2)));
        // Records at 0x1400: -150 first, then 100 and 101, so the third reading is 101.
        ReplyKit.put(m, 0x1400, ReplyKit.cat(ReplyKit.rec(-150, 1, 2, 2, false), records(2, 5)));
        DataLogReceiver_150B r = new DataLogReceiver_150B(p);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        List<ReadingInfo> got = ReplyKit.drive(p, r, ReplyKit.eeprom(m));
        assertTrue(r.isTransmissionCompleted());
        assertEquals(3, r.getReadingCount());
        assertEquals(5, r.getDataLogRate());
        assertEquals(-150, got.get(0).getReading());
        assertEquals(2, got.get(0).getScale());
        assertEquals(101, got.get(2).getReading());
    }

    @Test
    public void autoSave506BAcrossBlocks() {
        byte[] m = new byte[0x10000];
        // The bytes 0, 14 give the receiver its count of 14.
        ReplyKit.put(m, 0x0e, new byte[]{0, 14});
        // 14 records of 5 bytes fill 70 bytes from 0x500.
        ReplyKit.put(m, 0x500, records(14, 5));
        AutoSaveReceiver_506B r = new AutoSaveReceiver_506B(p);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        assertValues(ReplyKit.drive(p, r, ReplyKit.eeprom(m)), 14);
        assertTrue(r.isTransmissionCompleted());
    }

    @Test
    public void dataLogAP001() {
        byte[] m0 = new byte[0x10000], m3 = new byte[0x10000];
        // Index 0 at 0x630: four 0xFF bytes, rate 3, count 9, then eight 0xFF bytes.
        ReplyKit.put(m0, 0x630, ReplyKit.cat(ReplyKit.le(-1, 4), ReplyKit.le(3, 2), ReplyKit.le(9, 2), ReplyKit.le(-1, 8)));
        ReplyKit.put(m3, 0x8000, records(9, 8));
        DataLogReceiver_AP001 r = new DataLogReceiver_AP001(p);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        // The images are picked by cmd[4]; the nulls at 1 and 2 would fail with
        // NullPointerException, so only indexes 0 and 3 may be requested.
        assertValues(ReplyKit.drive(p, r, ReplyKit.eeprom(m0, null, null, m3)), 9);
        assertEquals(3, r.getDataLogRate());
    }

    @Test
    public void autoSaveAP0112VoltageInfoThenLog() {
        byte[] m = new byte[0x10000];
        // 12 is placed at 0x102, two bytes past the 0x100 written at address 14.
        ReplyKit.put(m, 14, ReplyKit.le(0x100, 2));
        ReplyKit.put(m, 0x102, ReplyKit.le(12, 2));
        byte[] data = new byte[0];
        for (int i = 0; i < 12; i++) {
            // Six-byte records: a 3-byte value, then 0, 1, 1. After the tenth record four filler
            // bytes follow, so records 0 to 9 end at 0x3E3C and record 10 starts at 0x3E40.
            data = ReplyKit.cat(data, ReplyKit.le(100 + i, 3), new byte[]{0, 1, 1}, new byte[i == 9 ? 4 : 0]);
        }
        ReplyKit.put(m, 0x3E00, data);
        AutoSaveReceiver_AP0112_Voltage r = new AutoSaveReceiver_AP0112_Voltage(p);
        // Info mode reads only the amount; the same receiver is then prepared again for the log.
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_INFO);
        ReplyKit.drive(p, r, ReplyKit.eeprom(m));
        assertTrue(r.isTransmissionCompleted());
        assertEquals(12, r.getReadingAmount());

        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        List<ReadingInfo> got = ReplyKit.drive(p, r, ReplyKit.eeprom(m));
        assertValues(got, 12);
        // From the bytes 0, 1, 1 the receiver gives scale 1, function 1 and unit 33.
        assertEquals(1, got.get(11).getScale());
        assertEquals(1, got.get(11).getFunctionIndex()); // VAC record: ACV
        assertEquals(33, got.get(11).getUnitIndex());
    }

    private static ReplyKit.Meter dm7002(int amount, int wrongIndexFrom) {
        return cmd -> {
            // The 0x1C answer is byte 1, then the amount and rate 2 as 4-byte values.
            if (cmd[2] == 0x1C) return ReplyKit.cat(new byte[]{1}, ReplyKit.le(amount, 4), ReplyKit.le(2, 4));
            int index = (cmd[5] & 0xFF) | (cmd[6] & 0xFF) << 8, count = cmd[9];
            // Echoes the requested index, one higher from wrongIndexFrom on; every reply restarts
            // its values at 100, so only counts are checked.
            return ReplyKit.cat(new byte[]{cmd[4]}, ReplyKit.le(index >= wrongIndexFrom ? index + 1 : index, 4),
                    ReplyKit.le(count, 2), records(count, 5));
        };
    }

    @Test
    public void dataLogDM7002AndStopOnWrongIndex() {
        DataLogReceiver_DM7002 r = new DataLogReceiver_DM7002(p, 1);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        // Index 99 is never reached, so all 22 readings come back.
        assertEquals(22, ReplyKit.drive(p, r, dm7002(22, 99)).size());
        assertEquals(2, r.getDataLogRate());
        assertTrue(r.isTransmissionCompleted());

        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        // From index 10 on the echo is off by one; the receiver stops with the 10 readings before
        // it and still reports completion.
        assertEquals(10, ReplyKit.drive(p, r, dm7002(22, 10)).size());
        assertTrue(r.isTransmissionCompleted());
        assertEquals(10, r.getReadingCount());
    }

    private static final ReplyKit.Meter DI1002 = cmd -> {
        switch (cmd[2]) {
            // Log info: amount 6 for index 3, 7 for any other.
            case 0x1C: return ReplyKit.cat(new byte[]{cmd[4]}, ReplyKit.le(cmd[4] == 3 ? 6 : 7, 4));
            // Echoes the index (low byte cmd[5] only) and count cmd[9], with that many records.
            case 0x1D: return ReplyKit.cat(new byte[]{cmd[4]}, ReplyKit.le(cmd[5], 4), ReplyKit.le(cmd[9], 2), records(cmd[9], 5));
            default: return new byte[0];
        }
    };

    @Test
    public void di1002ListInfoThenDownload() {
        DataLogReceiver_DI1002 list = new DataLogReceiver_DI1002(p, 3);
        list.setModuleType(DataLogReceiver_DI1002.ModuleType.LIST_INFO);
        list.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        List<Integer> seen = new ArrayList<>();
        // This loop records the receiver's state after every reply, which drive does not expose.
        for (byte[] cmd = list.getProtocolCMD(); cmd != null; cmd = list.getProtocolCMD()) {
            p.setLastControlCode(cmd[2]);
            ReplyKit.feed(p, ReplyKit.frame(cmd[2], DI1002.answer(cmd)));
            list.processEEPROMBuffer();
            // Each entry packs type and amount as type × 100 + amount, e.g. 907 for type 9 with
            // amount 7.
            seen.add(list.getRecordingType() * 100 + list.getReadingAmount());
        }
        assertTrue(list.isGetListInfoFinish);
        assertEquals(List.of(803, 703, 603, 907, 407, 503, 1107, 1303, 1007, 1207, 303), seen);

        DataLogReceiver_DI1002 r = new DataLogReceiver_DI1002(p, 3);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        // -80 is 0xB0 as a signed byte.
        assertEquals(-80, r.getProtocolCMD()[2]);
        assertValues(ReplyKit.drive(p, r, DI1002), 6);
        assertEquals(3, r.getReadingAmount());
        assertEquals(3, r.getReadingCount());
        assertTrue(r.isTransmissionCompleted());
    }

    @Test
    public void di1002SecondDownloadOnTheSameReceiver() {
        DataLogReceiver_DI1002 r = new DataLogReceiver_DI1002(p, 3);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        ReplyKit.drive(p, r, DI1002);
        // Preparing again must clear the first download's progress so the second yields the same
        // six readings.
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        assertValues(ReplyKit.drive(p, r, DI1002), 6);
        assertTrue(r.isTransmissionCompleted());
    }

    @Test
    public void di1002ListInfoAfterSingleInfoOnTheSameReceiver() {
        DataLogReceiver_DI1002 r = new DataLogReceiver_DI1002(p, 5);
        r.setModuleType(DataLogReceiver_DI1002.ModuleType.SINGLE_INFO);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        p.setLastControlCode((byte)0x1C);
        // One log-info exchange in single-info mode leaves state the list walk must not inherit.
        ReplyKit.feed(p, ReplyKit.frame(0x1C, DI1002.answer(r.getProtocolCMD())));
        r.processEEPROMBuffer();
        r.setModuleType(DataLogReceiver_DI1002.ModuleType.LIST_INFO);
        r.prepareReceiveEEPROM(RECEIVING_MODE_DOWNLOAD_LOG);
        // After the switch to LIST_INFO the first command asks for type 8, where the list order
        // seen above begins.
        assertArrayEquals(APPAProtocol.createReadLogInfoCMD((byte)8), r.getProtocolCMD());
    }
}
