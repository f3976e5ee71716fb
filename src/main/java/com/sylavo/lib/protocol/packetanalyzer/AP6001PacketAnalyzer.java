package com.sylavo.lib.protocol.packetanalyzer;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * 
 * Class <code>AP6001PacketAnalyzer</code>
 * Packet Analyzer class for AP6001 series devices
 * Special packet format for devices such as AP6001 series
 * 
 */
public class AP6001PacketAnalyzer extends PacketAnalyzer{

	/** Specified data byte for device data */
	private byte[] mSpecifiedDataBuffer = null;

	/**
	 * Analyzing packet data for special device command and data (for devices such as AP6001 series)
	 */
	@Override
	public void analyzePacket(byte[] data){
		// Bytes 2 and 4, and bytes 3 and 5, must be bitwise complements, because a signed byte
		// plus its complement is -1. Bytes 6 and 7 must be 0x01 and 0xFE. The packet needs at
		// least 23 bytes for the 15-byte copy from offset 8.
		if( (data[2] + data[4] == -1) && (data[3] + data[5] == -1) && (data[6] == (byte)0x01) && (data[7] == (byte)0xFE) ){
			// The buffer is reused when one of the right size exists.
			if( (mSpecifiedDataBuffer == null) || (mSpecifiedDataBuffer.length != 15) )
				mSpecifiedDataBuffer = new byte[15];
			
			System.arraycopy(data, 8, mSpecifiedDataBuffer, 0, 15);
		}else
			mSpecifiedDataBuffer = null;
	}

	/**
	 * Getting current value of output current for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getOutputCurrent_AP6001(){
		// Offsets 2 to 13 hold six 2-byte values: the current at 2, 10 and 12, and the voltage at
		// 4, 6 and 8.
		ReadingInfo reading = getReadingFromBuffer_AP6001(2);
		
		if(reading != null){
			reading.setFunctionIndex(10);
			reading.setUnitIndex(4);
			reading.setScale(0);
			
			return reading;
		}
		
		return null;
	}
	
	/**
	 * Getting maximum value of output current for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getMaxOutputCurrent_AP6001(){
		ReadingInfo reading = getReadingFromBuffer_AP6001(10);
		
		if(reading != null){
			reading.setFunctionIndex(10);
			reading.setUnitIndex(4);
			reading.setScale(0);
			
			return reading;
		}

		return null;
	}
	
	/**
	 * Getting minimum value of output current for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getMinOutputCurrent_AP6001(){
		ReadingInfo reading = getReadingFromBuffer_AP6001(12);
		
		if(reading != null){
			reading.setFunctionIndex(10);
			reading.setUnitIndex(4);
			reading.setScale(0);
			
			return reading;
		}
		
		return null;
	}
	
	/**
	 * Getting current value of output voltage for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getOutputVoltage_AP6001(){
		ReadingInfo reading = getReadingFromBuffer_AP6001(4);
		
		if(reading != null){
			reading.setFunctionIndex(2);
			reading.setUnitIndex(1);
			reading.setScale(2);
			
			return reading;
		}
		
		return null;
	}
	
	/**
	 * Getting maximum value of output voltage for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getMaxOutputVoltage_AP6001(){
		ReadingInfo reading = getReadingFromBuffer_AP6001(6);
		
		if(reading != null){
			reading.setFunctionIndex(2);
			reading.setUnitIndex(1);
			reading.setScale(2);
			
			return reading;
		}
		
		return null;
	}
	
	/**
	 * Getting minimum value of output voltage for special device data (for devices such as AP6001 series)
	 */
	public ReadingInfo getMinOutputVoltage_AP6001(){
		ReadingInfo reading = getReadingFromBuffer_AP6001(8);
		
		if(reading != null){
			reading.setFunctionIndex(2);
			reading.setUnitIndex(1);
			reading.setScale(2);
			
			return reading;
		}
		
		return null;
	}
	
	/**
	 * Getting battery level for special device data (for devices such as AP6001 series)
	 */ 
	public byte getBatteryLevel_AP6001(){
		// Without a valid packet the level is reported as 3.
		if(mSpecifiedDataBuffer == null)
			return 3;
		else
			return mSpecifiedDataBuffer[14];
	}
	
	/**
	 * Getting status of smart output mode for special device data (for devices such as AP6001 series)
	 */ 
	public boolean isSmartOutputMode_AP6001(){
		if(mSpecifiedDataBuffer == null)
			return false;
		else{
			// Smart output mode is bit 0 of the first data byte.
			if( (mSpecifiedDataBuffer[0] & 0x01) == 1)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Getting buffer byte array from special buffer data to a <code>Reading</code> formate
	 * @param offset Offset of the buffer
	 * @return Reading value in <code>Reading</code> formate
	 */
	private ReadingInfo getReadingFromBuffer_AP6001(int offset){
		if(mSpecifiedDataBuffer == null)
			return null;
		else{
			ReadingInfo reading = new ReadingInfo();
			byte[] modifyBuffer = new byte[4];

			// The high byte is at offset and the low byte at offset+1. They are stored low byte
			// first, with bytes 2 and 3 carrying the sign. For example, 0xFF 0x38 gives -200.
			modifyBuffer[0] = mSpecifiedDataBuffer[offset+1];
			modifyBuffer[1] = mSpecifiedDataBuffer[offset];
			
			// Sign extension follows bit 7 of the high byte.
			if( (mSpecifiedDataBuffer[offset] & 0x80) == 0 ){
				modifyBuffer[2] = 0x00;
				modifyBuffer[3] = 0x00;
			}else{
				modifyBuffer[2] = (byte)0xFF;
				modifyBuffer[3] = (byte)0xFF;
			}
			
			reading.setReading(byteArrayToInt(modifyBuffer));
			reading.setReadingType(0);
			reading.setReadingIsHold(false);
			reading.setReadingIsRelative(false);
			
			return reading;
		}
	}

	@Override
	public boolean isCommandCodeSupported(byte commandCode) {return false;}

}
