package com.sylavo.lib.protocol.packetanalyzer;

/**
 * Class <code>BatteryLifePacketAnalyzer</code>
 * Packet Analyzer class for battery life command
 * 
 */
public class BatteryLifePacketAnalyzer extends PacketAnalyzer{

	/** Battery life type */
	private int mBatteryLifeType = 0;
	
	/** Battery life */
	private int mBatteryLife = 0;

	/**
	 * Analyzing packet data for battery life data
	 */
	@Override
	public void analyzePacket(byte[] data){
		// Both bytes are sign-extended, so raw values above 0x7F read as negative. The packet
		// needs at least 6 bytes.
		mBatteryLifeType = data[4];
		mBatteryLife = data[5];
	}
	
	/**
	 * Getting battery life type from analyzed data 
	 * @return Battery life type
	 */
	public int getBatteryLifeType(){
		return mBatteryLifeType;
	}
	
	/**
	 * Getting battery life from analyzed data 
	 * @return Battery life 
	 */
	public int getBatteryLife(){
		return mBatteryLife;
	}

	@Override
	public boolean isCommandCodeSupported(byte commandCode) {return false;}
}
