/*
 * Command layer for one connected multimeter. newInstance picks a subclass by model ID, and the
 * base class runs single and continuous reading requests, record downloads and OTA exchanges.
 * onDataReceived routes each packet by the protocol's last control code and the current mode: log
 * download while the receiver reports it, OTA while an executor exists, and normal reading, EEPROM
 * and harmonics handling otherwise. handleMessage turns UI requests into flag changes or a
 * download start, and onExecuteRepeatedDeviceAction is a periodic tick that polls readings and
 * resends pending OTA commands. mReadingReceiver holds the state of a download:
 * startDownloadLogData creates it, processReadEEPROMCMD advances it packet by packet, and a
 * finished, cancelled or disconnected transfer sets it to null. Subclasses supply
 * createReadingReceiver and isLogDataAvailable, which return null and false in the base.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.sylavo.app.appaconnect.R;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ota.OTAExecutor;
import com.sylavo.lib.protocol.packetanalyzer.OTAModePacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.ReadingPacketAnalyzer;
import com.sylavo.lib.protocol.receiver.DataLogReceiver;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_DI1002;
import com.sylavo.lib.protocol.receiver.EEPROMReceiver;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

import java.util.ArrayList;

public class APPADMMModule {
    private static final String TAG = "APPADMMModule";
	// Maps a device recording type to the recording type stored in the database
	public static final int[] SQLITEDAO_RECORDING_TYPE_CONVERTER = {
			0,
			1,
			2,
			9,
			2,
			3,
			4,
			5,
			11,
			2,
			2,
			2,
			2,
			10,
			2,
			2,
	};

	private final int MAX_BACKGROUND_ACTION_STEP = 0;
	/**
	 * Bundle keys read only by the MSG_DI1002_DATA_INFO branch of handleMessage: this one selects
	 * list info or single info, and the next one gives the record type for single info.
	 */
	private final static String DI_1002_LIST_SELECTION_KEY = "RecordName";
	private final static String DI_1002_LIST_TYPE_KEY = "RecordType";

	/**
	 * Set by MSG_GET_READING_CONTINUOUSLY and cleared by stopGetReadingContinuously. It is read by
	 * the periodic tick and by the harmonics branch, which falls back to reading requests when
	 * harmonics stop.
	 */
	private boolean bGetReadingContinuously = false;
	/**
	 * Ticks since the last polled reading command. With a maximum of 3, the fourth tick sends one:
	 * the counter goes 1, 2, 3, then 4 > 3 resets it to 0 and sends.
	 */
	protected int mGetReadingCounter = 0;
	protected final int mGetReadingMaxCounter = 3;

	/**
	 * A pending OTA command is resent once the counter exceeds 10, so on every eleventh tick on
	 * which the protocol is not waiting for a response.
	 */
	protected final int OTA_REPEATED_COMMAND_CHECK_INTERVAL = 10;
	protected int mOTARepeatedCommandCounter = 0;

	protected APPADMMDevice mAPPADMMDevice;
	protected Context mContext;
	protected ReadingReceiver mReadingReceiver;
	protected APPAProtocol mProtocol;
	/**
	 * Replaced with each new main reading. Until the first reading arrives it is an empty
	 * ReadingInfo, and that is what onRecordNewReadingByApp would attach.
	 */
	private ReadingInfo mPrimaryReadingInfo = new ReadingInfo();
	/**
	 * Non-null exactly while an OTA exchange runs, since isOTAMode tests only this field. It is
	 * cleared when the procedure completes or a response is rejected.
	 */
	protected OTAExecutor mOTAExecutor = null;

	/**
	 * Package-private; callers build instances through newInstance so that the model ID picks the
	 * subclass.
	 */
	APPADMMModule(APPADMMDevice theDevice, Context context, APPAProtocol protocol) {
		super();
		mContext = context;
		mAPPADMMDevice = theDevice;
		mProtocol = protocol;
	}

    /**
     * Several model IDs can share one subclass; for example 4, 6 and 1536 all get the 506B module.
     * An unlisted model gets the base class, whose isLogDataAvailable is false, so every download
     * request on it ends in ERROR_CODE_ERROR.
     */
    public static APPADMMModule newInstance(APPADMMDevice theDevice, Context context, APPAProtocol protocol) {
        switch (theDevice.getModelID()) {
            case 2:
                return new APPADMMModule_150B(theDevice, context, protocol);

            case 4:
            case 6:
            case 1536:
            	return new APPADMMModule_506B(theDevice, context, protocol);

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 28:
                return new APPADMMModule_AP001(theDevice, context, protocol);

            case 23:
                return new APPADMMModule_AP0112(theDevice, context, protocol);

            case 9984:
                return new APPADMMModule_AP6001(theDevice, context, protocol);

            case 30:
                return new APPADMMModule_DM7002(theDevice, context, protocol);

			case 29:
				return new APPADMMModule_DI1002(theDevice, context, protocol);

            default:
                return new APPADMMModule(theDevice, context, protocol);
        }
    }

	/**
	 * Stopping a download here goes through stopDownloadingLogData, so the record list is finished
	 * and not left open.
	 */
	public void stopTransferringData() {
	    stopGetReadingContinuously();
        if (isLogDownloadMode())
        {
            stopDownloadingLogData();
        }
	}

    public boolean isBackgroundActionExecuting() {
        return isLogDownloadMode();
    }

    public boolean isContinuousReadingReceivingMode() {
    	return bGetReadingContinuously;
    }
    
    void onRecordNewReadingByApp(APPAProtocol protocol) {
        mAPPADMMDevice.attachRecordReading(mPrimaryReadingInfo);
	}

	/**
	 * For EEPROM codes the result is that of processReadEEPROMCMD. It is true for an OTA response
	 * still in progress, for a harmonics packet (27) and for -96 in normal mode, and false
	 * otherwise, including after a normal reading (1).
	 */
	public boolean onDataReceived() {
		// Log download mode is checked first. In that mode code -80 is also routed to EEPROM
		// handling, which normal mode does not do.
		if (isLogDownloadMode()) {
			switch (mProtocol.getLastControlCode()) {
				case -80:
				case 26:
				case 28:
				case 29:
					return processReadEEPROMCMD();
			}
		} else if (isOTAMode()) {
			switch (mProtocol.getLastControlCode()) {
				case 0:
				case -96:
				case -95:
				case -94:
				case -93:
				case -92:
					if (mOTAExecutor != null) {
						// A response the executor does not accept drops the executor, which leaves
						// OTA mode and falls through to return false.
						if (mOTAExecutor.processOTAResponse(mProtocol.getPacketAnalyzer())) {
							// While a repeated command is pending, nothing is sent here; the
							// periodic tick resends it instead.
							if (!mOTAExecutor.isRepeatedCommandNeedToBeSent()) {
								if (mOTAExecutor.isOTAProcedureCompleted()) {
									// A completed procedure clears the executor, so later packets
									// go back through the normal switch.
									mOTAExecutor = null;
									return false;
								} else {
									mAPPADMMDevice.sendProtocolCMD(mOTAExecutor.getProtocolCMD());
								}
							}
							return true;
						} else {
							mOTAExecutor = null;
						}
					}
					break;
			}
		} else {
			switch (mProtocol.getLastControlCode()) {
				case 1:
					onNewReadingReceived();
					break;

				case 26:
				case 28:
				case 29:
					return processReadEEPROMCMD();

				case 27:
					// Harmonics loop: a THD other than -1 with a non-null array is reported and
					// the next harmonics request goes out at once. Otherwise the loop ends, and
					// reading requests resume only when continuous mode is on.
					float thd = mProtocol.getTHD();
					float[] harmonics = mProtocol.getHarmonics();
					if (thd != -1f && harmonics != null) {
						mAPPADMMDevice.sendMessage_OnDownHarmonics(thd, harmonics);
						mAPPADMMDevice.sendReadHarmonicsCMD();
					} else if (bGetReadingContinuously) {
						mAPPADMMDevice.sendReadReadingCMD();
					}
					return true;

				case -96:
					OTAModePacketAnalyzer packetAnalyzer = (OTAModePacketAnalyzer) mProtocol.getPacketAnalyzer();
					if (packetAnalyzer != null) {
						packetAnalyzer.getStatus();
					}
					return true;
			}
		}
		return false;
	}

	/**
	 * Periodic tick. Reading polling and OTA resends are independent and can both happen on the
	 * same tick.
	 */
	void onExecuteRepeatedDeviceAction() {
        if (isContinuousReadingReceivingMode())
        {
            if (++mGetReadingCounter > mGetReadingMaxCounter)
            {
                mGetReadingCounter = 0;
				mAPPADMMDevice.sendReadReadingCMD();
            }
        }

		if (mOTAExecutor != null) {
            if (mOTAExecutor.isRepeatedCommandNeedToBeSent()) {
				// The OTA counter only advances on ticks where no response is outstanding, so time
				// spent waiting on the device does not count toward the interval of 10.
				if (!mProtocol.isWaitingForResponse()) {
					if (++mOTARepeatedCommandCounter > OTA_REPEATED_COMMAND_CHECK_INTERVAL) {
						mOTARepeatedCommandCounter = 0;
						mAPPADMMDevice.sendProtocolCMD(mOTAExecutor.getProtocolCMD());
						return;
					}
				}
			}
		}

	}

	boolean isLogDownloadMode() {
        return (mReadingReceiver != null && mReadingReceiver.isLogDownloadMode());
    }

	boolean isOTAMode() {
		return mOTAExecutor != null;
	}

    /**
     * On a disconnect mid-transfer, ERROR_CODE_DISCONNECTED is reported with the progress so far.
     * The record list is deleted only if no reading arrived. The receiver is dropped either way.
     */
    protected void onDisconnected() {
        if (mReadingReceiver != null) {
            if (!mReadingReceiver.isTransmissionCompleted()) {
            	mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_DISCONNECTED
        				, mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), mReadingReceiver.getRecordingType());

	            mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.the_instrument_disconnected)
	            		, mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount());
		        // The record list is removed only if it never received a reading; partial
		        // downloads are kept.
		        if (mReadingReceiver.getReadingCount() == 0)
		        {
		        	mAPPADMMDevice.removeRecordList();
		        }
			}
            mReadingReceiver = null;

        }
        // Continuous polling stops on any disconnect, even one with no receiver.
        stopGetReadingContinuously();
    }
    
    /**
     * Returns true for each msg.what handled here and false otherwise, so the caller can handle
     * the rest.
     */
    public boolean handleMessage(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
        	case DMMDevice.MSG_GET_READING:
                // The base isReadingModeAvailable is always true. Setting the receiver to null
                // drops any download in progress without calling finishRecordList, unlike
                // stopDownloadingLogData.
                if (isReadingModeAvailable()) {
                    if (mReadingReceiver != null) {
                        mReadingReceiver = null;
                    }
                    mAPPADMMDevice.sendReadReadingCMD();
                }
                return true;

            case DMMDevice.MSG_GET_READING_CONTINUOUSLY:
            	if (isReadingModeAvailable()) {
                    if (mReadingReceiver != null) {
                        mReadingReceiver = null;
                    }
                    // Only the flag is set; the first reading command comes from the periodic tick
                    // after four ticks.
                    bGetReadingContinuously = true;
            	}
                return true;

            case DMMDevice.MSG_STOP_READING_CONTINUOUSLY:
            	stopGetReadingContinuously();
            	return true;
				
			case DMMDevice.MSG_GET_DATA_LOG:
                int recordingType = b.getInt(DMMDevice.BUNDLE_RECORDING_TYPE);
                // The type is checked here and again in startDownloadLogData; this path reports an
                // amount of -1, the later check reports 0.
                if (!isLogDataAvailable(recordingType)) {
                    mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR, -1, 0, recordingType);
                    return true;
                }

                String recordName = b.getString(DMMDevice.BUNDLE_RECORDING_NAME);
                startDownloadLogData(recordName, recordingType);
                return true;
				
			case DMMDevice.MSG_STOP_DOWNLOADING_RECORDING:
                // Cancel drops the receiver without finishing the record list, so EEPROM packets
                // that arrive later reach processReadEEPROMCMD with no receiver and return false.
                mReadingReceiver = null;
                mAPPADMMDevice.cancelNotification();
				return true;

			case DMMDevice.MSG_DI1002_DATA_INFO:
				String recordNameStr = b.getString(DI_1002_LIST_SELECTION_KEY);
				// Both selection strings are tested independently; a value matching neither does
				// nothing, but the message still counts as handled.
				if ("getDi1002ListInfo".equals(recordNameStr)) {
					startDownloadDi1002ListInfo(null);
				}
				if ("getDi1002Info".equals(recordNameStr)) {
					int recordType = b.getInt(DI_1002_LIST_TYPE_KEY);
					startDownloadDi1002ListInfo(recordType);
				}

				return true;
        }
        return false;
    }
    
    boolean isReadingModeAvailable() {
        return true;
    }

	/**
	 * In the base this is 0, which getRecordingTypeStringID labels as recorded by app.
	 */
	protected int getRecordingTypeOfRecordByApp() {
		return 0;
	}

    void stopGetReadingContinuously() {
        bGetReadingContinuously = false;
    }

    /**
     * finishRecordList is called only when a receiver existed, so calling this twice closes the
     * list once.
     */
    void stopDownloadingLogData() {
        if (mReadingReceiver != null)
        {
            mReadingReceiver = null;
            mAPPADMMDevice.finishRecordList();
        }
    }
    
    /**
     * Needs a non-null receiver; it resends the command for the receiver's current position.
     */
    void resendDownloadLogDataCMD() {
        mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
    }

    /**
     * Nothing is sent without an analyzer. The slave function mode is written only when it
     * differs, and a change to a harmonics function sends the first harmonics request.
     */
    public void onNewReadingReceived() {
        Bundle bundle = new Bundle();
        ReadingPacketAnalyzer analyzer = (ReadingPacketAnalyzer) mProtocol.getPacketAnalyzer();
        
        if (analyzer != null) {
			mPrimaryReadingInfo = new ReadingInfo(analyzer.getMainReadingInfo());

            // Only a change of function index is written back, so the harmonics request below goes
            // out once per switch into a harmonics function, not once per reading.
            if (mAPPADMMDevice.getSlaveFunctionMode() != mPrimaryReadingInfo.getFunctionIndex())
            {
                mAPPADMMDevice.setSlaveFunctionMode(mPrimaryReadingInfo.getFunctionIndex());
                // The harmonics functions (ACV, ACA, flexible current) start the harmonics loop,
                // which holds reading polling until the meter answers no harmonics.
                int function = mPrimaryReadingInfo.getFunctionIndex();
                if (function == 57 || function == 59 || function == 61) {
                    mAPPADMMDevice.sendReadHarmonicsCMD();
                }
            }
        	bundle.putParcelable(DMMDevice.BUNDLE_MAIN_READING, mPrimaryReadingInfo);
        	bundle.putParcelable(DMMDevice.BUNDLE_SUB_READING, analyzer.getSubReadingInfo());

			mAPPADMMDevice.sendMessage_OnDMMReading(bundle);
        }
        
    }
    
    public void onCommandRejected() {
    }
    
    public void onCommandAccepted() {
    }
    
    /**
     * Each call handles one EEPROM reply and returns true when it has sent the next command.
     * Phases run in order: info download, then handshake until the log download has started, then
     * data batches until the transmission is complete. Each terminal path sets the receiver to
     * null and returns false.
     */
    protected boolean processReadEEPROMCMD() {
    	if (mReadingReceiver != null) {
	        mReadingReceiver.processEEPROMBuffer();

			// Info download keeps requesting until complete, then reports type, amount and rate;
			// the rate is 0 for receivers that are not DataLogReceiver.
			if (mReadingReceiver.isInfoDownloadMode()) {
				if (mReadingReceiver.isTransmissionCompleted()) {
					int logRate = mReadingReceiver instanceof DataLogReceiver ?
						((DataLogReceiver)mReadingReceiver).getDataLogRate()
						: 0;

					mAPPADMMDevice.sendMessage_OnLogInfoDownloaded(mReadingReceiver.getRecordingType()
            		, mReadingReceiver.getReadingAmount(), logRate);
					Log.i(TAG, String.format("OnLogInfoDownloaded, type: %d, amount: %d, rate: %d", mReadingReceiver.getRecordingType(), mReadingReceiver.getReadingAmount(), logRate));
					mReadingReceiver = null;
					return false;
				}

				mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
				return true;
			} else if (!mReadingReceiver.isLogDownloadStarted()) {
				mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
				return true;
			}

			// A device with nothing recorded ends the download with ERROR_CODE_NO_DATA and removes
			// the empty record list. The link is closed only when no UI client is bound.
			if (mReadingReceiver.getReadingAmount() == 0) {
				mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.no_recording_download_process_is_terminated), -1, 0);
				mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_NO_DATA
						, mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), mReadingReceiver.getRecordingType());
				mReadingReceiver = null;
				mAPPADMMDevice.removeRecordList();
				if (mAPPADMMDevice.isUIClientUnbound())
				{
					mAPPADMMDevice.disconnectBTDevice();
				}
				return false;
			}

			ArrayList<ReadingInfo> readings = mReadingReceiver.getReadings();

			// An empty batch still reports progress. For data logs it also sets the record time
			// offset from the log rate. The cancel action uses MSG_STOP_DOWNLOADING_RECORDING,
			// which handleMessage treats as cancel.
			if (readings.size() == 0) {
				if (mReadingReceiver instanceof DataLogReceiver) {
					DataLogReceiver dataLogReceiver = (DataLogReceiver)mReadingReceiver;
					mAPPADMMDevice.updateRecordTimeOffset(dataLogReceiver.getDataLogRate());
				}
				mAPPADMMDevice.addCancelButtonToNotification(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING);
			} else {
				// Non-empty batches are appended to the open record list before progress is
				// reported.
				mAPPADMMDevice.attachRecordReading(readings);
			}

			mAPPADMMDevice.sendMessage_OnNewLogDataDownloaded(mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), mReadingReceiver.getRecordingType());

			// On completion the link is closed only for a background device; a foreground
			// connection stays up.
			if (mReadingReceiver.isTransmissionCompleted()) {
				mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.download_completely), mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount());
				mReadingReceiver = null;
				if (mAPPADMMDevice.isBackgroundDevice())
				{
					mAPPADMMDevice.disconnectBTDevice();
				}
				return false;
			}

			// A null text updates only the progress numbers of the notification.
			mAPPADMMDevice.notifyDownloadNotification(null, mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount());

			mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
			return true;
	    }

    	// Reached when no receiver exists, for example after a cancel.
    	return false;
    }

	/**
	 * The record list is created before the receiver. Failure at either step aborts with
	 * ERROR_CODE_ERROR and a termination notice. A null or empty name becomes "NoName".
	 */
	private void startDownloadLogData(String recordName, int recordingType) {
        if (!isLogDataAvailable(recordingType)) {
        	mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR, 0, 0, recordingType);
			return;
	    }

        stopGetReadingContinuously();
    	mAPPADMMDevice.stopRecordByApp();
        if (recordName == null || recordName.equals(""))
        {
        	mAPPADMMDevice.setRecordListName("NoName");
        }
        else
        {
        	mAPPADMMDevice.setRecordListName(recordName);
        }

    	mAPPADMMDevice.createNotificationBuilder(mContext.getString(getDownloadingMessageStringID(mAPPADMMDevice.getModelID(), recordingType)));
        if (mAPPADMMDevice.createNewRecordList(mAPPADMMDevice.getRecordListName()
				, SQLITEDAO_RECORDING_TYPE_CONVERTER[recordingType], 0) == false)
        {
            mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.download_process_is_terminated), -1, 0);
        	mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR, 0, 0, recordingType);

        	return;        	
        }

        // A receiver that already exists is reused rather than replaced.
        if (mReadingReceiver == null) {
			mReadingReceiver = createReadingReceiver(recordingType);
        }

        if (mReadingReceiver == null)
        {
        	mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.download_process_is_terminated), -1, 0);
        	mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR, 0, 0, recordingType);

        	return;
        }
        
        // After preparing, only the first command is sent here; each reply then comes back through
        // onDataReceived to processReadEEPROMCMD.
        mReadingReceiver.prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG);
    	mAPPADMMDevice.notifyDownloadNotification("", - 1, 0);
        mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
	}

	/**
	 * A null recordType means list info, built with a receiver for type 3; a non-null one means
	 * single info for that type. The module type is set on both the DI1002 module and its
	 * receiver, and no command is sent here.
	 */
	private void startDownloadDi1002ListInfo(Integer recordType) {
		if (mReadingReceiver == null) {
			if (recordType == null)
				mReadingReceiver = createReadingReceiver(3);
			else
				mReadingReceiver = createReadingReceiver(recordType);
		}

		if (this instanceof APPADMMModule_DI1002) {
			DataLogReceiver_DI1002.ModuleType type = DataLogReceiver_DI1002.ModuleType.LIST_INFO;
			if (recordType == null) {
				((APPADMMModule_DI1002)this).setModuleType(type);
			}
			else
			{
				type = DataLogReceiver_DI1002.ModuleType.SINGLE_INFO;
				((APPADMMModule_DI1002)this).setModuleType(type);
			}
		}

		if (mReadingReceiver instanceof DataLogReceiver_DI1002) {
			DataLogReceiver_DI1002 receiver = (DataLogReceiver_DI1002)(mReadingReceiver);
			if (recordType == null)
				receiver.setModuleType(DataLogReceiver_DI1002.ModuleType.LIST_INFO);
			else
				receiver.setModuleType(DataLogReceiver_DI1002.ModuleType.SINGLE_INFO);
		}
		mReadingReceiver.prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG);
	}

	/**
	 * The base returns null, which makes every download fail with ERROR_CODE_ERROR.
	 */
	ReadingReceiver createReadingReceiver(int recordingType) {
		return null;
	}

    /**
     * The base accepts no recording type, so both handleMessage and startDownloadLogData reject
     * every download.
     */
    boolean isLogDataAvailable(int recordingType) {
		return false;
    }

    /**
     * Returns 0 when no message matches. For example, model 4 with type 2 gives the auto save
     * text, while model 9 with type 2 breaks out and gives 0. Model 29 returns 0 directly for
     * types outside 3 to 13.
     */
    public static int getDownloadingMessageStringID(int modelID, int recordingType) {
        switch (modelID) {
            case 2:
            case 4:
            case 6:
            case 1536:
        		switch (recordingType) {
        			case 1:
        				return R.string.downloading_data_log;
 
        			case 2:
        				return R.string.downloading_auto_save;            

                }
                return 0;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 28:
            	switch (recordingType) {
        			case 1:
        				return R.string.downloading_data_log;
            	}
            	break;
            	
            case 23:
            	switch (recordingType) {
            		case 4:
            		case 5:
            		case 6:
            		case 7:
            		case 14:
            		case 15:
            			return R.string.downloading_saved_data;

            	}
            	break;

			case 29:
				switch (recordingType) {
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						return R.string.downloading_saved_data;
					default:
						return 0;
				}

            case 30:
            	switch (recordingType) {
	            	case 1:
	            		return R.string.downloading_data_log;

            		case 2:
            			return R.string.downloading_saved_data;
            	}
            	break;
        }

        return 0;
    }
    
    /**
     * Models 23, 29 and 9984 get a module in newInstance but are not listed here.
     */
    public static boolean isDataLogSupported(int modelID) {
        switch (modelID) {
            case 2:
            case 4:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 28:
            case 30:
            case 1536:
                return true;

            default:
                return false;
        }
    }

    /**
     * Model 29 is listed here but not in isDataLogSupported.
     */
    public static boolean isMemoryLogSupported(int modelID) {
        switch (modelID) {
            case 2:
            case 4:
            case 6:
            case 1536:
            case 29:
		    case 30:
                return true;

            default:
                return false;
        }
    }
    
    /**
     * Any type not listed, such as 1 or 12, falls to the data log label.
     */
    public static int getRecordingTypeStringID(int recordingType) {
        switch (recordingType) {
	        case 0:
	        case 6:
	        case 7:
				return R.string.recorded_by_app;

        	case 2:
        	case 3:
        	case 4:
        	case 5:
        	case 8:
			case 9:
			case 10:
			case 11:
        		return R.string.MEMORY;
        		
        	default:
        		return R.string.data_log;
        }
    }
    
}
