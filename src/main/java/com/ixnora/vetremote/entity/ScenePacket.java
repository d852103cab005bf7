/*
 * Holds one scene's settings as single-byte public fields between a leading marker of 3 and a
 * fixed trailing 0x0A, with every setting starting at zero.
 */
package com.ixnora.vetremote.entity;

import java.io.Serializable;

public class ScenePacket implements Serializable {

	private static final long serialVersionUID = 1L;

	public byte START=0x03;
	public byte model=0x00;
	public byte temp=0x00;
	public byte wind=0x00;
	public byte timerHour=0x00;
	public byte timerMinute=0x00;
	public byte timerSecond=0x00;
	public byte alermHour=0x00;
	public byte alermMinute=0x00;
	public byte isALerm=0x00; 
	public byte isQuiet=0x00; 
	public byte constValue=0x0A;


}
