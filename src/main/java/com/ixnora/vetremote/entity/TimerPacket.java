/*
 * Holds timer and alarm settings as single-byte public fields between a leading marker of 2 and a
 * fixed trailing 0x0A.
 */
package com.ixnora.vetremote.entity;

import java.io.Serializable;

public class TimerPacket implements Serializable {

	private static final long serialVersionUID = 1L;

	public byte START = 2;
	public byte haveTimer = 0;
	public byte alermHour = 0;
	public byte alermMinute = 0;
	public byte hour = 0;
	public byte minute = 0;
	public byte second = 0;
	public byte constValue = 0x0A;
	

}
