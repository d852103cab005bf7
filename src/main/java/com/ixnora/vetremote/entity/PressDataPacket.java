/*
 * Holds a seven-byte packet as public fields: a leading marker of 1, command, mode and time bytes,
 * then a fixed 0x0A.
 */
package com.ixnora.vetremote.entity;

import java.io.Serializable;

public class PressDataPacket implements Serializable {

	private static final long serialVersionUID = 1L;

	public byte START=0x01;
	public byte command=0x00;
	public byte model=0x00;
	public byte hour=0x00;
	public byte minute=0x00;
	public byte second=0x00;
	public byte constValue=0x0A;
	
}
