// Stand-in for a Bluetooth LE meter (a device): the meter itself. While in range it advertises its
// name and service UUID to the LE scans of Robolectric's Bluetooth host, takes the GATT
// connections the app opens to its address (with the GATT layout of one of the three Bluetooth
// modules the app's drivers know), and answers every command frame of the meter protocol from its
// own state; answers go back as notifications of up to 20 bytes. A test or a launcher starts it:
//
//     Meter.bluetoothOn();
//     Meter meter = new Meter(Meter.MODEL_DM7002).inRange("00:11:22:AA:BB:CC", "DM7002 BLE");
//
// Frame: 0x55 0x55, control code, payload length N, N payload bytes, check byte (low byte of the
// sum of all bytes before it); multi-byte fields little-endian unless noted.
package com.sylavo.stub.meter;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Meter {

    public static final int MODEL_150B = 2;
    public static final int MODEL_506B = 4;
    public static final int MODEL_AP001 = 9;
    public static final int MODEL_AP0112 = 23;
    public static final int MODEL_DI1002 = 29;
    public static final int MODEL_DM7002 = 30;
    public static final int MODEL_AP6001 = 9984;

    /** Client Characteristic Configuration descriptor. */
    static final UUID CCC = uuid(0x2902);

    private static final int ADVERTISING_INTERVAL = 500;
    private static final int RESTART_TIME = 1000;
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int RSSI = -60;
    private static final int PIECE = 20;
    /** Link statuses the stack reports: the peer ended the link, or a connection attempt failed. */
    private static final int STATUS_PEER_TERMINATED = 19;
    private static final int STATUS_CONNECT_FAILED = 133;

    /** GATT layouts of the Bluetooth modules: service, notifying, written and setting characteristic. */
    public enum Module {
        ESIGNAL(0xFFF0, 0xFFF1, 0xFFF2, 0xFFF4),
        RYB080I_LITE(0xFFF0, 0xFFF4, 0xFFF1, 0),
        BDE(0xFFB0, 0xFFB2, 0xFFB2, 0);

        final int mService, mNotify, mWrite, mSetting;

        Module(int service, int notify, int write, int setting) {
            mService = service;
            mNotify = notify;
            mWrite = write;
            mSetting = setting;
        }
    }

    private final int mModelID;
    private Module mModule = Module.ESIGNAL;
    private String mAddress;
    private String mBluetoothName;
    private String mPassword = "0000";
    private String mModelName;
    private String mSerial = "00000001";
    private int mFirmware = 100;
    /** Versions by type: 0 hardware, 1 boot loader, 2 firmware, 3 icon. */
    private final int[] mVersions = {0x0001, 0x010000, 0x02040000, 0x02040000};
    private int mWorkingMode = 0;
    private int mOEMCode = 0;
    private int mProtocolMajor = 1, mProtocolMinor = 0;
    private int mBatteryType = 1, mBatteryLife = 80;
    private int mRange = 0;
    private MeterReading mMain = new MeterReading(0, 0, 0, 0);
    private MeterReading mSub = null;
    private int[] mHarmonics = new int[0];
    private boolean mSmartOutput;
    private int mOutputVoltage, mOutputCurrent;
    private int mMaxVoltage = Integer.MIN_VALUE, mMinVoltage = Integer.MAX_VALUE;
    private int mMaxCurrent = Integer.MIN_VALUE, mMinCurrent = Integer.MAX_VALUE;
    private final MeterMemory mMemory = new MeterMemory();
    private int mOTAEntryStatus = 3;
    private final List<Integer> mUnanswered = new ArrayList<>();
    private final List<Integer> mRefused = new ArrayList<>();
    private int mLatency = 0;

    private boolean mInRange;
    private boolean mRestarting;
    private MeterGattShadow mLink;
    private BluetoothGattService mService;
    private boolean mAuthorized;
    private boolean mOTAMode;
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
    private final List<byte[]> mReceived = new ArrayList<>();
    private final Map<Integer, Image> mImages = new HashMap<>();
    private final Map<Integer, byte[]> mInstalled = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** A firmware image on its way in (A1 to A3). */
    private static class Image {
        int mVersion, mSegmentSize, mNextSegment;
        byte[] mData;
        boolean mChecked;
    }

    public Meter(int modelID) {
        mModelID = modelID;
        mModelName = "Meter " + modelID;
    }

    /** Bluetooth on for the app: LE feature, adapter enabled, scan, connect and location granted. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /* State ---------------------------------------------------------------------------------*/

    public Meter setModule(Module module) {
        mModule = module;
        return this;
    }

    public Meter setInfo(String modelName, String serial) {
        mModelName = modelName;
        mSerial = serial;
        return this;
    }

    /** Firmware version of the information reply (16 bits). */
    public Meter setFirmware(int firmware) {
        mFirmware = firmware;
        return this;
    }

    public Meter setVersions(int hardware, int bootloader, int firmware, int icon) {
        mVersions[0] = hardware;
        mVersions[1] = bootloader;
        mVersions[2] = firmware;
        mVersions[3] = icon;
        return this;
    }

    public int getVersion(int type) {
        return mVersions[type];
    }

    /** Working mode 0 is normal; 2 and 3 are the boot loader, where the information reply says so. */
    public Meter setWorkingMode(int mode, int oemCode) {
        mWorkingMode = mode;
        mOEMCode = oemCode;
        return this;
    }

    public Meter setProtocolVersion(int major, int minor) {
        mProtocolMajor = major;
        mProtocolMinor = minor;
        return this;
    }

    public Meter setBattery(int type, int life) {
        mBatteryType = type;
        mBatteryLife = life;
        return this;
    }

    /** The current readings; sub may be null (no sub reading). The main reading's function is the meter's. */
    public Meter setReading(int range, MeterReading main, MeterReading sub) {
        mRange = range;
        mMain = main;
        mSub = sub;
        return this;
    }

    /** THD and harmonics in 0.1 %; none when the function has no harmonics. */
    public Meter setHarmonics(int... thdAndHarmonics) {
        mHarmonics = thdAndHarmonics;
        return this;
    }

    /** AP6001 output in 0.01 V and mA; the meter keeps the extremes since it was made. */
    public Meter setOutput(boolean smartOutput, int voltage, int current) {
        mSmartOutput = smartOutput;
        mOutputVoltage = voltage;
        mOutputCurrent = current;
        mMaxVoltage = Math.max(mMaxVoltage, voltage);
        mMinVoltage = Math.min(mMinVoltage, voltage);
        mMaxCurrent = Math.max(mMaxCurrent, current);
        mMinCurrent = Math.min(mMinCurrent, current);
        return this;
    }

    /**
     * Stored records of a recording type, with the log rate in seconds. DI1002 types keep raw
     * items (type 3 two per reading; 5 to 8 and 13 three); AP0112 types 5 to 7 come in sets of three.
     */
    public Meter setLogRecords(int type, int rate, MeterReading... records) {
        mMemory.setRecords(mModelID, type, rate, new ArrayList<>(Arrays.asList(records)));
        return this;
    }

    public Meter setEEPROM(int index, int address, byte... data) {
        mMemory.write(index, address, data);
        return this;
    }

    public Meter setPassword(String password) {
        mPassword = password;
        return this;
    }

    /**
     * The answer to "enter OTA mode": 3 accepted, firmware can follow (default); 2 accepted, the
     * meter restarts into its boot loader (the link drops); 1 a warning shows on the meter; -2 rejected.
     */
    public Meter setOTAEntryStatus(int status) {
        mOTAEntryStatus = status;
        return this;
    }

    /** Commands of these control codes go unanswered, as on a device that does not speak them. */
    public Meter setUnanswered(int... codes) {
        for (int code : codes) mUnanswered.add(code);
        return this;
    }

    /** The stack refuses the next write of a command of each of these codes once, as a busy stack does. */
    public Meter setRefused(int... codes) {
        for (int code : codes) mRefused.add(code);
        return this;
    }

    boolean refuses(BluetoothGattCharacteristic characteristic, byte[] value) {
        return shortUUID(characteristic.getUuid()) == mModule.mWrite && value.length > 2
                && mRefused.remove(Integer.valueOf(value[2] & 0xFF));
    }

    /** Milliseconds between a command and its answer (0: at once), as a radio link takes. */
    public Meter setLatency(int millis) {
        mLatency = millis;
        return this;
    }

    /** Every whole command frame the meter received, oldest first. */
    public List<byte[]> getReceivedCommands() {
        return mReceived;
    }

    /** The firmware image installed by the last upgrade for a target code, or null. */
    public byte[] getInstalledImage(int targetCode) {
        return mInstalled.get(targetCode);
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public boolean isLinked() {
        return mLink != null && mLink.isLinkUp();
    }

    /* Range and link --------------------------------------------------------------------------*/

    /** Comes in range under an address and a Bluetooth name: it advertises and takes connections. */
    public Meter inRange(String address, String bluetoothName) {
        mAddress = address;
        mBluetoothName = bluetoothName;
        ShadowBluetoothDevice device = shadowOf(device());
        device.setName(bluetoothName);
        device.setGattConnectionInterceptor(this::onConnectGatt);
        mInRange = true;
        mHandler.removeCallbacks(mAdvertising);
        mHandler.post(mAdvertising);
        return this;
    }

    /** Leaves the range: advertising stops and a link drops. */
    public void outOfRange() {
        mInRange = false;
        dropLink();
    }

    /** The meter ends the link (as on a restart), reported to the app as the stack reports it. */
    public void dropLink() {
        if (mLink != null) {
            MeterGattShadow link = mLink;
            link.linkDown(STATUS_PEER_TERMINATED);
            onLinkDown(link);
        }
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    }

    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (!mInRange) return;
            if (mLink == null && !mRestarting) advertise();
            mHandler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    /** One advertisement, seen by every running LE scan whose filters it passes. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) return;
        byte[] name = mBluetoothName.getBytes(StandardCharsets.US_ASCII);
        name = Arrays.copyOf(name, Math.min(name.length, 20));
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) mModule.mService, (byte) (mModule.mService >> 8),
                (byte) (name.length + 1), 0x09}, 0, 9);
        adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(adv.toByteArray()), RSSI,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** connectGatt to the meter's address: the link comes up while in range, else the attempt times out. */
    private void onConnectGatt(BluetoothGatt gatt) {
        Object shadow = Shadow.extract(gatt);
        if (!(shadow instanceof MeterGattShadow)) {
            throw new IllegalStateException("MeterGattShadow is not registered (robolectric.properties shadows=)");
        }
        MeterGattShadow link = (MeterGattShadow) shadow;
        link.attach(this);
        if (!mInRange || mRestarting || mLink != null) {
            link.post(() -> {
                if (!link.isLinkUp()) link.linkDown(STATUS_CONNECT_FAILED);
            }, CONNECT_TIMEOUT);
            return;
        }
        mLink = link;
        mService = createService();
        link.addDiscoverableService(mService);
        for (BluetoothGattCharacteristic c : mService.getCharacteristics()) {
            if (c.getDescriptor(CCC) != null) link.allowCharacteristicNotification(c);
        }
        link.linkUp();
    }

    /** The link is gone: what belonged to it is reset, and the meter advertises again. */
    void onLinkDown(MeterGattShadow link) {
        if (mLink != link) return;
        mLink = null;
        mAuthorized = false;
        mOTAMode = false;
        mImages.clear();
        mInput.reset();
    }

    private BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(uuid(mModule.mService),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        switch (mModule) {
            case ESIGNAL:
                addCharacteristic(service, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                addCharacteristic(service, 0xFFF2, BluetoothGattCharacteristic.PROPERTY_INDICATE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE);
                addCharacteristic(service, 0xFFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_WRITE);
                break;
            case RYB080I_LITE:
                addCharacteristic(service, 0xFFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                addCharacteristic(service, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE);
                break;
            case BDE:
                addCharacteristic(service, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                break;
        }
        return service;
    }

    private static void addCharacteristic(BluetoothGattService service, int uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            c.addDescriptor(ccc);
        }
        service.addCharacteristic(c);
    }

    private static UUID uuid(int shortUUID) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUUID));
    }

    private static int shortUUID(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    /* Writes from the app ---------------------------------------------------------------------*/

    void onWrite(MeterGattShadow link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (link != mLink) return;
        int uuid = shortUUID(characteristic.getUuid());
        if (uuid == mModule.mSetting) {
            onSetting(value);
        } else if (uuid == mModule.mWrite) {
            mInput.write(value, 0, value.length);
            takeFrames();
        }
    }

    /** Module settings: the password opens them, then 0x87 0x00 and a name renames the meter. */
    private void onSetting(byte[] value) {
        if (Arrays.equals(value, ("p" + mPassword).getBytes(StandardCharsets.US_ASCII))) {
            mAuthorized = true;
            send(mModule.mSetting, "Successful!\r\n".getBytes(StandardCharsets.US_ASCII));
        } else if (mAuthorized && value.length > 2 && value[0] == (byte) 0x87 && value[1] == 0) {
            mBluetoothName = new String(value, 2, value.length - 2, StandardCharsets.ISO_8859_1);
            shadowOf(device()).setName(mBluetoothName);
            mAuthorized = false;
        }
    }

    /** Takes every whole frame from the input; a frame with a wrong check byte is dropped. */
    private void takeFrames() {
        byte[] in = mInput.toByteArray();
        int start = 0;
        while (true) {
            while (start + 1 < in.length && !(in[start] == 0x55 && in[start + 1] == 0x55)) start++;
            if (start + 4 > in.length || start + 5 + (in[start + 3] & 0xFF) > in.length) break;
            int end = start + 5 + (in[start + 3] & 0xFF);
            byte[] frame = Arrays.copyOfRange(in, start, end);
            start = end;
            if (checkByte(frame, frame.length - 1) == frame[frame.length - 1]) {
                mReceived.add(frame);
                answer(frame[2], Arrays.copyOfRange(frame, 4, frame.length - 1));
            }
        }
        mInput.reset();
        mInput.write(in, start, in.length - start);
    }

    /* Answers ---------------------------------------------------------------------------------*/

    private void answer(byte code, byte[] p) {
        if (mUnanswered.contains(code & 0xFF)) return;
        switch (code & 0xFF) {
            case 0x00:
                reply(code, information());
                break;
            case 0x01:
                reply(code, concat(new byte[] {(byte) (mMain.mFunction & 0x7F), (byte) mRange}, mMain.live(),
                        mSub != null ? mSub.live() : MeterReading.none()));
                break;
            case 0x03:
                reply(code, new byte[] {(byte) mProtocolMajor, (byte) mProtocolMinor, (byte) mProtocolMajor,
                        (byte) mProtocolMinor});
                break;
            case 0x04:
                reply(code, new byte[] {(byte) mBatteryType, (byte) mBatteryLife});
                break;
            case 0x06: {
                int type = p[0] & 0xFF;
                reply(code, concat(new byte[] {p[0]}, MeterMemory.le(type < mVersions.length ? mVersions[type] : 0, 4)));
                break;
            }
            case 0x1A:
                reply(code, mMemory.read(p[0], (p[1] & 0xFF) | (p[2] & 0xFF) << 8, p[3] & 0xFF));
                break;
            case 0x1B: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int value : mHarmonics) out.write(MeterMemory.le(value, 2), 0, 2);
                reply(code, out.toByteArray());
                break;
            }
            case 0x1C: {
                // A data log (type 1) also tells its rate.
                int type = p[0];
                byte[] info = concat(new byte[] {p[0]}, MeterMemory.le(mMemory.records(type).size(), 4));
                reply(code, type == 1 ? concat(info, MeterMemory.le(mMemory.rate(type), 4)) : info);
                break;
            }
            case 0x1D: {
                List<MeterReading> records = mMemory.records(p[0]);
                int index = (int) le(p, 1, 4);
                int count = Math.max(0, Math.min((int) le(p, 5, 2), records.size() - index));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(p[0]);
                out.write(MeterMemory.le(index, 4), 0, 4);
                out.write(MeterMemory.le(count, 2), 0, 2);
                for (int i = index; i < index + count; i++) out.write(records.get(i).record(), 0, 5);
                reply(code, out.toByteArray());
                break;
            }
            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA3:
            case 0xA4:
                answerOTA(code, p);
                break;
            case 0xB0:
                // Confirms that a memory download starts; no data.
                reply(code, new byte[0]);
                break;
            case 0xB6:
                reply(code, outputData());
                break;
        }
    }

    /** Model name, serial, model ID and firmware; in the boot loader 0xF5, working mode and OEM code lead. */
    private byte[] information() {
        byte[] info = new byte[52];
        if (mWorkingMode != 0) {
            info[0] = (byte) 0xF5;
            info[1] = (byte) mWorkingMode;
            info[2] = (byte) mOEMCode;
        } else {
            byte[] name = mModelName.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, info, 0, Math.min(name.length, 32));
        }
        byte[] serial = mSerial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, info, 32, Math.min(serial.length, 16));
        System.arraycopy(MeterMemory.le(mModelID, 2), 0, info, 48, 2);
        System.arraycopy(MeterMemory.le(mFirmware, 2), 0, info, 50, 2);
        return info;
    }

    /** AP6001: complements of code and length, 0x01 0xFE, then 15 data bytes (values big-endian). */
    private byte[] outputData() {
        int[] values = {mOutputCurrent, mOutputVoltage, mMaxVoltage, mMinVoltage, mMaxCurrent, mMinCurrent};
        byte[] data = new byte[19];
        data[0] = (byte) ~0xB6;
        data[1] = (byte) ~19;
        data[2] = 0x01;
        data[3] = (byte) 0xFE;
        data[4] = (byte) (mSmartOutput ? 1 : 0);
        for (int i = 0; i < values.length; i++) {
            int value = values[i] == Integer.MIN_VALUE || values[i] == Integer.MAX_VALUE ? 0 : values[i];
            data[6 + 2 * i] = (byte) (value >> 8);
            data[7 + 2 * i] = (byte) value;
        }
        data[18] = (byte) mBatteryLife;
        return data;
    }

    /**
     * OTA: A0 enter OTA mode, A1 image info (target, length, version, segment size), A2 segment
     * (target, index, data; answered with index and status), A3 CRC-32 of the image, A4 install.
     * Statuses: 1 accepted, 251 resend from the index given, 253 not in OTA mode, 254 wrong
     * checksum or nothing to install, 128 installed.
     */
    private void answerOTA(byte code, byte[] p) {
        boolean otaMode = mOTAMode || mWorkingMode == 2 || mWorkingMode == 3;
        switch (code & 0xFF) {
            case 0xA0:
                reply(code, new byte[] {(byte) mOTAEntryStatus});
                if (mOTAEntryStatus == 3) {
                    mOTAMode = true;
                } else if (mOTAEntryStatus == 2) {
                    restart(2);
                }
                return;
            case 0xA1: {
                if (!otaMode) {
                    reply(code, new byte[] {(byte) 253});
                    return;
                }
                Image image = new Image();
                image.mData = new byte[(int) le(p, 1, 4)];
                image.mVersion = (int) le(p, 5, 4);
                image.mSegmentSize = p.length >= 11 ? (int) le(p, 9, 2) : 64;
                mImages.put((int) p[0], image);
                reply(code, new byte[] {1});
                return;
            }
            case 0xA2: {
                Image image = mImages.get((int) p[0]);
                int index = (int) le(p, 1, 4);
                int status = 1;
                if (!otaMode || image == null) {
                    status = 253;
                } else if (index != image.mNextSegment) {
                    status = 251;
                    index = image.mNextSegment;
                } else {
                    int offset = index * image.mSegmentSize;
                    System.arraycopy(p, 5, image.mData, offset, Math.min(p.length - 5, image.mData.length - offset));
                    image.mNextSegment++;
                }
                reply(code, concat(MeterMemory.le(index, 4), new byte[] {(byte) status}));
                return;
            }
            case 0xA3: {
                Image image = mImages.get((int) p[0]);
                if (!otaMode || image == null) {
                    reply(code, new byte[] {(byte) 253});
                } else if (image.mNextSegment * image.mSegmentSize >= image.mData.length
                        && crc32(-1, image.mData) == (int) le(p, 1, 4)) {
                    image.mChecked = true;
                    reply(code, new byte[] {1});
                } else {
                    mImages.remove((int) p[0]);
                    reply(code, new byte[] {(byte) 254});
                }
                return;
            }
            case 0xA4: {
                boolean any = false;
                for (Map.Entry<Integer, Image> entry : mImages.entrySet()) {
                    if (!entry.getValue().mChecked) continue;
                    // Target codes 2 (application) and 3 (icon) are version types 2 and 3.
                    if (entry.getKey() >= 0 && entry.getKey() < mVersions.length) {
                        mVersions[entry.getKey()] = entry.getValue().mVersion;
                    }
                    mInstalled.put(entry.getKey(), entry.getValue().mData);
                    any = true;
                }
                mImages.clear();
                if (any) {
                    mOTAMode = false;
                    mWorkingMode = 0;
                }
                reply(code, new byte[] {(byte) (any ? 128 : 254)});
            }
        }
    }

    /** After its answer goes out, the meter drops the link, is silent a moment, and comes back in a working mode. */
    private void restart(int workingMode) {
        MeterGattShadow link = mLink;
        mRestarting = true;
        link.post(() -> {
            dropLink();
            mWorkingMode = workingMode;
            mHandler.postDelayed(() -> mRestarting = false, RESTART_TIME);
        }, 0);
    }

    /* Frames ----------------------------------------------------------------------------------*/

    private void reply(byte code, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = code;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checkByte(frame, frame.length - 1);
        if (mLatency > 0) {
            mHandler.postDelayed(() -> send(mModule.mNotify, frame), mLatency);
        } else {
            send(mModule.mNotify, frame);
        }
    }

    /** Notifies bytes on a characteristic in pieces of up to 20 bytes. */
    private void send(int characteristic, byte[] bytes) {
        if (mLink == null) return;
        BluetoothGattCharacteristic c = mService.getCharacteristic(uuid(characteristic));
        for (int i = 0; i < bytes.length; i += PIECE) {
            mLink.notifyApp(c, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PIECE)));
        }
    }

    private static byte checkByte(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += data[i];
        return (byte) sum;
    }

    private static long le(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length && offset + i < data.length; i++) value |= (long) (data[offset + i] & 0xFF) << (8 * i);
        return value;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** CRC-32, polynomial 0x04C11DB7, most significant bit first, no reflection, no final xor. */
    static int crc32(int seed, byte[] data) {
        int crc = seed;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }
}
