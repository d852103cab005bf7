/*
 * Runs a timer that checks once a minute whether the current hour and minute equal those held in
 * the shared Alerm instance, and on a match posts a message to the handler a bound client has set.
 * Clients reach the service through MyBinder to assign that handler, and unbinding cancels the
 * timer.
 */
package com.ixnora.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixnora.util.Alerm;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlermService extends Service {

	public class MyBinder extends Binder {
		public AlermService getAlermService() {
			return AlermService.this;
		}
	}

	private MyBinder myBinder = new MyBinder();
	private Timer timer;
	/**
	 * Assigned by a bound client; while it is null, a matched alarm time posts nothing.
	 */
	public Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		timer= new Timer();
		// checks once a minute whether the alarm time has been reached
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				System.out.println("servcie is going on!");
				System.out.println("timer hour !"+Alerm.getIntance().hour);
				// Because hour and minute start at -1, which no clock reading equals, nothing
				// fires until Alerm is set; with a 60-second period, the match is normally hit
				// once during the alarm minute.
				if(Alerm.getIntance().hour==currentHour
						&&Alerm.getIntance().minute==currentMinute) sendTimerChangeBroadcast();
			}
		},0,60000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Cancelling stops the minute checks, and a new Timer is only created in onCreate.
		if(timer!=null) timer.cancel();
		return super.onUnbind(intent);
	}

	private void sendTimerChangeBroadcast() {
		System.out.println("通知已发送!");
		Message message = new Message();
		message.obj="闹钟开启";
		// Receivers tell this message apart by its what value of 10.
		message.what=10;
		if(handler!=null) handler.sendMessage(message);
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}
}
