package com.sylavo.lib.protocol;

import static org.junit.Assert.assertEquals;

import com.sylavo.lib.protocol.receiver.ReadingReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: builds meter replies and drives a receiver the way APPADMMModule does. */
public final class ReplyKit {
    public interface Meter { byte[] answer(byte[] cmd); }

    public static byte[] frame(int code, byte... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x55; f[1] = 0x55; f[2] = (byte)code; f[3] = (byte)payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xFF;
        f[f.length - 1] = (byte)sum;
        return f;
    }

    /** Pushes the frame in BLE pieces of 20 bytes, analyzing after each; returns the results. */
    public static int[] feed(APPAProtocol p, byte[] frame) {
        int[] results = new int[(frame.length + 19) / 20];
        for (int i = 0; i < results.length; i++) {
            p.pushDataToReceivingBuffer(Arrays.copyOfRange(frame, i * 20, Math.min(frame.length, i * 20 + 20)));
            results[i] = p.analyzeReceivingBuffer();
        }
        return results;
    }

    public static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte)(v >> (8 * i));
        return b;
    }

    public static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    /** 5-byte record: 24-bit value, unit << 3 | scale, OL bit and function. */
    public static byte[] rec(int value, int unit, int scale, int function, boolean ol) {
        return cat(le(value, 3), new byte[]{(byte)(unit << 3 | scale), (byte)((ol ? 0x80 : 0) | function)});
    }

    /** Sends each command, answers it and hands the reply on, as APPADMMModule.processReadEEPROMCMD. */
    public static List<ReadingInfo> drive(APPAProtocol p, ReadingReceiver r, Meter meter) {
        List<ReadingInfo> all = new ArrayList<>();
        byte[] cmd = r.getProtocolCMD();
        for (int guard = 0; cmd != null && guard < 200; guard++) {
            p.setLastControlCode(cmd[2]);
            int[] res = feed(p, frame(cmd[2], meter.answer(cmd)));
            assertEquals(0, res[res.length - 1]);
            r.processEEPROMBuffer();
            if (r.isInfoDownloadMode() ? r.isTransmissionCompleted() : r.isLogDownloadStarted()) {
                all.addAll(r.getReadings());
                if (r.isTransmissionCompleted()) break;
            }
            cmd = r.getProtocolCMD();
        }
        return all;
    }

    /** A meter whose 0x1A replies come from memory images, one per EEPROM index. */
    public static Meter eeprom(byte[]... images) {
        return cmd -> {
            int address = (cmd[5] & 0xFF) | (cmd[6] & 0xFF) << 8;
            return Arrays.copyOfRange(images[cmd[4]], address, address + cmd[7]);
        };
    }

    public static void put(byte[] image, int address, byte[] data) {
        System.arraycopy(data, 0, image, address, data.length);
    }
}
