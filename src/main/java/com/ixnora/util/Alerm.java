/*
 * Holds one lazily created alarm time shared across the process, with -1 meaning unset.
 */
package com.ixnora.util;

public class Alerm {

	public int hour = -1;
	public int minute = -1;
	public String am;
	private Alerm()
	{
		
	}
	private static Alerm alerm;
	public  static Alerm getIntance()
	{
		if(alerm==null)
			alerm=new Alerm();
		return alerm;
	}
	
}
