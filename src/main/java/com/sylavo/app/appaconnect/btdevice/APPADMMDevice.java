/*
 * Drives a meter connected over Bluetooth GATT with the APPA protocol, sending queued commands one
 * at a time and matching each to its parsed reply. sendProtocolCMD appends to mPendingCommandList,
 * and sendPendingCMD sends the head only when the Bluetooth module is idle and no reply is
 * awaited. sendAPPAProtocolCMD records the control code and arms a countdown that
 * isResponseTimeout runs down and uses to resend. onReceivingData posts bytes to onDataReceived,
 * which stores information, battery and version fields, creates the model-specific module after an
 * information reply, and lets the module or the queue send the next command. Most other messages
 * and actions are handed to mDMMModule, and the sendMessage_ helpers pack results into Bundles for
 * the superclass's sendMessage.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.sylavo.app.appaconnect.ModelNameList;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.BatteryLifePacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.ProtocolVersionPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.VersionPacketAnalyzer;

import java.util.ArrayList;
import java.util.List;

public class APPADMMDevice extends DMMDevice {

	private static final String TAG = APPADMMDevice.class.getSimpleName();
	
	/**
	 * Stays null until the first information reply, and is replaced whenever a later information
	 * reply reports a different model ID.
	 */
	protected APPADMMModule mDMMModule = null;
	private final APPAProtocol mProtocol = new APPAProtocol();
	
	private int mWorkingMode = 0;
	private int mOEMcode = 0;
	private int mModelID = 0;
	private int mFirmwareVersion = 0;

	/**
	 * Counted in calls to isResponseTimeout, not in time units: armed at 3, the third call brings
	 * it to zero and fires the timeout.
	 */
	private static final int DEFAULT_RESPONSE_TIMEOUT = 3;
	/**
	 * Number of resends after the first send; on the next expiry isResponseTimeout gives up and
	 * returns true.
	 */
	private static final int DEFAULT_MAX_WAITING_RESPONSE_LOOP = 3;
	/**
	 * Zero means no countdown is running, so isResponseTimeout does nothing.
	 */
	private int mWaitingResponse = 0;
	private int mWaitingResponseLoop = 0;
	/**
	 * Private copy of the last written packet, reused both to resend on timeout and for the
	 * packet-sent report.
	 */
	private byte[] mLastSentPacket = null;
	
	/**
	 * Zero disables the periodic battery read in onExecuteRepeatedDeviceAction; a battery-life
	 * reply with a nonzero type turns it on.
	 */
	private int mBatteryLifeType = 0;
	/**
	 * The counter must exceed this value, so with 20 the battery is read on every 21st repeated
	 * action.
	 */
	protected static final int READ_BATTERY_MAX_COUNTER = 20;
	protected int mReadBatteryCounter = 0; 

	/**
	 * FIFO of raw packets; byte index 2 of each holds the control code, so every packet needs at
	 * least three bytes.
	 */
	private final List<byte[]> mPendingCommandList = new ArrayList<>();
	
	private Handler mHandler;
	
	/** Call by Super class **/
	@Override
	protected void onGattConnected() {
		super.onGattConnected();
		// Until this handler exists, onReceivingData drops incoming data.
		mHandler = new Handler(mContext.getMainLooper());
	}
	
	/** Call by Super class **/
	@Override
	protected void onGattDisconnected() {
		if (mDMMModule != null) {
			mDMMModule.onDisconnected();
		}

		// Clearing the handler before the superclass runs means data arriving after disconnection
		// is dropped instead of parsed against the reset protocol state.
		mProtocol.reset();
		mHandler = null;
		super.onGattDisconnected();
	}
	
	@Override
	public boolean isResponseTimeout() {
		// Only a nonzero counter is decremented, and the timeout fires on the call that takes it
		// to zero, e.g. 3, 2, 1, 0 on the third call.
		if (mWaitingResponse != 0 && --mWaitingResponse == 0) {
			Log.e(TAG, "Time out: " + mWaitingResponseLoop + ", Last Control Code: " + mProtocol.getLastControlCode());
			// Loop counts 0, 1 and 2 each lead to a resend, raising it to 3; the next expiry
			// resets it and reports the timeout.
			if (mWaitingResponseLoop == DEFAULT_MAX_WAITING_RESPONSE_LOOP) {
				mWaitingResponseLoop = 0;
				/** Time out on the information command, Wrong device **/
				if (mProtocol.getLastControlCode() == 0) {
					onWrongDevice();
				}
				return true;
			}
			else {
				++mWaitingResponseLoop;
				Log.e(TAG, "Resend command " + mProtocol.getLastControlCode());
				
				// The busy flags are cleared so the guard in sendAPPAProtocolCMD passes; a
				// successful resend re-arms the countdown, and only a refused resend reports a
				// timeout.
				mBTModule.setDataTransferring(false);
				mProtocol.setWaitingForResponse(false);
				mProtocol.clearReceivingBuffer();
				return !sendAPPAProtocolCMD(mLastSentPacket);
			}
		}
		return false;
	}

	@Override
	protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
		super.onGattCharacteristicWrite(characteristic);
		// Reports mLastSentPacket, the packet most recently passed to writeData.
		if (isPacketSentReportActivated()) {
			reportPacketSent(mLastSentPacket);
		}
	}
	
	/** Call by Super class **/
	@Override
	public void finishBTModuleInitialization() {
		// The information reply is what creates mDMMModule, so this is queued before any
		// model-specific command.
		sendDmmInformationCMD();
	}

	/** Call by Super class **/
	@Override
	public void onReceivingData(final byte[] data) {
		/** Hand the data over to the main looper **/
		if (mHandler != null) {
			// Posts run in order on the main looper, so received chunks reach the protocol buffer
			// in arrival order.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onDataReceived(data);
				}
			});
		}
	}
	
	public int getModelID() {
		return mModelID;
	}
	
	public int getFirmwareVersion() {
		return mFirmwareVersion;
	}

	/** run in main thread **/
	public void onDataReceived(byte[] data) {
		mProtocol.pushDataToReceivingBuffer(data);
		// Results 0 and 6 are fully handled replies, and 7 and 8 go to the module; any other
		// result does nothing here, so the response countdown keeps running.
		final int resultMessage = mProtocol.analyzeReceivingBuffer();
		
		switch(resultMessage) {
		case 0:
		case 6:
			// Clearing the waiting state first is what lets sendPendingCMD at the end of this case
			// send.
			resetWaitingResponse();
			Log.i(TAG, String.format("OnReceivingData 0x%x", mProtocol.getLastControlCode()));
			
			if (isPacketReceivedReportActivated()) {
				reportPacketReceived(mProtocol.getReceivedPacket());
			}
			switch (mProtocol.getLastControlCode()) {
			case 0: // information
				final InfoPacketAnalyzer infoPacket = 
					(InfoPacketAnalyzer) mProtocol.getPacketAnalyzer();
				if (infoPacket != null) {
					mFirmwareVersion = infoPacket.getFirmwareVersion();
					mWorkingMode = infoPacket.getWorkingMode();
					mOEMcode = infoPacket.getOEMCode();
					// A repeated information reply for the same model only refreshes firmware,
					// working mode and OEM code; the module, database row and information message
					// are redone only on a model change or when there is no module yet.
					if (mModelID != infoPacket.getModelID() ||
						mDMMModule == null) {
						mModelID = infoPacket.getModelID();
						// The module shares this protocol object, so both see the same receive
						// buffer and last control code.
						mDMMModule = APPADMMModule.newInstance(this, mContext, mProtocol);
						saveAPPABTDeviceInfoIntoDatabase();
						enableRepeatedDeviceAction();
						sendMessage_OnDMMInformation();
					}
				}
				break;
			case 3: // protocol version
				sendMessage_OnProtocolVersionReceived();
				break;
			case 4: // battery life
				final BatteryLifePacketAnalyzer batteryLifePacket = 
					(BatteryLifePacketAnalyzer) mProtocol.getPacketAnalyzer();
				if (batteryLifePacket != null) {
					// A nonzero type stored here starts the periodic battery reads.
					mBatteryLifeType = batteryLifePacket.getBatteryLifeType();
				}
				sendMessage_OnBatteryLifeReceived();
				break;
			case 6: // versions
				final VersionPacketAnalyzer versionPacket = 
					(VersionPacketAnalyzer) mProtocol.getPacketAnalyzer();
				if (versionPacket != null) {
					// Only version type 2 updates the firmware version; any other type is ignored.
					switch (versionPacket.getVersionType()) {
					case 2:
						mFirmwareVersion = versionPacket.getVersions();
						break;
					}
				}
				break;
			}
			
			// This uses mDMMModule, which is created in the information branch above. When there is
			// no module yet, or it does not send a follow-up itself, the next queued command goes out.
			if (mDMMModule == null || !mDMMModule.onDataReceived()) {
				if (sendPendingCMD()) {
					Log.i(TAG, "DMMModule.onDataReceived() send pending CMD");
				}
				else {
					Log.i(TAG, "DMMModule.onDataReceived() send no pending CMD");
				}
			}
			
			break;
		case 8:
			resetWaitingResponse();
			if (mDMMModule != null) {
				mDMMModule.onCommandRejected();
			}
			break;
		case 7:
			resetWaitingResponse();
			if (mDMMModule != null) {
				mDMMModule.onCommandAccepted();
			}
			break;
		}
	}

	/**
	 * Clears both the countdown and the resend loop so that isResponseTimeout stays idle until the
	 * next send.
	 */
	void resetWaitingResponse() {
		mWaitingResponseLoop = 0;
		mWaitingResponse = 0;
		if (mBTModule != null) {
			mBTModule.setDataTransferring(false);
		}
		mProtocol.setWaitingForResponse(false);
	}
	
	private void sendMessage_OnDMMInformation() {
		// Reads the analyzer again, so it must be called while the information reply is still the
		// latest parsed packet, as in the information branch.
		final InfoPacketAnalyzer infoPacket = 
			(InfoPacketAnalyzer) mProtocol.getPacketAnalyzer();

		if (infoPacket != null) {
			Bundle data = new Bundle();
			data.putString(BUNDLE_MODEL_NAME, infoPacket.getModelName());
			data.putString(BUNDLE_SERIAL_NUMBER, infoPacket.getSerialNumber());
			data.putInt(BUNDLE_FIRMWARE_REVISION, infoPacket.getFirmwareVersion());
			data.putInt(BUNDLE_MODEL_ID, infoPacket.getModelID());
			
			sendMessage(MSG_ON_DMM_INFORMATION, data);
		}
	}
	
	void sendMessage_OnDMMReading(Bundle data) {
		sendMessage(MSG_ON_DMM_READING, data);
	}

	void sendMessage_OnProtocolVersionReceived() {
		final ProtocolVersionPacketAnalyzer protocolPacket = 
			(ProtocolVersionPacketAnalyzer) mProtocol.getPacketAnalyzer();
		if (protocolPacket != null) {
			Bundle data = new Bundle();
			data.putString(BUNDLE_PROTOCOL_VERSION, 
					protocolPacket.getSupportedProtocolVersion());
			sendMessage(MSG_ON_PROTOCOL_VERSION_RECEIVED, data);
		}
	}
	
	void sendMessage_OnBatteryLifeReceived() {
		final BatteryLifePacketAnalyzer batteryLifePacket =
			(BatteryLifePacketAnalyzer) mProtocol.getPacketAnalyzer();
		if (batteryLifePacket != null) {
			Bundle data = new Bundle();
			data.putInt(BUNDLE_BATTERY_LIFE_TYPE, batteryLifePacket.getBatteryLifeType());
			data.putInt(BUNDLE_BATTERY_LEVEL, batteryLifePacket.getBatteryLife());
			sendMessage(MSG_ON_BATTERY_LIFE_RECEIVED, data);
		}
	}
	
	void sendMessage_OnLogInfoDownloaded(int recordingType, int recordingAmount, int recordingRate) {
		Bundle data = new Bundle();
		data.putInt(BUNDLE_RECORDING_AMOUNT, recordingAmount);
		data.putInt(BUNDLE_RECORDING_RATE, recordingRate);
		data.putInt(BUNDLE_RECORDING_TYPE, recordingType);
		sendMessage(MSG_ON_DMM_LOG_INFO_DOWNLOADED, data);
	}
	
	void sendMessage_OnNewLogDataDownloaded(int recordingAmount, int recordingCount, int recordingType) {
		Bundle data = new Bundle();
		// The record list ID comes from the superclass, so the receiver can tie the progress to a
		// stored recording.
		data.putLong(BUNDLE_RECORDING_ID, getRecordListID());
		data.putInt(BUNDLE_RECORDING_AMOUNT, recordingAmount);
		data.putInt(BUNDLE_RECORDING_COUNT, recordingCount);
		data.putInt(BUNDLE_RECORDING_TYPE, recordingType);
		sendMessage(MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED, data);
	}
	
	/**
	 * This shares MSG_ON_DMM_LOG_INFO_DOWNLOADED with sendMessage_OnLogInfoDownloaded and adds
	 * IsDownloadListInfoFinish.
	 */
	void sendMessage_OnDownloadedListInfo(int recordingType, int recordingAmount, int recordingRate, boolean isFinish) {
		Bundle data = new Bundle();
		data.putInt(BUNDLE_RECORDING_AMOUNT, recordingAmount);
		data.putInt(BUNDLE_RECORDING_RATE, recordingRate);
		data.putInt(BUNDLE_RECORDING_TYPE, recordingType);
		data.putBoolean(BUNDLE_DOWNLOAD_LIST_INFO_FINISH_MODE, isFinish);
		sendMessage(MSG_ON_DMM_LOG_INFO_DOWNLOADED, data);
	}
	
	void sendMessage_OnDownloadError(int errorCode, int recordingAmount, int recordingCount, int recordingType) {
		Bundle data = new Bundle();
		data.putLong(BUNDLE_RECORDING_ID, getRecordListID());
		data.putInt(BUNDLE_RECORDING_AMOUNT, recordingAmount);
		data.putInt(BUNDLE_RECORDING_COUNT, recordingCount);
		data.putInt(BUNDLE_RECORDING_TYPE, recordingType);
		data.putInt(BUNDLE_ERROR_CODE, errorCode);
		sendMessage(MSG_ON_DOWNLOAD_ERROR, data);
	}
	
	void sendMessage_OnDownHarmonics(float thd, float[] harmonicsData) {
		Bundle data = new Bundle();
		data.putFloat(BUNDLE_THD, thd);
		data.putFloatArray(BUNDLE_HARMONICS, harmonicsData);
		sendMessage(MSG_ON_DMM_HARMONICS, data);
	}
	
	void sendMessage_OnAP6001SpecifiedDataReceived(Bundle data) {
		sendMessage(MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED, data);
	}

	void sendMessage_OnOTAStatusReceived(int modeStatus, int progress) {
		Bundle data = new Bundle();
		data.putInt(BUNDLE_OTA_STATUS, modeStatus);
		data.putInt(BUNDLE_OTA_PROGRESS, progress);
		sendMessage(MSG_ON_OTA_STATUS_RECEIVED, data);
	}

	void sendMessage_OnNewFirmwareAvailable() {
		// Sent with a null Bundle, since the message carries no data.
		sendMessage(MSG_ON_NEW_FIRMWARE_AVAILABLE, null);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// MSG_GET_DMM_INFORMATION re-requests device information. Other messages go to the module
		// first, and only unhandled ones reach the superclass.
		case MSG_GET_DMM_INFORMATION:
			sendDmmInformationCMD();
			break;
		
		default:
			if (mDMMModule == null || !mDMMModule.handleMessage(msg)) {
				super.handleMessage(msg);
			}
			break;
		}
	}
	
	@Override
	protected int getRecordingTypeOfRecordByApp() {
		// Reports recording type 0 when no module exists yet.
		return mDMMModule != null ? mDMMModule.getRecordingTypeOfRecordByApp() :
							0;
	}
	
	@Override
	protected void onRecordNewReadingByApp() {
		// Requires mDMMModule to have been created by an information reply; the overrides down to
		// stopTransferringData call it without a null check.
		mDMMModule.onRecordNewReadingByApp(mProtocol);
	}

	@Override
	protected boolean isRecordByAppAvailable() {
		return mDMMModule.isReadingModeAvailable() && !mDMMModule.isLogDownloadMode();
	}

	@Override
	public boolean isBackgroundActionExecuting() {
		return mDMMModule.isBackgroundActionExecuting();
	}

	@Override
	public void stopTransferringData() {
		mDMMModule.stopTransferringData();
	}

	@Override
	protected String getDefaultModelName() {
		// The model ID is used directly as an index, so it must lie within MODEL_NAME_LIST.
		return ModelNameList.MODEL_NAME_LIST[getModelID()];
	}

	@Override
	protected void onExecuteRepeatedDeviceAction() {
		if (mDMMModule != null) {
			mDMMModule.onExecuteRepeatedDeviceAction();
		}
		// The counter only advances while a nonzero battery type is known, because of the
		// short-circuit.
		if (mBatteryLifeType != 0 && ++mReadBatteryCounter > READ_BATTERY_MAX_COUNTER) {
			mReadBatteryCounter = 0;
			sendReadBatteryLifeCMD();
		}
		// Each repeated action also retries the queue, which sends commands that were refused
		// earlier because the link was busy.
		if (mBTModule != null && sendPendingCMD()) { 
			Log.i(TAG, "Send a pending command in onExecuteRepeatedDeviceAction()");
		}
	}
	
	public void sendProtocolCMD(byte[] sendingCommand) {
		mPendingCommandList.add(sendingCommand);
		Log.i(TAG, String.format("Add 0x%x, Pending Amount: %d", sendingCommand[2], mPendingCommandList.size()));
		sendPendingCMD();
	}
	
	public boolean sendPendingCMD() {
		// Sends only when the queue has a command, the Bluetooth module (if present) is not
		// transferring, and no reply is awaited.
		if (!mPendingCommandList.isEmpty() && 
			(mBTModule == null || !mBTModule.isDataTransferring()) && 
			 !mProtocol.isWaitingForResponse()) {
			byte[] command = mPendingCommandList.remove(0);
			if (command != null) {
				if (!sendAPPAProtocolCMD(command)) {
					// A refused command goes back to the head of the queue, so command order is
					// kept; a null entry is removed and dropped.
					mPendingCommandList.add(0, command);
					Log.i(TAG, String.format("Can't send 0x0%x, Pending Amount: %d", command[2], mPendingCommandList.size()));
				}
				else {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean sendAPPAProtocolCMD(byte[] sendingCommand) {
		if (mBTModule != null && 
			mBTModule.isTransmissionAvailable() && 
		    !mBTModule.isDataTransferring() && 
		    !mProtocol.isWaitingForResponse()) {
			// The control code is recorded before the write so the reply and any timeout are
			// matched to this command.
			mProtocol.setLastControlCode(sendingCommand[2]);
			// Cloned so that later changes to the caller's array do not alter what gets resent.
			mLastSentPacket = sendingCommand.clone();
			// The response countdown is armed only when the write was accepted. A refused write
			// returns false, so the command is kept and sent again.
			if (!mBTModule.writeData(mLastSentPacket)) {
				return false;
			}
			mProtocol.setWaitingForResponse(true);
			// Arms the countdown that isResponseTimeout runs down.
			mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
			Log.i(TAG, String.format("Send 0x%x, Pending Amount: %d", sendingCommand[2], mPendingCommandList.size()));
			return true;
		}
		else {
			return false;
		}
	}
	
	public void sendDmmInformationCMD() {
		sendProtocolCMD(APPAProtocol.getReadInformationCMD());
	}

	void sendReadReadingCMD() {
		// Reading polls are queued only when nothing else is queued or in flight, so they never
		// pile up behind other commands; mBTModule must be non-null here.
		if (mPendingCommandList.isEmpty() && 
			!mBTModule.isDataTransferring() && 
			!mProtocol.isWaitingForResponse()) {
			sendProtocolCMD(APPAProtocol.getReadReadingCMD());
		}
	}
	
	void sendReadProtocolVersionCMD() {
		sendProtocolCMD(APPAProtocol.getReadProtocolVersionCMD());
	}
	
	void sendReadBatteryLifeCMD() {
		sendProtocolCMD(APPAProtocol.getReadBatteryLifeCMD());
	}

	void sendReadVersionsCMD(byte versionType) {
		sendProtocolCMD(APPAProtocol.getReadVersionsCMD(versionType));
	}
	
	void sendReadHarmonicsCMD() {
		sendProtocolCMD(APPAProtocol.getReadHarmonicsCMD());
	}

	void sendEnterOTAModeCMD() {
		sendProtocolCMD(APPAProtocol.getEnterOTAModeCMD());
	}

	void saveAPPABTDeviceInfoIntoDatabase() {
		// On Android 12 and later, a missing BLUETOOTH_CONNECT permission skips the database
		// update, since reading the device name below needs it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mContext != null &&
			ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT)
					== PackageManager.PERMISSION_DENIED) {
			return;
		}

		// A null result means no stored row, so a new one is added with status 1; otherwise only
		// the first row is compared, and each differing field is updated on its own.
		SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(getDeviceAddress());
		if (instruments == null) {
			mSQLiteDAO.addInstrument(getDeviceAddress(),
					mBluetoothGatt.getDevice().getName(), 
					getModelID(), 
					1, 
					APPADMMDevice.class.getName());
		}
		else {
			if (!instruments[0].mBTDeviceClass.equals(APPADMMDevice.class.getName())) {
				mSQLiteDAO.updateInstrumentBTDeviceClass(getDeviceAddress(), APPADMMDevice.class.getName());
			}
			if (instruments[0].mStatus != 1) {
				mSQLiteDAO.updateInstrumentStatus(getDeviceAddress(), 1);
			}
			if (instruments[0].mModel != getModelID()) {
				mSQLiteDAO.updateInstrumentModelID(getDeviceAddress(), getModelID());
			}
		}
	}

	public int getWorkingMode() {
		return mWorkingMode;
	}

	public int getOEMCode() {
		return mOEMcode;
	}
}
