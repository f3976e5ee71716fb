/*
 * Runs CommonOTAExecutor against a scripted meter. Each pass takes the next command, builds a
 * reply for its code, frames it, feeds it through APPAProtocol and hands the packet analyzer back
 * to processOTAResponse, until the procedure reports completion. The callback serves the image in
 * order and keeps a running CRC, so the CRC sent with 0xA3 matches only when every byte went out
 * once and in order. The asserted code lists pin the order of steps, including the skips and
 * restarts chosen by the meter's replies.
 */
package com.sylavo.lib.protocol.ota;

import static org.junit.Assert.*;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReplyKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonOTAExecutorTest {

    @Test
    public void crc32ForwardIsMsbFirstWithoutFinalXor() {
        // The image CRC checks below compare against this function, so its result is pinned here
        // first.
        assertEquals(0x0376E6E7, APPAProtocol.crc32_forward(-1, "123456789".getBytes()));
    }

    @Test
    public void smallFirmwareGoesThroughEveryStep() {
        byte[] image = new byte[100];
        // A non-constant pattern, so a segment sent at the wrong offset shows up in the compare.
        for (int i = 0; i < image.length; i++) image[i] = (byte)(i * 7);
        ByteArrayOutputStream flashed = new ByteArrayOutputStream();
        APPAProtocol p = new APPAProtocol();
        ArrayList<FirmwareInfo> list = new ArrayList<>();
        list.add(new FirmwareInfo(30, (byte)2, 1, 0x02050000, image.length, 0x10000));
        CommonOTAExecutor ota = new CommonOTAExecutor(p, list, callback(image));
        // 100 bytes go out as two 0xA2 segments, of 64 and 36 bytes.
        assertEquals(3, ota.getTotalPackageAmount());

        List<Integer> codes = new ArrayList<>();
        // A null analyzer starts the procedure; here the first command is 0xA0, while
        // enterBootloaderOTAMode in the other tests starts at 0xA1.
        assertTrue(ota.processOTAResponse(null));
        while (!ota.isOTAProcedureCompleted()) {
            byte[] cmd = ota.getProtocolCMD();
            codes.add(cmd[2] & 0xFF);
            byte[] reply;
            switch (cmd[2]) {
                case 0x00: reply = ReplyKit.cat(new byte[]{(byte)0xF5, 2}, new byte[50]); break; // working mode 2
                // Reply 2 to 0xA0 makes the executor read information (0x00) next; the
                // refused-upgrade test replies 3 and goes straight to 0xA1.
                case (byte)0xA0: reply = new byte[]{2}; break;
                case (byte)0xA2:
                    // Segment data starts at byte 9, after the header and the segment fields, and
                    // ends before the check byte.
                    flashed.write(cmd, 9, cmd.length - 10);
                    // The reply echoes the 4-byte segment index from bytes 5 to 8 and adds status
                    // 1.
                    reply = ReplyKit.cat(Arrays.copyOfRange(cmd, 5, 9), new byte[]{1});
                    break;
                case (byte)0xA3:
                    assertArrayEquals(ReplyKit.le(APPAProtocol.crc32_forward(-1, image), 4), Arrays.copyOfRange(cmd, 5, 9));
                    reply = new byte[]{1};
                    break;
                // Reply 128 to 0xA4 ends the procedure.
                case (byte)0xA4: reply = new byte[]{(byte)128}; break;
                default: reply = new byte[]{1};
            }
            p.setLastControlCode(cmd[2]);
            // The expected code must be set before feeding, so the reply is analyzed for this
            // command.
            ReplyKit.feed(p, ReplyKit.frame(cmd[2], reply));
            assertTrue(ota.processOTAResponse(p.getPacketAnalyzer()));
        }
        assertEquals(List.of(0xA0, 0x00, 0xA1, 0xA2, 0xA2, 0xA3, 0xA4), codes);
        assertArrayEquals(image, flashed.toByteArray());
    }

    @Test
    public void resendFromAnEarlierSegmentSendsThatSegmentsData() {
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) image[i] = (byte)(i * 7);
        byte[] flashed = new byte[image.length];
        APPAProtocol p = new APPAProtocol();
        ArrayList<FirmwareInfo> list = new ArrayList<>();
        list.add(new FirmwareInfo(30, (byte)2, 1, 0x02050000, image.length, 0x10000));
        CommonOTAExecutor ota = new CommonOTAExecutor(p, list, callback(image));
        // Starts at 0xA1, skipping the 0xA0 and information steps.
        ota.enterBootloaderOTAMode();
        boolean asked = false;
        while (!ota.isOTAProcedureCompleted()) {
            byte[] cmd = ota.getProtocolCMD();
            byte[] reply = {1};
            // cmd[5] is the low byte of the segment index, enough for the four segments of 200
            // bytes (64, 64, 64, 8).
            if (cmd[2] == (byte)0xA2 && cmd[5] == 2 && !asked) {
                asked = true; // the meter asks for segment 1 and on once more
                // Index 1 with status 251 sends the executor back to resend from segment 1 before
                // it carries on.
                reply = ReplyKit.cat(ReplyKit.le(1, 4), new byte[]{(byte)251});
            } else if (cmd[2] == (byte)0xA2) {
                // Each segment is written at index × 64, so a resend overwrites in place; a full
                // match at the end shows segment 1 carried its own data again, not segment 2's.
                System.arraycopy(cmd, 9, flashed, cmd[5] * 64, cmd.length - 10);
                reply = ReplyKit.cat(Arrays.copyOfRange(cmd, 5, 9), new byte[]{1});
            } else if (cmd[2] == (byte)0xA3) {
                assertArrayEquals(ReplyKit.le(APPAProtocol.crc32_forward(-1, image), 4), Arrays.copyOfRange(cmd, 5, 9));
            } else if (cmd[2] == (byte)0xA4) {
                reply = new byte[]{(byte)128};
            }
            p.setLastControlCode(cmd[2]);
            ReplyKit.feed(p, ReplyKit.frame(cmd[2], reply));
            assertTrue(ota.processOTAResponse(p.getPacketAnalyzer()));
        }
        assertArrayEquals(image, flashed);
    }

    @Test
    public void otaModeRejectedByTheMeterEndsTheProcedure() {
        APPAProtocol p = new APPAProtocol();
        // No firmware is listed; the rejection must end things at the first reply.
        CommonOTAExecutor ota = new CommonOTAExecutor(p, new ArrayList<>(), callback(new byte[0]));
        assertTrue(ota.processOTAResponse(null));
        byte[] cmd = ota.getProtocolCMD();
        p.setLastControlCode(cmd[2]);
        // A reply of -2 to the first command makes processOTAResponse return false.
        ReplyKit.feed(p, ReplyKit.frame(cmd[2], (byte)-2));
        assertFalse(ota.processOTAResponse(p.getPacketAnalyzer()));
    }

    @Test
    public void refusedUpgradeSendsTheFirmwareAgain() {
        APPAProtocol p = new APPAProtocol();
        ArrayList<FirmwareInfo> list = new ArrayList<>();
        list.add(new FirmwareInfo(30, (byte)2, 1, 0x02050000, 10, 0x10000));
        CommonOTAExecutor ota = new CommonOTAExecutor(p, list, callback(new byte[10]));
        ota.enterBootloaderOTAMode();
        List<Integer> codes = new ArrayList<>();
        while (!ota.isOTAProcedureCompleted()) {
            byte[] cmd = ota.getProtocolCMD();
            codes.add(cmd[2] & 0xFF);
            byte[] reply = {1};
            // Reply 3 to 0xA0 goes straight to 0xA1, without the information read.
            if (cmd[2] == (byte)0xA0) reply = new byte[]{3};
            if (cmd[2] == (byte)0xA2) reply = ReplyKit.cat(Arrays.copyOfRange(cmd, 5, 9), new byte[]{1});
            // The first 0xA4, before any 0xA0 was sent, gets 254, which restarts the procedure at
            // 0xA0; the second gets 128 and ends it.
            if (cmd[2] == (byte)0xA4) reply = new byte[]{(byte)(codes.contains(0xA0) ? 128 : 254)};
            p.setLastControlCode(cmd[2]);
            ReplyKit.feed(p, ReplyKit.frame(cmd[2], reply));
            assertTrue(ota.processOTAResponse(p.getPacketAnalyzer()));
        }
        assertEquals(List.of(0xA1, 0xA2, 0xA3, 0xA4, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4), codes);
    }

    /** Hands out the image in order from openFirmwareFile on, and the CRC of what it handed out. */
    private static OTAExecutorCallback callback(byte[] image) {
        // One-element arrays let the anonymous class update the stream and CRC it shares with
        // these locals.
        int[] crc = {-1};
        ByteArrayInputStream[] file = {null};
        return new OTAExecutorCallback() {
            // Opening resets both the stream and the CRC, so a restarted upgrade reads and sums
            // from the start.
            public void openFirmwareFile(FirmwareInfo info) { file[0] = new ByteArrayInputStream(image); crc[0] = -1; }
            public void closeFirmwareFile(FirmwareInfo info) { }
            public int getFirmwareChecksum(FirmwareInfo info) { return crc[0]; }
            public byte[] getTargetFirmwareData(FirmwareInfo info, int length) {
                // Takes at most what is left, so the last segment is short: 36 of the 100 bytes in
                // the first image test.
                byte[] d = new byte[Math.min(length, file[0].available())];
                file[0].read(d, 0, d.length);
                crc[0] = APPAProtocol.crc32_forward(crc[0], d);
                return d;
            }
            public void reconnectDevice() { }
        };
    }
}
