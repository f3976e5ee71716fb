// Stand-in for a Bluetooth LE meter (a device): its memory. The EEPROM chips that command 0x1A
// reads, and the log records per recording type that commands 0x1C and 0x1D read; records of the
// models read through EEPROM are also written where those models keep them.
package com.sylavo.stub.meter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MeterMemory {

    private static final int EEPROM_SIZE = 0x10000;
    private static final int BLOCK = 64;

    private final Map<Integer, byte[]> mEeprom = new HashMap<>();
    private final Map<Integer, List<MeterReading>> mRecords = new HashMap<>();
    private final Map<Integer, Integer> mRates = new HashMap<>();

    /** Bytes of one EEPROM; those past its end read as 0. */
    byte[] read(int index, int address, int length) {
        byte[] data = new byte[length];
        byte[] chip = mEeprom.get(index);
        for (int i = 0; chip != null && i < length && address + i < EEPROM_SIZE; i++) {
            data[i] = chip[address + i];
        }
        return data;
    }

    void write(int index, int address, byte[] data) {
        byte[] chip = mEeprom.get(index);
        if (chip == null) {
            chip = new byte[EEPROM_SIZE];
            mEeprom.put(index, chip);
        }
        System.arraycopy(data, 0, chip, address, data.length);
    }

    List<MeterReading> records(int type) {
        List<MeterReading> records = mRecords.get(type);
        return records != null ? records : new ArrayList<>();
    }

    int rate(int type) {
        Integer rate = mRates.get(type);
        return rate != null ? rate : 0;
    }

    /** Keeps the records of a recording type, and lays them out as the model stores them. */
    void setRecords(int modelID, int type, int rate, List<MeterReading> records) {
        mRecords.put(type, records);
        mRates.put(type, rate);
        int n = records.size();
        switch (modelID) {
            case 2:
                if (type == 1) {
                    write(0, 0x33, le(n, 2));
                    write(0, 0x35, le(rate, 2));
                    writeSpan(0, 0x1400, 50000, records5(records, 0));
                } else if (type == 2) {
                    write(0, 0x31, le(n, 2));
                    writeSpan(0, 0x40, 5000, records5(records, 0));
                }
                break;
            case 4:
            case 6:
            case 1536:
                if (type == 1) {
                    // Both header forms: rate and amount at 10 and 12, and the newer firmware's
                    // pointer at 0xEF7A to an 8-byte entry whose second half is the amount.
                    write(0, 10, be16(rate));
                    write(0, 12, be16(n));
                    write(0, 0xEF7A, le(0x40, 2));
                    write(0, 0x44, le(n, 4));
                    writeSpan(0, 0x1000, 50000, records5(records, 0));
                } else if (type == 2) {
                    write(0, 0x0E, be16(n));
                    writeSpan(0, 0x500, 2500, records5(records, 0));
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 28:
                if (type == 1) {
                    // Four (rate, amount) pairs; the unused ones hold -1.
                    write(0, 0x630, new byte[] {(byte) rate, (byte) (rate >> 8), (byte) n, (byte) (n >> 8),
                            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
                    writeSpan(3, 0x8000, 32000, records5(records, 3));
                }
                break;
            case 23:
                setRecordsAP0112(type, records);
                break;
        }
    }

    /**
     * AP0112: a pointer per type on EEPROM 0 gives where its amount is kept (two bytes further),
     * and 6-byte records follow in 64-byte blocks of ten records and four spare bytes. Insulation
     * resistance, PI and DAR records come in sets of three, and the amount counts sets.
     */
    private void setRecordsAP0112(int type, List<MeterReading> records) {
        int[] types = {14, 4, 15, 5, 6, 7};
        int[] pointers = {14, 17, 20, 23, 26, 29};
        int[] starts = {0x3E00, 0x6380, 0x8900, 0xAE80, 0x11F00, 0x18F80};
        for (int k = 0; k < types.length; k++) {
            if (types[k] != type) continue;
            int amountAddress = 0x100 + 4 * k;
            write(0, pointers[k], le(amountAddress - 2, 2));
            write(0, amountAddress, le(k < 3 ? records.size() : records.size() / 3, 2));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < records.size(); i++) {
                data.write(records.get(i).record6(), 0, 6);
                if (i % 10 == 9) data.write(new byte[4], 0, 4);
            }
            // EEPROM 1 continues EEPROM 0's address space.
            byte[] bytes = data.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                int address = starts[k] + i;
                write(address / EEPROM_SIZE, address % EEPROM_SIZE, new byte[] {bytes[i]});
            }
        }
    }

    /** Records of 5 bytes; the AP001 data log (EEPROM 3) keeps each in an 8-byte slot. */
    private static byte[] records5(List<MeterReading> records, int index) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (MeterReading reading : records) {
            data.write(reading.record(), 0, 5);
            if (index == 3) data.write(new byte[3], 0, 3);
        }
        return data.toByteArray();
    }

    /** Writes data from address on, going on at the same address of the next EEPROM every size bytes. */
    private void writeSpan(int index, int address, int size, byte[] data) {
        for (int offset = 0; offset < data.length; offset += size) {
            byte[] part = new byte[Math.min(size, data.length - offset)];
            System.arraycopy(data, offset, part, 0, part.length);
            write(index + offset / size, address, part);
        }
    }

    static byte[] le(int value, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (value >> (8 * i));
        return data;
    }

    private static byte[] be16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
