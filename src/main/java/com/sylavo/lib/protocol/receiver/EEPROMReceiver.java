/*
 * Abstract base for the receivers that download stored data. It holds the shared read state
 * (protocol, EEPROM index, address, length and mode) plus a receiving flag. Subclasses build each
 * request in getProtocolCMD and consume its reply in processEEPROMBuffer. prepareReceiveEEPROM
 * must run first, since it clears the flag and records the mode.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

public abstract class EEPROMReceiver {

    public enum enumReceivingMode {
         RECEIVING_MODE_DOWNLOAD_INFO, ///< the EEPROM receiver will read storage type information
        RECEIVING_MODE_DOWNLOAD_LOG ///< the EEPROM receiver will read storage readings
    }

    protected APPAProtocol mProtocol;
    protected byte mEEPROMIndex;
    protected int mEEPROMAddress;
    protected byte mReceivingLength;
    protected enumReceivingMode mReceivingMode;
    /**
     * Set by startReceiveEEPROM when a data request is built and cleared by stopReceiveEEPROM or
     * prepareReceiveEEPROM.
     */
    private boolean mReceiving;

    public EEPROMReceiver(APPAProtocol protocol) {
        mProtocol = protocol;
    }

    /**
     * Subclasses call this first and then set their own starting step.
     */
    public void prepareReceiveEEPROM(enumReceivingMode mode) {
        mReceiving = false;
        mReceivingMode = mode;
    }

    public abstract byte[] getProtocolCMD();
    public abstract void processEEPROMBuffer();

    public boolean isLogDownloadMode() {
        return mReceivingMode == enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG;
    }

    public boolean isInfoDownloadMode() {
        return mReceivingMode == enumReceivingMode.RECEIVING_MODE_DOWNLOAD_INFO;
    }

    public void startReceiveEEPROM() {
        mReceiving = true;
    }

    public void stopReceiveEEPROM() {
        mReceiving = false;
    }
    public boolean isReceiving() {
        return mReceiving;
    }
}
