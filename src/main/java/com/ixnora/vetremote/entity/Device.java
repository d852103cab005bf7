package com.ixnora.vetremote.entity;

import java.io.Serializable;

/**
 * Serializable settings snapshot; changing fields needs care since serialVersionUID is fixed.
 */
public class Device implements Serializable {

	private static final long serialVersionUID = -7433510787303225289L;
	public int id;// 索引id
	public int modle; // 模式
	public int temp; // 温度
	public int wind; // 风量
	public int timerHour; // 定时时间-时
	public int timerMinute;// 定时时间-分
	public int timerSecond;// 定时时间-秒
	public int alermHour; // 定时闹钟设置-时
	public int alermMinute;// 定时闹钟设置-分
	public int alermStatus;// 定时闹钟设置-状态，是否使能
	public int isQuiet; //是否静音
	public int customtemp;//自定义温度
	/**
	 * Every other field is left at Java's default of zero.
	 */
	public Device(){
		this.id=0;
	}


}
