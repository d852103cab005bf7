package com.ixnora.vetremote.entity;

/**
 * Debug readings from the device; each field keeps the width its value is stored in.
 */
public class DebugPacket {
	public byte NTC1;// //NTC1 temp
	public byte NTC2;// //NTC2 temp
	public byte amb_temp;// //NTC1 转换后的温度
	public byte act_temp;// //NTC2 转换后的温度
	public byte hose_offset;// //管温与环境的偏差
	public short temp_demand;// //demand temp value
	public short temp_actual;// //actrat temp value
	public byte HeatPWM;//	//heat PWM value
	public short fan_drive;// //fan  PWM value
	public short fan_demand;// //fan demand value
	public short fan_actual;// //fan actrat value
	public short i_error;
	/**
	 * Wider int field for the running time, unlike the byte and short readings.
	 */
	public int hightimer;// //当前的运行时间     
}
