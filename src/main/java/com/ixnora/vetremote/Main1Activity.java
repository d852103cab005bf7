/*
 * Main screen of a Bluetooth remote for a warmer unit. It connects to a stored, bonded device over
 * an RFCOMM socket, sends fixed-layout command, scene, alarm and custom-temperature packets, and
 * decodes status, debug and bootloader replies into the UI. connectThread opens the socket and
 * posts its result to LinkDetectedHandler, which runs on the main thread and starts readThread;
 * readThread posts each received chunk back to the handler, which routes it by its first byte.
 * Timers post connect timeouts and, after a read failure, retry the connection every 5 s. A
 * separate flasher thread updates the firmware through the bootloader by polling flashstate, which
 * decodeBootloader and the 2-second flash timer change.
 */
package com.ixnora.vetremote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixnora.service.AlermService;
import com.ixnora.util.Alerm;
import com.ixnora.util.DbHelper;
import com.ixnora.vetremote.entity.DebugPacket;
import com.ixnora.vetremote.entity.Device;
import com.ixnora.vetremote.entity.PressDataPacket;
import com.ixnora.vetremote.entity.ScenePacket;
import com.ixnora.vetremote.entity.TimerPacket;
import com.ixnora.vetremote.mycustom.MyImageView;
import com.ixnora.vetremote.parent.AActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Lint is suppressed for touch listeners that do not call performClick and for newer-API calls.
 * The class is its own touch listener for the image buttons and handles clicks by view id in
 * onClick.
 */
@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class Main1Activity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener{

	// Memory slot (1 to 3) chosen in the alarm dialog. initScenePacket uses it to pick defaults
	// when the alarm fires with no stored record, and showAlermDialog highlights the matching
	// button.
	int memory_time;
	private static final String TAG = "";
	// Firmware version bundled with the app, stored as high nibble major and low nibble minor, so
	// 0x2d is shown as "2.13". A unit that reports a lower version gets the update notice once per
	// connection.
	public static final int embeddedUpdate = 0x2d;
	// Text from the last bootloader identity reply: six characters after a 0x85 reply, or four
	// after a 0x84 reply. The flasher compares it with the expected SKU before it writes anything.
	private String BJsku;
	
	// Count of 0x80 bootloader pings since the last connect or flash run. More than four while
	// recoveryWarn is false opens the recovery dialog.
	protected int blPingCount;
	// States shared between the flasher thread and decodeBootloader. The flasher sets a pending
	// state (ENTERBL, READSKU, ERASING, FLASHING) and polls until a matching reply turns it into
	// OK or FAILED, or the flash timer turns it into TIMEOUT.
	private enum Flashstates { IDLE, ERASING, FLASHING, OK, FAILED, TIMEOUT, ENTERBL, READSKU, REBOOT, READBL};
	
	// Raw resource id passed to displayFlashWarning from the settings dialog; getUpdateVer sets it
	// to the bundled image, or to 0 when the header cannot be read.
	private int flashid;
	// isC true shows temperatures in Celsius. firstclick arms the two-press confirmation for the
	// HEPA reset.
	private boolean isC, firstclick;
	// Rows are indexed by fan speed step and columns by temperature pair; getMaxRunTime reads each
	// entry as two packed nibbles.
	private static final int[][] runtime_table ={};
	ProgressDialog flashProgressDialog;
	// nowFlashing keeps a second flasher thread from starting. havecusttemp is true only while the
	// current mode accepts a custom temperature, and it gates showTempDialog.
	private boolean nowFlashing, havecusttemp;
	// Becomes true once the HEPA dialog views exist, so checkVetData writes hour counts into them
	// only after that.
	private boolean updatehepa;
	// Version and build-flag bytes (19 and 20) of the last debug packet, shown by showInfoDialog.
	private int dbg_version ;
	private int dbg_buildflags;
	// Byte 11 of the last status packet, used as an index into ShutdownModes on the debug screen.
	private int ShutdownReason;
	private static final String[] ShutdownModes ={
			"", "", "Track", "Fast", "Slow", "", "Hyper" };
	private Dialog dialog;
	private Dialog alermDialog;
	private Dialog tempDialog,extendDialog,hepaDialog;
	private Dialog infoDialog;
	private Dialog settingsDialog;
	// True between a successful connect and any failure or shutdown. It is written from the
	// connect, read and timer threads as well as from the main thread.
	Boolean isConnected = false;
	private ProgressDialog progressDialog;
	private BluetoothDevice device;
	// The single RFCOMM socket. connectThread replaces it and closeSocket drops it. A null value
	// is how the send path and the long-press handlers detect that there is no link.
	private BluetoothSocket socket ;
	private ScenePacket scenePacket;
	private DbHelper dbHelper;
	private DebugPacket debugData;
	// Message codes for LinkDetectedHandler. MSG_CONNECT_BREAK and MSG_WRITE_EXCEPTION are both
	// -2, so the handler treats them in one case.
	public final static int MSG_DEBUG_MSG = 0;
	public final static int MSG_CONNECT_SUCCESS = 1;
	public final static int MSG_CONNECT_BREAK	= -2;
	private Timer timer;
	private Timer bondTimer;
	// The bond timeout and the connect timeout both fire after 40 seconds and post a failure
	// message to the handler.
	private static final int BOND_TIMEOUT = 40000;
	private Timer connectTimer;
	private static final int CONNECT_TIMEOUT = 40000;
	// State of the unit decoded from the last status packet. It is what the save dialog stores in
	// a memory slot and where the extend dialog reads the mode from. initScenePacket replaces it
	// with a stored record.
	private Device device2;
	private Button btn_m1, btn_m2, btn_m3, btn_cancel;
	private Button btn_fwok;
	// Set on connect success so that the first status packet afterwards shows the heat-mode toast
	// and checks the firmware version once.
	private boolean justConnected;
	// Firmware version from byte 13 of the first status packet after connecting. It gates the
	// reflash button, the extend range and the update notice.
	private int fwver;
	private MyImageView img1, img2, img3, img4, img5, img6, img7, img8;
	private ImageView img_sun, iv_thermometer;
	private TextView tv_temp, tv_flow, tv_link,tv_save;
	private TextView tv_timer, tv_atimer, tv_alabel, tv_temp_text;
	private TextView tv_custtemp, tv_custtemptxt;
	private TextView tv_info_version, tv_info_fwtype, tv_info_line, tv_info_user, tv_info_motor, tv_info_broke;
	private LinearLayout ll_info;
	TextView tv_dbg_Temp, tv_dbg_Amb, tv_dbg_PWM, tv_dbg_Dem, tv_dbg_Act, tv_dbg_Hoff, tv_dbg_Delta;
	TextView tv_dbg_Htime, tv_dbg_Int, tv_dbg_FDem, tv_dbg_Fact, tv_dbg_Fdrv, tv_dbg_FSpeed, tv_dbg_SDown;
	
	private Button temp_return, temp_default, extend_ok;
	private LinearLayout tempture, ll_custtemp;
	TextView tv_hepatime, tv_lifetime; 
	private NumberPicker numberPicker, extendPicker;
	private TimePicker timePicker;

	private TextView[] tv_fanspeeds = new TextView[10];
	private TextView tv_m1, tv_m2, tv_m3;
	boolean alarmOn;
	// Block number or fragment tag of the bootloader request in flight. decodeBootloader accepts
	// an erase or write reply only when its byte 3 matches this value.
	private int flashtag;
	private readThread mreadThread;

	// Created in onCreate on the main thread. Background threads and timers post their results to
	// it so the UI changes in its cases run on the main thread.
	private Handler LinkDetectedHandler;
	
	// Set by any valid bootloader frame and cleared by any valid status, debug or
	// incompatible-unit packet. When it is set, the flasher skips the step that enters the
	// bootloader.
	private boolean inBootloader=false;
	// Custom temperature in semidegrees Celsius, as last reported (status byte 15) or last set.
	// newtemp is the value the next "customtemp" packet carries.
	private byte custom_temp;
	private int newtemp;
	private Timer reconnectTimer;
	public static final int MSG_CONNECT_CLIENT=15;
	public final static int MSG_READ_DATA	= 4;
	public final static int MSG_CONNECT_FAIL = -6;
	public final static int MSG_WRITE_EXCEPTION = -2;
	public final static int MSG_BOND_OK = 21;
	public final static int MSG_BOND_FAIL = 20;
	public final static int MSG_RESTART_CLIENT = 100;
	public final static int MSG_SHOW_TOAST = 43;
	// Most recent connection attempt thread. It is started from the handler, onResume and the
	// reconnect timer, and interrupted by shutdownClient.
	private connectThread clientConnectThread = null;
	// Set while reconnecting automatically; suppresses failure toasts
	private int isAutoConnect;
	// Address loaded from preferences in onResume. connectThread resolves the device from it again
	// on every attempt.
	public String bluetoothAddress;

	// Holds the command, model and constant byte for the 7-byte "command" and "debug" packets. The
	// click handlers set command and model just before calling sendData.
	private PressDataPacket packet;

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	private Intent myIntent;

	private AlermService myService;
	private Intent alermService;
	private TimerPacket timerPacket;
	// Assigned by readThread when it starts; sendMessageHandle writes nothing while it is null.
	OutputStream outputStream;
	// When the alarm service binds, the service receives this activity's handler so it can post to
	// it. The handler's case 10 sends the alarm packet.
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((AlermService.MyBinder) service).getAlermService();
			myService.handler = LinkDetectedHandler;
		}
	};

	// Turns bond-state broadcasts for the current device into handler messages. BONDING to BONDED
	// posts MSG_BOND_OK, BONDING to NONE posts MSG_BOND_FAIL, and other transitions or other
	// devices are ignored.
	private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
				BluetoothDevice target = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// equals(null) is false, so broadcasts that arrive while device is null are
				// dropped.
				if (target.equals(device))
				{
					if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING)
					{
						Message msg = Message.obtain();
						Log.d(TAG, device.getAddress() + " Bonded");
						msg.obj = "Pairing OK";
						msg.what = MSG_BOND_OK;
						LinkDetectedHandler.sendMessage(msg);
					} else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING)
					{
						Message msg = Message.obtain();
						Log.d(TAG, device.getAddress() + " Bond fail");
						msg.obj = "Pairing failed";
						msg.what = MSG_BOND_FAIL;
						LinkDetectedHandler.sendMessage(msg);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate called");
        myIntent = getIntent();
        // The static isDebug flag picks the layout here; only the debug layout has the sensor
        // value views and the info area.
        if (isDebug) {
        	setContentView(R.layout.activity_debug);
    	    tv_dbg_Temp = (TextView)findViewById(R.id.ValTemp);
        	tv_dbg_Amb = (TextView)findViewById(R.id.ValAmb);
     	    tv_dbg_PWM = (TextView)findViewById(R.id.ValPWM);
     	    tv_dbg_Dem = (TextView)findViewById(R.id.ValDem);
     	    tv_dbg_Act = (TextView)findViewById(R.id.ValAct);
    	    tv_dbg_Hoff = (TextView)findViewById(R.id.ValHoff);
        	tv_dbg_Delta = (TextView)findViewById(R.id.ValDelta);
     	    tv_dbg_Htime = (TextView)findViewById(R.id.ValHtime);
     	    tv_dbg_Int = (TextView)findViewById(R.id.ValInt);
     	    tv_dbg_FDem = (TextView)findViewById(R.id.ValFdem);
     	    tv_dbg_Fact = (TextView)findViewById(R.id.ValFact);
        	tv_dbg_Fdrv = (TextView)findViewById(R.id.ValFdrv);
    	    tv_dbg_FSpeed= (TextView)findViewById(R.id.ValFSpeed);
     	    tv_dbg_SDown= (TextView)findViewById(R.id.ValSdown);

     	    // Debug layout only: tapping the info area opens the firmware info dialog.
     	    ll_info = (LinearLayout)findViewById(R.id.getinfo);
     	    ll_info.setOnClickListener(new View.OnClickListener(){
     			@Override
     			public void onClick(View v) {
     				showInfoDialog();
     			}			
     		});
        } else {
        	setContentView(R.layout.activity_main);
        }
		
		
		LinkDetectedHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Write failure: sendMessageHandle has already started shutdownClient. This case
				// clears the connected flag, stops the connect timer and shows the error text.
				case MSG_WRITE_EXCEPTION:
					if(progressDialog != null)
						progressDialog.cancel();
					isConnected = false;
					cancelConnectTimer();
					Toast.makeText(context, "" + msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_DEBUG_MSG:
					Log.d(TAG,"Debug: "+msg.obj);
					break;
				case MSG_CONNECT_CLIENT:
					Log.e(TAG,"Got connect client MSG");
					clientConnectThread = new connectThread();
					clientConnectThread.start();
					break;
				// Connect success: closes the dialog, stops both timers, clears the auto-reconnect
				// flag and starts readThread, which also supplies outputStream. updatenag,
				// recoveryWarn and blPingCount are reset so that the update notice and the
				// recovery dialog can appear again on this connection.
				case MSG_CONNECT_SUCCESS:
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
					cancelConnectTimer();
					cancelReconnectTimer();
					isConnected = true;
					isAutoConnect = 0;
					mreadThread = new readThread();
					mreadThread.start();
					updatenag=true;
					recoveryWarn=false;
					blPingCount=0;
					// Builds a short label from the address. The last colon group is kept whole
					// and the group before it loses its first character, so the label shows three
					// hex digits.
					String[] add = bluetoothAddress.split(":");
					String endadd =add[add.length-1];
					String end2add =add[add.length-2];
					end2add = end2add.substring(1);
					tv_link.setText("Paired: "+end2add+endadd);
					Toast.makeText(context, "" + msg.obj,
							Toast.LENGTH_SHORT).show();
					justConnected=true;
					break;
				// Connect failure, from connectThread or from the connect timer: closes and drops
				// the socket, stops both timers and resets the link label. No toast is shown while
				// isAutoConnect is 1.
				case MSG_CONNECT_FAIL:
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
					isConnected = false;
					if (socket != null) {
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
							Log.e(TAG,"Error on closing socket",e);
						}
						socket = null;
					}
					cancelConnectTimer();
					cancelReconnectTimer();
					tv_link.setText("Pair Device");
					if(isAutoConnect == 0){
						Toast.makeText(context, "" + msg.obj,
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Bond failure, from the broadcast receiver or from the bond timer: the same
				// cleanup as a connect failure, but the socket is left alone.
				case MSG_BOND_FAIL:
					cancelBondTimer();
					Log.d(TAG,"Bonding failed");
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
					isConnected = false;
					
					cancelConnectTimer();
					cancelReconnectTimer();
					tv_link.setText("Pair Device");
					if(isAutoConnect == 0){
						Toast.makeText(context,"Pairing failed", Toast.LENGTH_SHORT).show();
					}
					break;
				// Bond success: a connection starts at once on a new connectThread, with a fresh
				// 40-second connect timer and a progress dialog.
				case MSG_BOND_OK:
					cancelBondTimer();
					Log.d(TAG,"Bonding completed");
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
					Toast.makeText(context,"Paired OK", Toast.LENGTH_SHORT).show();
					cancelConnectTimer();
					startConnectTimer();
					progressDialog = ProgressDialog.show(context, null, "Connecting");
					progressDialog.setIcon(null);
					clientConnectThread = new connectThread();
					clientConnectThread.start();
					break;
				// Routes a received chunk by its first byte. 5 is a debug packet, 6 a status
				// packet, and anything else goes to checkData. A chunk starting with 'S' is first
				// decoded as a bootloader frame and then still reaches checkData, which ignores
				// it. The three packet decoders require an exact length and end byte, so a chunk
				// that is not one whole packet changes nothing.
				case MSG_READ_DATA:
					byte[] data = (byte[]) msg.obj;
					if (data[0] == 'S') decodeBootloader(data);
					if (data[0] == 5) checkDebug(data);
					else if (data[0] == 6) checkVetData(data);
					else checkData(data);
					break;
				case MSG_SHOW_TOAST:
					Toast.makeText(context, "" + msg.obj,Toast.LENGTH_LONG).show();
					break;
				// This handler is handed to the alarm service on binding; message 10 sends the
				// alarm packet through sendData.
				case 10:
					Log.e(TAG,"Got message #10");
					sendData("alerm");
					break;
				// Read failure: restarts the 5-second reconnect timer and marks the reconnect as
				// automatic, so failure toasts stay hidden.
				case MSG_RESTART_CLIENT:
					cancelReconnectTimer();
					startReconnectTimer();
					isAutoConnect = 1;
					
					break;
				default:
					Log.d(TAG,"Got unknown message ("+msg.what+")");
					break;
				}
			}
		};
		// Checks the saved address before anything uses it. An empty value, a malformed address
		// (getRemoteDevice throws IllegalArgumentException) or a device that is no longer bonded
		// clears the record.
		SharedPreferences addresInfoPreferences = getSharedPreferences("bluetooth", 0);
		String address = addresInfoPreferences.getString("Address", "");
		Boolean addressOK = true;
		if (address == null || address.equals(""))
		{
			addressOK = false;
		} else
		{
			try {
				device = mBluetoothAdapter.getRemoteDevice(address);
			}
			catch (IllegalArgumentException e)
			{
				addressOK=false;
			}
		}
	
		if (addressOK)
		{
			if (device.getBondState() != BluetoothDevice.BOND_BONDED)
			{
				// bogus record!  delete it
				addressOK=false;
			}
		}
		if (!addressOK)
		{
			// remove followed by putString leaves the key present with an empty value; commit
			// writes it synchronously.
			SharedPreferences.Editor editor = addresInfoPreferences.edit();
			editor.remove("Address");
			editor.putString("Address", "");
			editor.commit();
			this.bluetoothAddress="";
			this.device=null;
			Log.d(TAG,"Cleared bogus BT address");
		} 
		// init creates the packet objects and the database helper used by the click handlers and
		// decoders; findView then binds views and listeners to the layout chosen above.
		init();
		registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		isC=true;
		findView();
	}
	
	// Semidegrees Celsius to Fahrenheit
	private int toF(int intemp)
	{
		// General conversion: semidegrees times 9/10 plus 32, truncated. For example 84 gives 75 +
		// 32 = 107.
		int t =(intemp*9)/10+32;
		int[] convtab = { 86, 87, 88, 89, 90, 91, 92, 93, 94, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 103, 104 };
		// From 60 to 80 semidegrees (30 to 40 °C) the table replaces the formula: 76 gives
		// convtab[16] = 101, where the formula would give 100.
		if ((intemp >= 60) && (intemp <= 80)) t = convtab[intemp - 60];
		return t;
	}
	
	// Fahrenheit (86..104) to semidegrees Celsius
	private int toC(int inFtemp)
	{
		// Indexed by inFtemp - 86, so only 86 to 104 are valid, which is the Fahrenheit picker's
		// range. For example 95 gives convtab[9] = 70, that is 35 °C. Any other input throws
		// ArrayIndexOutOfBoundsException.
		int[] convtab = { 60, 61, 62, 63, 64, 65, 66, 67, 68, 70, 71, 72, 73, 74, 75, 76, 77, 78, 80 };
		return convtab[inFtemp-86];
	}
	
	// The Celsius output is whole degrees with the half truncated: 75 semidegrees shows "37".
	private String renderTemp(int semidegrees)
	{
		if (isC) 
		{
			return (semidegrees/2)+"";
		}
		else
		{
			return toF(semidegrees)+"";
		}
	}
	
	
	// The first check runs after 5 s and then every 5 s on the timer thread. A new connectThread
	// starts only when no connect is in progress and the socket is missing or not connected; the
	// UI work is left to the handler messages the thread posts.
	private void startReconnectTimer() {
		cancelReconnectTimer();
		reconnectTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// connectThread sets isConnecting around its blocking connect call, so the timer
				// does not start a second attempt during that call.
				if (!isConnecting && (socket == null || (!socket.isConnected()))) 
				{
					Log.d(TAG,"Restarting connectThread");
					clientConnectThread = new connectThread();
					clientConnectThread.start();
				}
			}
		};
		reconnectTimer.schedule(task, 5000, 5000);
	}

	private void cancelReconnectTimer() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}
	
	// BIND_AUTO_CREATE creates the service if needed. From here on alermService is non-null, which
	// later code takes as the sign that a binding exists.
	private void startTimerService(){
		alermService = new Intent(this, AlermService.class);
		bindService(alermService, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	// temp starts at 25 semidegrees until the first status packet replaces it.
	private void init() {
		packet = new PressDataPacket();
		timerPacket = new TimerPacket();
		scenePacket = new ScenePacket();
		device2 = new Device();
		debugData = new DebugPacket();
	
		dbHelper = new DbHelper(this);
		temp=25;
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		Log.d(TAG, "OnResume called");
		// Only when not connected: reloads the address and, if Bluetooth is on and the device is
		// still bonded, starts a connection attempt with a progress dialog. A malformed or
		// unbonded record is cleared. With Bluetooth off nothing happens.
		if (!isConnected)
		{
			SharedPreferences addresInfoPreferences = getSharedPreferences("bluetooth", 0);
			bluetoothAddress = addresInfoPreferences.getString("Address", "");

			String address = bluetoothAddress;
			if (mBluetoothAdapter.isEnabled())
			{
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				if (address == null || address.equals("")) 
				{
					img_sun.setImageResource(R.drawable.sun_shut); 
				}
				else
				{
					try
					{
						device = mBluetoothAdapter.getRemoteDevice(address);
					} catch (IllegalArgumentException e) 
					{
						// clear() empties the whole "bluetooth" preferences file, not only the
						// Address key.
						addresInfoPreferences.edit().clear().apply();
						img_sun.setImageResource(R.drawable.sun_shut); 
						return;
					}
					if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					{
						// bogus record!  delete it
						addresInfoPreferences.edit().clear().apply();
						img_sun.setImageResource(R.drawable.sun_shut); 
					} else
					{
						cancelConnectTimer();
						startConnectTimer();
						progressDialog = ProgressDialog.show(Main1Activity.this, null, "Connecting");
						progressDialog.setIcon(null);
						clientConnectThread = new connectThread();
						clientConnectThread.start();
						img_sun.setImageResource(R.drawable.sun_shut); 
					}
				}
			}
		}
	}
	
	
	private void cancelBondTimer() {
		if (bondTimer != null) {
			bondTimer.cancel();
			bondTimer = null;
		}
	}
	

	// Posts MSG_BOND_FAIL after 40 s unless a bond result cancels it first.
	private void startBondtimer() {
		cancelBondTimer();
		bondTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "Bond timeout";
				msg.what = MSG_BOND_FAIL;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		bondTimer.schedule(task, BOND_TIMEOUT);
	}
	
	
	// Does not cancel an earlier timer itself; the callers in this class call cancelConnectTimer
	// first, because a leftover timer would still post its failure.
	private void startConnectTimer() {
		connectTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Log.d(TAG,"Connect timer expired");
				msg.obj = "Connect Failed";
				msg.what = MSG_CONNECT_FAIL;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		connectTimer.schedule(task, CONNECT_TIMEOUT);
	}

	private void cancelConnectTimer() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	// Unbinds the alarm service if it was bound and tears down the link, then ends the whole
	// process with System.exit instead of finishing the activity.
	@Override
	public void onBackPressed() {
		if(alermService != null)
			unbindService(mServiceConnection);
		if(progressDialog != null)
			progressDialog.cancel();
		isConnected = false;
		cancelReconnectTimer();
		shutdownClient();
		System.exit(0);
	}
	
	// Runs on its own thread so closing the socket never blocks the caller. Interrupting does not
	// unblock a Bluetooth read; closing the socket in closeSocket does, because it makes
	// readThread's pending read throw.
	private void shutdownClient() {
		cancelConnectTimer();
		new Thread() {
			@Override
			public void run() 
			{
				Log.d(TAG,"shutdownClient called");
				if (clientConnectThread != null) {
					clientConnectThread.interrupt();
					clientConnectThread = null;
				}
				if (mreadThread != null) {
					mreadThread.interrupt();
					mreadThread = null;
				}
				closeSocket();
			};
		}.start();
	}

	// Clears isConnected before closing. If any close throws, the exception is logged and socket
	// keeps its reference.
	private void closeSocket() {
		isConnected = false;
		if(socket != null) 
		{
			try {
				OutputStream os = socket.getOutputStream();
				InputStream inputStream = socket.getInputStream();
				if(os != null) os.close();
				if(inputStream != null) inputStream.close();
				socket.close();
				socket = null;
			} catch (Exception e) {
				Log.d(TAG,"closeSocket",e);
			}
		}
	}

	
	// One connection attempt: close any old socket, resolve the device, create an insecure RFCOMM
	// socket for a fixed service UUID, connect (blocking), then wait 5 s before reporting. The
	// result goes to the handler as MSG_CONNECT_SUCCESS or MSG_CONNECT_FAIL, and any exception
	// along the way counts as failure.
	private class connectThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG,"connectThread running");
			Boolean connectOK=true;
			try {
				closeSocket();
				device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					// For a device that is not bonded, the pairing confirmation is set to true
					// before the socket is created.
					device.setPairingConfirmation(true);
				}
				socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				Message msg2 = Message.obtain();
				msg2.obj = "connect to:" + bluetoothAddress;
				msg2.what = MSG_DEBUG_MSG;
				LinkDetectedHandler.sendMessage(msg2);
				// Restarts the 40-second connect timer just before the blocking connect, so a
				// connect that hangs is reported as a failure by the timer.
				cancelConnectTimer();
				startConnectTimer();
				isConnecting=true;
				socket.connect();
				isConnecting=false;
				// Let the link settle before reading
				Thread.sleep(5000);
			} catch (Exception e) {
				Log.e(TAG,"Connect threw exception",e);
				isConnecting=false;
				connectOK=false;
			}
			// The timer is cancelled again once connect returns or throws; each outcome sends
			// exactly one message below.
			cancelConnectTimer();
			Message msg = Message.obtain();
			if (connectOK)
			{
				isConnected=true;
				Log.d(TAG,"Connect completed OK");
				msg.obj = "Connect success!";
				msg.what = MSG_CONNECT_SUCCESS;
			} else
			{
				isConnected=false;
				Log.d(TAG,"Connect failed");
				msg.obj = "Connect failed!";
				msg.what = MSG_CONNECT_FAIL;
			}
			LinkDetectedHandler.sendMessage(msg);
		}
	}
	
	
	// Common write path for all outgoing packets, called from the main thread, timers and the
	// flasher thread. With no socket it asks the handler for a toast. When isConnected is false,
	// or readThread has not yet set outputStream, the data is dropped without notice. A write
	// error shuts the link down and posts MSG_WRITE_EXCEPTION.
	private void sendMessageHandle(byte[] data)
	{
		if (socket == null) 
		{
			Message msg = Message.obtain();
			msg.obj = "Device not connected!";
			msg.what = MSG_SHOW_TOAST;
			LinkDetectedHandler.sendMessage(msg);
			return;
		}
		if (isConnected)
		{
			try
			{
				if (outputStream != null) 
				{
        			outputStream.write(data);
					outputStream.flush();
				}
			} catch (IOException e) 
			{
					shutdownClient();
					Log.e(TAG,"Write exception",e);
					Message msg = Message.obtain();
					msg.obj = "Send Failed\uff01";
					msg.what = MSG_WRITE_EXCEPTION;
					LinkDetectedHandler.sendMessage(msg);
			}
		}
	}

	// Started by the handler after a successful connect. It takes both socket streams, publishing
	// outputStream for writers, then blocks on read and posts each chunk as a new array of exactly
	// the bytes read, so the 1024-byte buffer can be reused. An IOException ends the loop after
	// shutting the link down and asking for automatic reconnection.
	private class readThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG,"readThread started");
			byte[] buffer = new byte[1024];
			InputStream mmInStream = null;
			if (socket!=null)
			{
				try {
					mmInStream = socket.getInputStream();
					outputStream =  socket.getOutputStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				int bytes;
				while (true) 
				{
					try {
						// Read from the InputStream
						if ((bytes = mmInStream.read(buffer)) > 0) 
						{
							byte[] buf_data = new byte[bytes];
							for (int i = 0; i < bytes; i++) 
							{
								buf_data[i] = buffer[i];
							}
							Message msg = new Message();
							msg.obj = buf_data;
							msg.what = MSG_READ_DATA;
							LinkDetectedHandler.sendMessage(msg);
						}
					} catch (IOException e) 
					{
						shutdownClient();
						Log.d(TAG,"IO exception in read");
						Message msg = new Message();
						msg.obj = "Read data failed!";
						msg.what = MSG_RESTART_CLIENT;
						LinkDetectedHandler.sendMessage(msg);
		                break;
					}
				}
			}
		}
	}

	int temp; // air temperature in semidegrees Celsius
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(mPairReceiver);
		cancelReconnectTimer();
		shutdownClient();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
	}
	
	// img1 to img6 each send one "command" packet with a fixed command code and model 0. img7 and
	// img8 open dialogs, the link label disconnects and opens the scanner, and the temperature
	// labels switch units.
	@Override
    public void onClick(View v){
        switch(v.getId()){
        case R.id.tv_air_temp_text:
        	changeCF();
        	break;
        case R.id.tv_air_temp:
        	changeCF();
        	break;
		case R.id.img1:
			packet.command = (byte) 1;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;

		case R.id.img2:
			packet.command = (byte) 5;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img3:
			packet.command = (byte) 2;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img4:
			packet.command = (byte) 4;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img5:
			packet.command = (byte) 3;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img6:
			packet.command = (byte) 6;
			packet.model = (byte) 0x00;
			sendData("command");
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img7:
			showHEPADialog();
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		case R.id.img8:
			// The extend dialog opens only when a mode is active; setExtendValues builds no list
			// for mode 0.
			if(device2.modle!=0)
				showExtendDialog();
			img_sun.setImageResource(R.drawable.sun_shut); 
			break;
		// Cancelling the reconnect timer stops automatic retries to the old device while the
		// scanner is open.
		case R.id.tv_link:
			isConnected = false;
			if(progressDialog != null)
				progressDialog.cancel();
			isConnected = false;
			cancelReconnectTimer();
			shutdownClient();
			startActivity(new Intent(context, ScanActivity.class));
			break;
		case R.id.tv_alert_time:
			showAlermDialog();
			break;
		case R.id.tv_save:
			showDialog();
			break;
		// The memory labels recall stored slots 1 to 3 using scene value 1.
		case R.id.tv_mem1:
			initScenePacket(1, 1);
			break;
		case R.id.tv_mem2:
			initScenePacket(2, 1);
			break;
		case R.id.tv_mem3:
			initScenePacket(3, 1);
			break;
		default:
			break;
		}
	}
	
	
	// Loads memory slot deviceId into device2, copies it into scenePacket and sends it. Scene 1
	// (memory recall) stops when the record's id is -1. Scene 0 (alarm) uses defaults instead,
	// chosen by memory_time: slot 1 gives model 1 with a 0:04:00 timer, slot 2 model 2 with
	// 1:00:00, any other value model 3 with 1:00:00, and quiet off. device2 is replaced by the
	// stored record until the next status packet refills it.
	void initScenePacket(int deviceId, int scene){
		device2 = dbHelper.findDevice(deviceId);
		if(scene == 1) {
			if(device2.id == - 1)
				return;
			scenePacket.model = (byte) device2.modle;
			scenePacket.temp = (byte) device2.temp;
			scenePacket.wind = (byte) device2.wind;
			scenePacket.timerHour = (byte) device2.timerHour;
			scenePacket.timerMinute = (byte) device2.timerMinute;
			scenePacket.timerSecond = (byte) device2.timerSecond;
			scenePacket.alermHour = (byte) device2.alermHour;
			scenePacket.alermMinute = (byte) device2.alermMinute;
			scenePacket.isALerm = (byte) device2.alermStatus;
			scenePacket.isQuiet = (byte) device2.isQuiet;
		} else {
			if(device2.id == - 1){
				scenePacket.temp = (byte) device2.temp;
				scenePacket.wind = (byte) device2.wind;
				if(memory_time == 1){
					scenePacket.model = 1;
					scenePacket.timerHour = 0;
					scenePacket.timerMinute = 4;
					scenePacket.timerSecond = 0;
				}else if(memory_time ==2){
					scenePacket.model = 2;
					scenePacket.timerHour = 1;
					scenePacket.timerMinute = 0;
					scenePacket.timerSecond = 0;
				} else {
					scenePacket.model = 3;
					scenePacket.timerHour = 1;
					scenePacket.timerMinute = 0;
					scenePacket.timerSecond = 0;
				}
				scenePacket.alermHour = (byte) device2.alermHour;
				scenePacket.alermMinute = (byte) device2.alermMinute;
				scenePacket.isALerm = (byte) device2.alermStatus;
				scenePacket.isQuiet = 0;
			} else {
				scenePacket.model = (byte) device2.modle;
				scenePacket.temp = (byte) device2.temp;
				scenePacket.wind = (byte) device2.wind;
				scenePacket.timerHour = (byte) device2.timerHour;
				scenePacket.timerMinute = (byte) device2.timerMinute;
				scenePacket.timerSecond = (byte) device2.timerSecond;
				scenePacket.alermHour = (byte) device2.alermHour;
				scenePacket.alermMinute = (byte) device2.alermMinute;
				scenePacket.isALerm = (byte) device2.alermStatus;
				scenePacket.isQuiet = (byte) device2.isQuiet;
			}
		}
		// A non-zero stored custom temperature goes first as its own packet, and the 100 ms pause
		// separates it from the scene packet. When this is called from a click, the sleep runs on
		// the main thread.
		if(device2.customtemp!=0){
			newtemp=device2.customtemp;
			sendData("customtemp");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sendData("scene");
	}
	

	// Last byte holds the inverted low byte of the sum of all other bytes
	void fixChecksumAndSend(byte[] data)
	{
		// Bytes are summed as signed values before the low byte is inverted. For the reboot frame
		// 66, 2, 1, 0 the sum is 69 (0x45), so the last byte becomes 0xBA. The array is modified
		// in place.
		int checksum=0;
		for (int i=0; i<data.length-1; ++i)
		{
			checksum+=data[i];
		}
		data[data.length-1] = (byte) (checksum&0xff^0xff);
		sendMessageHandle(data);
	}
	
	// Builds one packet per type name. Controller packets carry the phone's current hour, minute
	// and second and end in packet.constValue. The bootloader types "reboot" and "getsku" use the
	// checksummed frame format instead. Any other name, such as "scene", sends the 12-byte scene
	// packet. Called from the main thread, timers and the flasher thread.
	void sendData(String type) {
		Calendar cal = Calendar.getInstance();
		
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = cal.get(Calendar.MINUTE);
		int currentSecond = cal.get(Calendar.SECOND);
		
		Log.d(TAG,String.format("Cmd: %s at %02d:%02d:%02d",type,currentHour,currentMinute,currentSecond));

		
		// Layout: 0x06, command, model, hour, minute, second, constant.
		if (type.equals("command")) {
			System.out.println("Command Value = " + packet.command);
			byte[] data = new byte[] { (byte) 0x06, packet.command,
					packet.model, (byte) currentHour, (byte) currentMinute,
					(byte) currentSecond, packet.constValue };
			sendMessageHandle(data);
		}
		else if(type.equals("debug"))
    	{
			// The same layout as "command", with 0x05 as the first byte.
			byte[] data = new byte[] { (byte) 0x05, packet.command,
					packet.model, (byte) currentHour, (byte) currentMinute,
					(byte) currentSecond, packet.constValue };
			sendMessageHandle(data);
    	}
		else if (type.equals("alerm")) {
			// With the alarm on, the memory slot chosen for it is sent as a scene through the
			// scene 0 path of initScenePacket; otherwise the TimerPacket fields are sent.
			if(alarmOn){
				initScenePacket(memory_time, 0);
			} else {
				byte[] data = new byte[] {timerPacket.START, timerPacket.haveTimer, timerPacket.alermHour, timerPacket.alermMinute,
						timerPacket.hour, timerPacket.minute, timerPacket.second,
						packet.constValue };
				sendMessageHandle(data);
			}
		} else if (type.equals("customtemp")) {
			// Command 10 carries newtemp, in semidegrees, in the model position.
			byte[] data = new byte[] { (byte) 0x06, (byte) 10, (byte) newtemp, (byte) currentHour,
					(byte) currentMinute, (byte) currentSecond, packet.constValue };
			sendMessageHandle(data);
		}
		else if (type.equals("resethepa"))
		{
			// Command 11 is what the confirmed reset in the HEPA dialog sends.
			byte[] data = new byte[] { (byte) 0x06, (byte) 11, (byte) 0x00, (byte) currentHour,
					(byte) currentMinute, (byte) currentSecond, packet.constValue };
			sendMessageHandle(data);
		}
		else if (type.equals("enterbl"))
		{
			// Command 12 is the flasher's first step; that step completes when a 0x80 bootloader
			// frame arrives.
			byte[] data = new byte[] { (byte) 0x06, (byte) 12, (byte) 0x00, (byte) currentHour,
					(byte) currentMinute, (byte) currentSecond, packet.constValue };
			sendMessageHandle(data);
		}
		else if (type.equals("reboot"))
		{
			// Bootloader frame: 'B' (66), length 2, opcode, argument, checksum. Opcode 1 is sent
			// after flashing and after a rejected SKU; opcode 5 asks for the 0x85 SKU reply.
			byte[] data = new byte[] { 66, 2, 1, 0, 0 };
			fixChecksumAndSend(data);
		}
		else if (type.equals("getsku"))
		{
			byte[] data = new byte[] { 66, 2, 5, 0, 0 };
			fixChecksumAndSend(data);
		}
		else {
			// Scene packet, 12 bytes: 0x07, mode, temperature, fan, timer hour, minute and second,
			// alarm hour and minute, alarm flag, quiet flag, constant.
			byte[] data = new byte[] { (byte) 0x07,
					scenePacket.model, scenePacket.temp, scenePacket.wind,
					scenePacket.timerHour, scenePacket.timerMinute, scenePacket.timerSecond,
					scenePacket.alermHour, scenePacket.alermMinute,
					scenePacket.isALerm, scenePacket.isQuiet,
					scenePacket.constValue };
			sendMessageHandle(data);
		}
	}

	@Override
	protected void initView() {

	}

	// Binds views from the layout that onCreate set. The custom-temperature views and the settings
	// icon exist only in the normal layout, so they are looked up and wired only then.
	@Override
	protected void findView() {
		int[] tvIds = new int[]{R.id.tv_time, R.id.tv_alert_time,R.id.tv_air_temp, R.id.tv_air_flow,
				R.id.tv_link,R.id.tv_save,R.id.tv_mem1,R.id.tv_mem2,R.id.tv_mem3,R.id.tv_air_temp_text};
		registerView(tv_timer, tvIds[0]);
		registerView(tv_atimer, tvIds[1]);
		registerView(tv_temp, tvIds[2]);
		registerView(tv_flow, tvIds[3]);
		registerView(tv_link, tvIds[4]);
		registerView(tv_save, tvIds[5]);
		registerView(tv_m1, tvIds[6]);
		registerView(tv_m2, tvIds[7]);
		registerView(tv_m3, tvIds[8]);
		registerView(tv_temp_text, tvIds[9]);
		tv_timer = (TextView) findViewById(tvIds[0]);
		tv_atimer = (TextView) findViewById(tvIds[1]);
		tv_alabel = (TextView) findViewById(R.id.tv_alert_label);
		tv_flow = (TextView) findViewById(tvIds[3]);
		tv_temp = (TextView) findViewById(tvIds[2]);
		tv_link = (TextView) findViewById(tvIds[4]);

		int[] imgIds = new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4,R.id.img5,R.id.img6,R.id.img7,R.id.img8};
		if(!isDebug){
			tv_custtemptxt = (TextView)findViewById(R.id.tv_custtemp_txt);
			ll_custtemp = (LinearLayout) findViewById(R.id.customtemp);
		    tv_custtemp = (TextView)findViewById(R.id.tv_custtemp);
		     
			ImageView btn_settings=(ImageView)findViewById(R.id.btn_settings);
			btn_settings.setOnClickListener(new View.OnClickListener() {        
	            @Override
	            public void onClick(View view) {
	                showSettingsDialog();
	            }
	        });
		}		
		registerView(img1, imgIds[0]);
		registerView(img2, imgIds[1]);
		registerView(img3, imgIds[2]);
		registerView(img4, imgIds[3]);
		registerView(img5, imgIds[4]);
		registerView(img6, imgIds[5]);
		registerView(img7, imgIds[6]);
		registerView(img8, imgIds[7]);

		img_sun = (ImageView) findViewById(R.id.img_sun);
		tempture = (LinearLayout)findViewById(R.id.tempture);
		img2 = (MyImageView) findViewById(imgIds[1]);
		img4 = (MyImageView) findViewById(imgIds[3]);
		img1 = (MyImageView) findViewById(imgIds[0]);
		img3 = (MyImageView) findViewById(imgIds[2]);
		img5 = (MyImageView) findViewById(imgIds[4]);
		img6 = (MyImageView) findViewById(imgIds[5]);
		img7 = (MyImageView) findViewById(imgIds[6]);
		img8 = (MyImageView) findViewById(imgIds[7]);
		// All eight images first get this activity's onTouch, which shows the open sun icon and
		// resets magicKey; img2 and img4 have theirs replaced below.
		img1.setOnTouchListener(this);
		img2.setOnTouchListener(this);
		img3.setOnTouchListener(this);
		img4.setOnTouchListener(this);
		img5.setOnTouchListener(this);
		img6.setOnTouchListener(this);
		img7.setOnTouchListener(this);
		img8.setOnTouchListener(this);
		
		// Holding img2 or img4 repeats command 5 or 4 with model 1 every 200 ms through
		// startTimer, until the touch listener sees the finger lift.
		img2.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (socket == null) 
				{
					Toast.makeText(context, "Device not connected!",
							Toast.LENGTH_SHORT).show();
					return false;
				} else {
					startTimer(0);
					return false;
				}
				
			}
		});
		
		// Replaces the touch listener set above for img2. Any event shows the open sun icon, and
		// lifting or cancelling stops the repeat timer. Returning false lets long-press and click
		// handling continue.
		img2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				img_sun.setImageResource(R.drawable.sun_open); 
					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					{
						cancelTimer();
						img_sun.setImageResource(R.drawable.sun_shut); 
					}
				return false;
			}
		});
		
		img4.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (socket == null) 
				{
					Toast.makeText(context, "Device not connected!",
							Toast.LENGTH_SHORT).show();
					return false;
				} else {
					startTimer(1);
					return false;
				}
				
			}
		});
		
		img4.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {img_sun.setImageResource(R.drawable.sun_open); 
					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					{
						cancelTimer();
						img_sun.setImageResource(R.drawable.sun_shut); 
					}
				return false;
			}
		});
		tempture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeCF();
			}
		});
		if(!isDebug){
			ll_custtemp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					showTempDialog();
				}
			});
		}
		// Tapping air flow, then timer, then the sun toggles debug mode
		tv_flow = (TextView) findViewById(R.id.tv_air_flow);
		// Each tap toggles magicKey between 0 and 1, the first step of the sequence.
		tv_flow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(magicKey == 0 ){
					magicKey = 1;
				} else {
					magicKey = 0;
				}
			}
		});
		tv_timer = (TextView) findViewById(R.id.tv_time);
		// Advances the sequence from 1 to 2; any other state resets it to 0.
		tv_timer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(magicKey == 1){
					magicKey = 2;
				} else {
					magicKey = 0;
				}
			}
		});
		// In state 2, or whenever debug mode is already on, this flips the static isDebug flag,
		// closes the link and relaunches the activity with its original intent, so the new
		// instance loads the other layout. Otherwise the sequence resets.
		img_sun.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(magicKey==2 || isDebug)
				{
					isDebug=!isDebug;
					shutdownClient();
					cancelReconnectTimer();
					startActivity(myIntent);
					finish();
				} else
				{
					magicKey=0;
				}
			}
		});
	}
	
	// Progress through the hidden debug toggle: 0 none, 1 after a flow tap, 2 after a flow tap and
	// then a timer tap.
	private int magicKey;
	// Static so it outlives the activity restart that the toggle performs.
	private static boolean isDebug=false;
	
	// Dropping tempDialog makes the next showTempDialog rebuild the picker with the range for the
	// new unit.
	void changeCF()
	{
		isC=!isC;
		tempDialog=null;
		tv_temp.setText(renderTemp(temp));
	}
	
	// Formats a semidegree value as degrees with one decimal
	String makeTemp(byte codedtemp)
	{
		// For example 75 gives "37.5" and 74 gives "37.0".
		return "" + (codedtemp/2) + ((codedtemp&0x01)!=0?".5":".0") + "";
	}
	
	// Unsigned big-endian pair, so (0x01, 0x02) gives 258. Callers pass the bytes in reverse order
	// to read little-endian fields.
	int makeushort(byte byte1, byte byte2) {
		int val1 = (byte1 & 0xff);
		int val2 = (byte2 & 0xff);
		return 0x100 * val1 + val2;
	}
	
 	// True when a debug packet has arrived since the last status packet; checkVetData uses it to
 	// notice that debug output has stopped.
 	private boolean gotDebug=true;
	// Acts only on a 22-byte packet that starts with 5 and ends with 0x0a. Outside debug mode it
	// answers with command 9. In debug mode it stores the fields and fills the debug screen.
	void checkDebug(byte[] data)
	{
		/* Debug packet:
		* [05] [NTC1] [NTC2] [Amb] [Temp actual x2] [Temp demand x2]
		* [Heat PWM] [Int x2] [Hose offset] [Fan actual x2] [Fan demand x2]
		* [Fan drive] [High timer x2] [Version] [Flags] [0x0a]
		*/
		if (data.length == 22 && data[0] == 5 && data[21] == (byte)0x0a)
		{
			inBootloader=false;
			if (isDebug==false)
			{
				packet.command = (byte) 9;
				packet.model = (byte) 0x00;
				sendData("command");
				System.out.println("Got debug packet in non-debug mode.  Disabling debug");
			} else
			{
				gotDebug=true;
				// Average of the two sensor bytes, in semidegrees like the other temperatures.
				debugData.act_temp= (byte)((data[1]+data[2])/2);
				debugData.NTC1=data[1];
				debugData.NTC2=data[2];
				debugData.amb_temp=data[3];
				debugData.temp_actual=(short) makeushort(data[4],data[5]);
				debugData.temp_demand=(short) makeushort(data[6],data[7]);
				debugData.HeatPWM=data[8];
				debugData.i_error=(short) makeushort(data[9],data[10]);
				debugData.hose_offset=data[11];
				debugData.fan_actual=(short) makeushort(data[12],data[13]);
				debugData.fan_demand=(short) makeushort(data[14],data[15]);
				// The one-byte fan drive is shown halved, as a percent.
				debugData.fan_drive=(short) makeushort((byte)0,data[16]);
				debugData.hightimer=(short) makeushort(data[17],data[18]);
				dbg_version=data[19];
				dbg_buildflags=data[20];
				tv_dbg_Temp.setText("Temp:"+makeTemp(debugData.act_temp));
				tv_dbg_Amb.setText(""+makeTemp(debugData.amb_temp));
				tv_dbg_PWM.setText(""+debugData.HeatPWM+"%");
				tv_dbg_Fdrv.setText(""+(debugData.fan_drive/2)+"%");
				tv_dbg_Dem.setText(""+debugData.temp_demand);
				tv_dbg_Act.setText("HAct:"+debugData.temp_actual);
				tv_dbg_Htime.setText("Htime:"+debugData.hightimer+"");
				tv_dbg_Int.setText("Int:"+debugData.i_error);
				tv_dbg_FDem.setText(""+debugData.fan_demand);
				tv_dbg_Fact.setText("FAct:"+debugData.fan_actual);
				tv_dbg_Hoff.setText("Hose:"+makeTemp(debugData.hose_offset));
				tv_dbg_SDown.setText(""+ShutdownModes[ShutdownReason]);
				// Fan speed text is 480000 divided by fan_actual, so 1600 gives 300. The values 0
				// and 2000 show empty text, and the 0 case also avoids a division by zero.
				if (debugData.fan_actual==0)
				{ 
					tv_dbg_FSpeed.setText("");
				} else if (debugData.fan_actual==2000)
				{
					tv_dbg_FSpeed.setText("");
				} else
				{
					tv_dbg_FSpeed.setText(""+(480000/debugData.fan_actual)+"");
				}
				// Absolute difference between the two sensors, formatted as semidegrees.
				int delta = debugData.NTC1-debugData.NTC2;
				if (delta<0) delta=-delta;
				tv_dbg_Delta.setText("Delta:"+makeTemp((byte)delta));
			}
		}
	}
	
	// Handles the 17-byte status packet that starts with 6 and ends with 0x0a. It stores mode,
	// timer, fan, temperature, quiet and custom temperature into device2 and updates the main
	// screen. On the first packet after connecting it also shows the heat mode and may offer the
	// firmware update.
	void checkVetData(byte[] data) {
		/* Status packet:
		* [06] [mode | hour flag] [temp] [fan] [hour] [min] [sec] [lifetime x3]
		* [quiet] [shutdown reason] [HEPA] [fw version] [heat mode] [custom temp] [0x0a]
		*/
		if (data.length == 17 && data[0] == 6 && data[16] == (byte) 0x0a) 
		{
			inBootloader=false;
			// In debug mode, a status packet with no debug packet since the previous one makes the
			// app send command 8. gotDebug is cleared here and set again by checkDebug.
			if (isDebug && (!gotDebug))
			{
				packet.command = (byte) 8;
				packet.model = (byte) 0x00;
				System.out.println("Got two non-debug packets in a row, enabing debug mode.");
				sendData("command");
			}
			gotDebug=false;
			this.ShutdownReason=data[11];
			int timerHour = (int) data[4];
			int timerMinute = (int) data[5];
			int timerSecond = (int) data[6];
			device2.timerHour = timerHour;
			device2.timerMinute = timerMinute;
			device2.timerSecond = timerSecond;
			// The mode is the low 7 bits of byte 1. The top bit adds one hour to the HEPA and
			// lifetime counts, whose bytes are doubled.
			device2.modle = ((int) data[1]) & 0x7f;

			boolean HourFlag;
			if((data[1] & 0x80) != 0) {
				HourFlag = true;
			} else {
				HourFlag = false;
			}
			
			device2.wind = (int) data[3];
			device2.temp = (int) data[2];
			device2.alermStatus = 0;
			device2.isQuiet = (int) data[10];
			device2.customtemp=(int) data[15];
			
			// The alarm fields are fixed here instead of read from the packet, so a memory slot
			// saved from this state stores these values.
			device2.alermHour = 1;
			device2.alermMinute = 0;
			
			// For example, byte 12 = 100 with the hour flag set gives 201 hours, shown as 199
			// remaining out of 400. At 400 or more the label reads REPLACE.
			int HEPA_hours = ((int) data[12] & 0xff)*2;
			if( HourFlag == true) {
				HEPA_hours++;
			}
			
			if (HEPA_hours < 400){
				tv_atimer.setText(String.format("%d", 400-HEPA_hours));
	      	    tv_atimer.setTextColor(Color.BLACK);
			} else {
				tv_atimer.setText("REPLACE");
		      	tv_atimer.setTextColor(Color.RED);
		    }
			// Lifetime hours are byte 7 × 2 + (byte 9 × 256 + byte 8) × 512, plus the hour flag.
			// Bytes 10, 1, 0 give 20 + 512 = 532.
			int lifetime_hours = makeushort((byte)0, data[7])*2+makeushort(data[9], data[8])*512;
			if (HourFlag) lifetime_hours++;
			if (updatehepa==true)
			{
				tv_hepatime.setText(String.format("%d", HEPA_hours));
			    tv_lifetime.setText(String.format("%d", lifetime_hours));	
			}
			
			custom_temp=data[15];
			newtemp=custom_temp;
			
			tv_timer.setText(String.format("%02d:%02d:%02d", timerHour, timerMinute,
					timerSecond));
			
			// Each mode image shows its active drawable only for its own mode (1, 2 or 3).
			img1.setImageResource(device2.modle==1?R.drawable.turbo_on:R.drawable.bigsun_background);
			img3.setImageResource(device2.modle==2?R.drawable.heat_on:R.drawable.sun_background);
			img5.setImageResource(device2.modle==3?R.drawable.snow_down_background:R.drawable.snow_background);
					
			int wind = (int) data[3];
			tv_flow.setText(wind+" %");

			temp=(int)data[2];
			tv_temp.setText(renderTemp(temp));
			// Mode 1 shows a fixed 86 semidegrees (43 °C) and mode 3 shows no value; both disable
			// the custom temperature dialog through havecusttemp.
			if (!isDebug)
			{
				if (device2.modle==1)
				{
					tv_custtemp.setText(renderTemp(86));
					tv_custtemptxt.setTextColor(Color.GRAY);
					havecusttemp=false;
				} else if (device2.modle==3)
				{
					tv_custtemp.setText("----");
					tv_custtemptxt.setTextColor(Color.GRAY);
					havecusttemp=false;
				} else
				{
					tv_custtemp.setText(renderTemp(custom_temp));
					tv_custtemptxt.setTextColor(Color.WHITE);
					havecusttemp=true;
				}
			}
			int isQuiet = (int) data[10];
			if (isQuiet == 0) 
			{
				img6.setImageResource(R.drawable.voice_background);
			} else
			{
				img6.setImageResource(R.drawable.voice_down_background);
			}
			
			if(justConnected)
			{
				String heatMode;
				// Byte 14 equal to 1 is reported as low power; any other value as high power.
				if(data[14]==1)
				{
					heatMode="Low power";
				} else
				{
					heatMode="High power";
				}
				Toast.makeText(context, "Dual Zone: "+heatMode,
						Toast.LENGTH_LONG).show();
				
				fwver = (int) data[13];
				// The update is offered at most once per connection, because updatenag is reset on
				// each connect and cleared here, and only when the unit's version is below the
				// bundled one.
				if (fwver<embeddedUpdate && updatenag)
				{
					updatenag=false;
					displayFlashWarning(3,R.raw.sku1222);  
				}
				justConnected=false;
			}
		}
	}

	// updatenag allows one update notice per connection. recoveryWarn keeps the recovery dialog
	// from repeating, and updateFlash also sets it.
	private boolean updatenag, recoveryWarn;
	
	// A 17-byte packet that starts with 4 and ends with 0x0a marks a unit this app does not serve.
	// The link is closed, reconnects are stopped, and a dialog says so. Any other data is ignored.
	void checkData(byte[] data)
	{
		if (data.length == 17 && data[0] == 4 && data[16] == (byte) 0x0a) 
		{
			inBootloader=false;
			tv_link.setText("Pair Device");
			isConnected = false;
			cancelReconnectTimer();
			shutdownClient();
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setTitle("Incompatible App")
					.setMessage("This app is intended only for the IxnoRa animal warmer model, and is not suitable for the domestic IxnoRa unit you are attempting to connect to.  Please download and install the correct app.")
							.setNeutralButton("", null).show();
		}
	}

	// Repeats the button command every 200 ms while held
	private void startTimer(final int type){
		// Each call creates a new Timer; cancelTimer stops the latest one but keeps the reference.
		timer = new Timer();
		
		TimerTask task = new TimerTask() {
			public void run() {
				if(type == 0) {
					packet.command = (byte) 5;
					packet.model = (byte) 0x01;
					sendData("command");
				}else {
					packet.command = (byte) 4;
					packet.model = (byte) 0x01;
					sendData("command");
				}
			}
		};
		// The first send runs at once and then repeats every 200 ms on the timer thread.
		timer.schedule(task, 0, 200);
	}
	
	private void cancelTimer(){
		if(timer !=null) {
			timer.cancel();
		}
	}

	// Fills extendValues with picker labels and returns the largest picker index. Modes 1 and 2
	// step by 15 minutes from 0:30, so index i means 30 + 15·i minutes: 15 entries up to 4:00, or
	// 23 up to 6:00 when fwver is above 40. Mode 3 steps by 30 minutes from 0:30, with 24 entries
	// up to 12:00. Any other mode leaves extendValues unchanged and returns -1.
	private int setExtendValues()
	{
		int maxval=0;
		switch(device2.modle){
		case 1:
		case 2:
			maxval=15;
			if (fwver>40) maxval=23;
			extendValues = new String[maxval];
			for (int i=0; i<maxval; ++i)
			{
				switch (i%4)
				{
				case 0:
					extendValues[i] = String.format("%d:30", ((i+2)/4));
					break;
				case 1:
					extendValues[i] = String.format("%d:45", ((i+2)/4));
					break;
				case 2:
					extendValues[i] = String.format("%d:00", ((i+2)/4));
					break;
				case 3:
					extendValues[i] = String.format("%d:15", ((i+2)/4));
					break;
				}
			}
			break;
		case 3:
			maxval=24;
			extendValues = new String[maxval];
			for (int i=0; i<maxval; ++i)
			{
				if (i%2==1)
				{
					extendValues[i] = String.format("%d:00", (i+1)/2);
				} else
				{
					extendValues[i] = String.format("%d:30", (i+1)/2);
				}
			}
			break;
		}
		return maxval-1;
	}
	
	// Converts a picker index back into the duration its label showed and sends that as a scene
	// with the current mode. Index 5 in mode 1 gives 7/4 = 1 hour and (7 % 4) × 15 = 45 minutes,
	// matching the label "1:45". Temperature is not set here, so the packet keeps scenePacket.temp
	// from the last scene sent.
	private void sendExtendPacket(int value)
	{
		scenePacket.model = (byte) device2.modle;
		scenePacket.wind = (byte) device2.wind;
		scenePacket.alermHour = (byte) device2.alermHour;
		scenePacket.alermMinute = (byte) device2.alermMinute;
		scenePacket.isALerm = (byte) device2.alermStatus;
		scenePacket.isQuiet = (byte) device2.isQuiet;

		scenePacket.timerHour = 0;
		scenePacket.timerMinute = 0;
		scenePacket.timerSecond = 0;
		switch(device2.modle){
		case 1:
		case 2:
			scenePacket.timerHour = (byte) ((value + 2) / 4);
			scenePacket.timerMinute = (byte) (((value + 2) % 4) * 15);
			break;
		case 3:
			scenePacket.timerHour = (byte) ((value + 1) / 2);
			scenePacket.timerMinute = (byte) (((value + 1) % 2) * 30);
			break;
		default:
			// Any other mode sends mode 0 with a zero timer.
			scenePacket.model=0;
			break;
		}
		sendData("scene");
	}
	
	// Types 1 to 4 select the title and text: update, update not needed, newer firmware available,
	// and recovery. Only "Yes" starts updateFlash.
	void displayFlashWarning(int mtype, int resid)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (mtype){
		case 1:
			builder.setTitle("Update");
			builder.setMessage("Firmware update will take 2-3 minutes, and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIf the update is interrupted, then it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm Update?");
			break;
		case 2:
			builder.setTitle("Update");
			builder.setMessage("Your IxnoRa is already running the latest version and this update is not required.\n\nFirmware update will take 2-3 minutes, and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIf the update is interrupted, then it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm Update?");
			break;
		case 3:
			builder.setTitle("Notice");
			builder.setMessage("The firmware in your IxnoRa is not the latest version - this app includes updated firmware that can be installed on your unit.\n\nThe firmware update will take 2-3 minutes and you should not power off your IxnoRa or allow the phone to sleep until it completes.\n\nI n the event that the update is interrupted, it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nDo you want to update?");
			break;
		case 4:
			builder.setTitle("Recovery Mode");
			builder.setMessage("The IxnoRa you have connected to is in recovery mode and will not operate until the firmware is reinstalled.\n\nThis process will take 2-3 minutes and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIn the event this process is interrupted, it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm firmware install?");
		}
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int ni) {
				updateFlash();
				dialog.cancel();
	       }
	    });
		builder.setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int ni) {
	               dialog.cancel();
	            }
	    });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// Labels built by setExtendValues; sendExtendPacket maps the selected index back to a duration
	// with the same arithmetic.
	private String[] extendValues; 
	
	// The dialog is built once, but its list is rebuilt on every opening because the available
	// durations depend on the current mode and firmware version. OK sends the selected index
	// through sendExtendPacket.
	private void showExtendDialog()
	{
		if (extendDialog == null)
		{
			extendDialog = new Dialog(context, R.style.dialog_holo);
			extendDialog.setCanceledOnTouchOutside(false);
			extendDialog.setContentView(R.layout.time_picker);
			extendPicker = (NumberPicker)extendDialog.findViewById(R.id.numberPicker1);
			extendPicker.setMinValue(0);
			extend_ok = (Button) extendDialog.findViewById(R.id.btn_ok);
			extend_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {

					sendExtendPacket(extendPicker.getValue());
					extendDialog.dismiss();
				}
			});
		}
		int numExtendValues=setExtendValues();
		extendPicker.setValue(0);
		extendPicker.setDisplayedValues(extendValues);
		extendPicker.setMaxValue(numExtendValues);
		extendPicker.setWrapSelectorWheel(false);
		extendPicker.setValue(0);

		extendDialog.show();
	}
	
	
	// Plain holders that pair a message with a flag.
	public class SiriListItem{
		boolean isSiri;
		String message;
		public SiriListItem(String msg, boolean siri){
			message = msg;
			isSiri = siri;
		}
	}
	
	public class deviceListItem{
		boolean isSiri;
		String message;
		public deviceListItem(String msg, boolean siri){
			message = msg;
			isSiri = siri;
		}
	}

	Button btn_mt1 = null;
	Button btn_mt2= null;
	Button btn_mt3 = null;
	// True only while connectThread is blocked in socket.connect; the reconnect timer skips its
	// attempt during that time.
	boolean isConnecting = false;

	// Built on first use. OK dismisses the dialog and drops it, so the next opening builds it
	// again. Each opening refreshes the reflash button visibility and the version texts from fwver
	// and the package info.
	private void showSettingsDialog()
	{
		if (settingsDialog == null)
		{
			settingsDialog = new Dialog(context, R.style.dialog1);
			settingsDialog.setCanceledOnTouchOutside(false);
			settingsDialog.setContentView(R.layout.settings_dialog);
			TextView  btn_ok = (TextView)settingsDialog.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					settingsDialog.dismiss();
					settingsDialog=null;
				}
			});

			TextView  btn_testflash = (TextView)settingsDialog.findViewById(R.id.btn_testflash);
			btn_testflash.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
                    // Test flash starts the flasher directly, without a version check or a warning
                    // dialog.
                    if (!isConnected)
                    {
						Toast.makeText(context,"Not connected",Toast.LENGTH_SHORT).show();
                    } else {
                        settingsDialog.dismiss();
                        updateFlash();
                    }
				}
			});

			TextView  btn_reflash = (TextView)settingsDialog.findViewById(R.id.btn_reflash);
			btn_reflash.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reflash needs version 0x2b or later. The bundled version gets the "not
					// required" warning (type 2); any other version gets the normal warning (type
					// 1).
					if (!isConnected)
					{
						Toast.makeText(context,"Not connected",Toast.LENGTH_SHORT).show();
					} else if (fwver<0x2b)
					{
						Toast.makeText(context,"Not supported",Toast.LENGTH_SHORT).show();
					} else if (fwver==embeddedUpdate)
					{
						displayFlashWarning(2,flashid);
					} else
					{
						displayFlashWarning(1,flashid);
					}
				}
			});
		}
		String version="";
		Integer build = 0;
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			build = info.versionCode;
		} catch (Exception e) 
		{
			Log.e(TAG,"Error getting version");
		}


		TextView  btn_reflash = (TextView)settingsDialog.findViewById(R.id.btn_reflash);
		btn_reflash.setVisibility((fwver>=0x2b?View.VISIBLE:View.INVISIBLE));
		// Versions print as high nibble, dot, low nibble, so 0x2d shows "2.13".
		if (isConnected)
		{
			((TextView)settingsDialog.findViewById(R.id.val_bjver)).setText("");
			((TextView)settingsDialog.findViewById(R.id.val_fwver)).setText(String.format("%d.%d", fwver/0x10, fwver%0x10));
			((TextView)settingsDialog.findViewById(R.id.val_SKU)).setText("");
			if (fwver>=0x2b)
			{
				((TextView)settingsDialog.findViewById(R.id.val_updver)).setText(String.format("%d.%d", (embeddedUpdate/0x10), embeddedUpdate%0x10));
			} else
			{
				((TextView)settingsDialog.findViewById(R.id.val_updver)).setText("");
			}
		} else
		{
			((TextView)settingsDialog.findViewById(R.id.val_updver)).setText("");
			TextView label = (TextView)settingsDialog.findViewById(R.id.prefs_bjinfo);
			label.setText("IxnoRa not connected");
		}
		((TextView)settingsDialog.findViewById(R.id.val_appver)).setText(""+version+" ("+build+")");

		settingsDialog.show();	
	}
	
	// Each of the three buttons stores the current device2, which holds the last status packet's
	// values, in the matching memory slot through dbHelper.saveDevice.
	private void showDialog() {
		if (dialog == null) {
			dialog = new Dialog(context, R.style.dialog1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.dialog_control);
			
			btn_m1 = (Button) dialog.findViewById(R.id.btn_m1);
			btn_m2 = (Button) dialog.findViewById(R.id.btn_m2);
			btn_m3 = (Button) dialog.findViewById(R.id.btn_m3);
			btn_cancel = (Button) dialog.findViewById(R.id.tv_air_temp);
			btn_m1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					device2.id = 1;
					dbHelper.saveDevice(device2);
					dialog.dismiss();
				}
			});
			btn_m2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					device2.id = 2;
					dbHelper.saveDevice(device2);
					dialog.dismiss();
				}
			});
			btn_m3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					device2.id = 3;
					dbHelper.saveDevice(device2);
					dialog.dismiss();
				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		dialog.show();
	}
	
	// Converts the alarm hour to a 12-hour label: 15 shows 3, and hours 0 to 12 are shown
	// unchanged. It also sets timerPacket's alarm hour and minute to 1 and 0.
	void setTimer(){
		int hour = Alerm.getIntance().hour;
		if (Alerm.getIntance().hour >= 13) {
			hour -= 12;
			Alerm.getIntance().am = "";
		} else {
			Alerm.getIntance().am = "";
		}
		tv_atimer.setText(String.format("%d:%02d %s", hour,
				Alerm.getIntance().minute, Alerm.getIntance().am));
		img7.setImageResource(R.drawable.timer_hi_background);
		timerPacket.alermHour = 1;
		timerPacket.alermMinute = 0;
	}
	
	// Expects a string of the form "V", digit, ".", digit and packs the two digits as nibbles, so
	// "V2.9" gives 0x29 = 41. Any other layout gives 0.
	int getUpdateInt(int resid)
	{
		String updateVer = getUpdateVer(resid);
		if (updateVer.charAt(0)!='V' || updateVer.charAt(2)!='.')
		{
			return 0;
		}
		return ((updateVer.charAt(1)-'0')*0x10)+(updateVer.charAt(3)-'0');
	}
	
	// Reads the 4-character version string at offset 24 of the update image
	String getUpdateVer(int resid)
	{
		String s;
		// resid 0 sets flashid to the bundled image and returns "Unknown" without reading
		// anything.
		if (resid==0)
		{
			flashid=R.raw.sku1222;
			return "Unknown";
		}
		InputStream updatestream = getResources()
				.openRawResource(resid);
		int readsize;
		byte[] version= new byte[5];
		try
		{
			// skip(24) is followed by a single 4-byte read. Fewer bytes returned counts as a bad
			// header and sets flashid to 0.
			updatestream.skip(24);
			readsize = updatestream.read(version, 0, 4);
			updatestream.close();
		} catch (IOException e) {
			Log.e("BJUP","Error reading raw resource file");
			e.printStackTrace();
			flashid=0;
			return "Invalid";
		}
		if (readsize !=4)
		{
			flashid=0;
			return "Header bad";
		}
		version[4]=0;
		s = new String(version);
		return s;
	}
	
	// Built once; every opening refreshes the version and flag texts from the last debug packet.
	private void showInfoDialog() {
		if (infoDialog == null) {
			infoDialog = new Dialog(context, R.style.dialog1);
			infoDialog.setCanceledOnTouchOutside(false);
			infoDialog.setContentView(R.layout.firmware_info);
			btn_fwok = (Button) infoDialog.findViewById(R.id.btn_fwok);
			btn_fwok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					infoDialog.dismiss();
				}
			});
			Button  btn_reflash = (Button)infoDialog.findViewById(R.id.btn_reflash);
			btn_reflash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reflash is refused below version 0x2a unless a bootloader frame has been
					// seen, in which case updateFlash starts from the bootloader.
					if (dbg_version<0x2a && !inBootloader)
					{
						Toast.makeText(context,"Only supported for V2.11 and up",Toast.LENGTH_LONG).show();
					} else
					{
						infoDialog.dismiss();
						updateFlash();
					}
				}
			});
			
			tv_info_version=(TextView)infoDialog.findViewById(R.id.fwinfo_fwver);
			tv_info_fwtype=(TextView)infoDialog.findViewById(R.id.fwinfo_fwtype);
			tv_info_line=(TextView)infoDialog.findViewById(R.id.fwinfo_fwline);
			tv_info_user=(TextView)infoDialog.findViewById(R.id.fwinfo_fwuse);
			tv_info_motor=(TextView)infoDialog.findViewById(R.id.fwinfo_fwmotor);
			tv_info_broke=(TextView)infoDialog.findViewById(R.id.fwinfo_fwbroke);
		}
		infoDialog.findViewById(R.id.btn_reflash).setVisibility((inBootloader||(dbg_version>0x2a)?View.VISIBLE:View.INVISIBLE));
		tv_info_version.setText(String.format("%d.%d", dbg_version/0x10, dbg_version%0x10));
		// Below version 0x24 the flag fields show dashes instead of decoding dbg_buildflags.
		if (dbg_version<0x24)
		{
			tv_info_fwtype.setText("-");
			tv_info_line.setText("-");
			tv_info_user.setText("-");
			tv_info_motor.setText("-");
			tv_info_broke.setText("-");
		} else
		{
			// Bit 0x01 selects Release or Debug, bit 0x04 selects Veterinary or Domestic, and bit
			// 0x80 marks broken firmware.
			if ((dbg_buildflags&0x01) !=0)
			{
				tv_info_fwtype.setText("Release");
				tv_info_fwtype.setTextColor(Color.WHITE);
			} else
			{
				tv_info_fwtype.setText("Debug");
				tv_info_fwtype.setTextColor(Color.YELLOW);
			}
			tv_info_line.setText((dbg_buildflags&0x02) !=0?"":"");
			if ((dbg_buildflags&0x04) !=0)
			{
				tv_info_user.setText("Veterinary");
				tv_info_user.setTextColor(Color.YELLOW);
			} else
			{
				tv_info_user.setText("Domestic");
				tv_info_user.setTextColor(Color.WHITE);
			}
			tv_info_motor.setText((dbg_buildflags&0x08) !=0?"":"");
			if ((dbg_buildflags&0x80) !=0)
			{
				tv_info_broke.setText("BROKEN FIRMWARE!");
				tv_info_broke.setTextColor(Color.RED);
			} else
			{
				tv_info_broke.setText("");
				tv_info_broke.setTextColor(Color.WHITE);
			}
		}
		infoDialog.show();
	}
	
	// The same checksum as fixChecksumAndSend, without sending, for frames the flasher sends
	// itself.
	void fixChecksum(byte[] data)
	{
		int checksum=0;
		for (int i=0; i<data.length-1; ++i)
		{
			checksum+=data[i];
		}
		data[data.length-1] = (byte) (checksum&0xff^0xff);
	}
	
	
	// volatile because the flasher thread polls it every 50 ms while decodeBootloader on the main
	// thread and the flash timer thread change it.
	private volatile Flashstates flashstate = Flashstates.IDLE;
	private Timer flashTimer;
	
	// Marks a pending bootloader request as timed out after 2 seconds
	private void startFlashTimer()
	{
		stopFlashTimer();
		flashTimer=new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run()
			{
				// Only pending states become TIMEOUT, so a state that has already moved to OK or
				// FAILED is left alone.
				if (flashstate == Flashstates.ERASING || flashstate == Flashstates.FLASHING ||
				    flashstate == Flashstates.ENTERBL || flashstate == Flashstates.READSKU ||
				    flashstate == Flashstates.REBOOT  || flashstate == Flashstates.READBL)
				{
					flashstate = Flashstates.TIMEOUT;
				}
				stopFlashTimer();
			}
		};
		flashTimer.schedule(task, 2000);
	}
	
	private void stopFlashTimer()
	{
		if (flashTimer != null)
		{
			flashTimer.cancel();
			flashTimer = null;
		}
	}
	
	// Sends the erase frame ('B', length 2, opcode 2, block, checksum) and waits until
	// decodeBootloader sees 0x82 (OK) or 'B' (FAILED) for the same block, or until the 2-second
	// timeout. Returns 1 on success, or 0 after 20 failures or timeouts.
	private int eraseFlashBlock(int blocknum)
	{
		int failcount=0;
		byte[] eraseCommand = { 66, 2, 2, 0, 0 };
		do
		{
			eraseCommand[3] = (byte)blocknum;
			fixChecksum(eraseCommand);
			// flashtag lets decodeBootloader ignore replies that belong to a different block.
			flashtag=blocknum;
			flashstate = Flashstates.ERASING;
			sendMessageHandle(eraseCommand);
			startFlashTimer();
			do
			{
				try {
					Thread.sleep(50);
				} catch(InterruptedException ex){}
			} while (flashstate == Flashstates.ERASING);
			stopFlashTimer();
			if (flashstate == Flashstates.OK)
			{
				return 1;
			}
			if (flashstate == Flashstates.FAILED || flashstate == Flashstates.TIMEOUT)
			{
				Log.d("BJUP","Error erasing flash block"+blocknum);
				failcount++;
			}
		} while (failcount<20);
		return 0;
	}
	
	// Erases the block, then writes its frags_erase fragments in order, each as one frame that
	// waits for its own reply. A timeout resends the same fragment, up to 20 timeouts per block.
	// An explicit failure or a failed erase returns 0, and the caller then retries the whole
	// block.
	int programFlashBlock(int blocknum, int fragnum,
			int frags_erase, int header_size, int frag_stored, byte[] update)
	{
		int current_frag,  filepos, count, timeouts=0;
		// Frame: 'B', length, opcode 3, fragment tag, frag_stored data bytes, checksum, so it is
		// frag_stored + 5 bytes long. For example, 64 data bytes give a 69-byte frame with length
		// byte 66.
		byte[] updaterecord = new byte[frag_stored + 5];
		if (eraseFlashBlock(blocknum)==0) return 0;
		for (current_frag = fragnum;
				current_frag < fragnum + frags_erase; current_frag++) {
			// Fragment data follows the header in fixed-size slots: fragment n starts at
			// header_size + n × frag_stored.
			filepos = header_size + current_frag * frag_stored;
			for (count = 0; count < frag_stored; count++) {
				updaterecord[count + 4] = update[filepos + count];
			}
			updaterecord[0] = 66; // 'B'
			updaterecord[1] = (byte) (frag_stored + 2);
			updaterecord[2] = 3;
			// Only the low five bits of the fragment number are sent and matched, so tags repeat
			// every 32 fragments.
			updaterecord[3] = (byte) (current_frag & 0x1f);
			fixChecksum(updaterecord);
			flashtag = current_frag&0x1f;
			flashstate = Flashstates.FLASHING;
			sendMessageHandle(updaterecord);
			startFlashTimer();
			do {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
			} while (flashstate == Flashstates.FLASHING);
			stopFlashTimer();
			
			if (flashstate == Flashstates.TIMEOUT) {
				//retry this fragment, up to 20 times in the block
				if (++timeouts>=20) return 0;
				// Decrementing here cancels the loop's increment, so the same fragment is sent
				// again.
				current_frag--;
			}
			if (flashstate == Flashstates.FAILED) {
				return 0;
			}
		}
		return 1;
	}
	
	// Runs the update on a background thread behind a progress dialog that cannot be cancelled.
	// The steps are: enter the bootloader unless already there, read and check the SKU, read the
	// bundled image, erase block 0x0f, program each block, then send the reboot frame twice. Each
	// step gives up after its retry limit, closes the dialog and posts a toast to the handler.
	// nowFlashing blocks a second run and is cleared on each return path.
	private void updateFlash() {
		if (nowFlashing) {
			Log.d("Flash", "Rejected attempt to start second flasher thread.");
			return;
		}
		nowFlashing = true;
		// recoveryWarn is set so that bootloader pings during this run do not open the recovery
		// dialog.
		recoveryWarn=true;
		Log.d("Flash", "Flasher starting.");
		flashstate = Flashstates.IDLE;

		if (isConnected == false) {
			nowFlashing = false;
			Toast.makeText(context, "Not Connected to IxnoRa",
					Toast.LENGTH_SHORT).show();
		} else {
			flashProgressDialog = new ProgressDialog(context);
			flashProgressDialog.setMessage("Updating firmware");

			flashProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			flashProgressDialog.setIndeterminate(false);
			flashProgressDialog.setMax(100);
			flashProgressDialog.setIcon(null);
			flashProgressDialog.setCancelable(false);
			flashProgressDialog.show();

			new Thread() {
				@Override
				public void run() {
					int counter = 0;
					if (!inBootloader)
					{
						// Sends the request, then waits in 50 ms steps until a 0x80 frame sets OK
						// or the timer sets TIMEOUT. Because the counter is checked after sending,
						// the sixth send aborts, so at most five requests are waited on.
						do {
							flashstate = Flashstates.ENTERBL;
							sendData("enterbl");
							startFlashTimer();
							if (++counter > 5) {
								nowFlashing = false;
								flashProgressDialog.cancel();
								Message msg = Message.obtain();
								msg.obj = "Bootloader entry fail";
								msg.what = MSG_SHOW_TOAST;
								LinkDetectedHandler.sendMessage(msg);
								return;
							}
							do {
								try {
									Thread.sleep(50);
								} catch (InterruptedException ex) {
								}
							} while (flashstate == Flashstates.ENTERBL);
						} while (flashstate != Flashstates.OK);
					}
					// The same request-and-wait loop for the SKU; it also keeps waiting while the
					// state is READBL.
					counter=0;
					do
					{
						flashstate = Flashstates.READSKU;
						sendData("getsku");
						startFlashTimer();
						if (++counter > 5) {
							nowFlashing = false;
							flashProgressDialog.cancel();
							Message msg = Message.obtain();
							msg.obj = "Cannot get SKU";
							msg.what = MSG_SHOW_TOAST;
							LinkDetectedHandler.sendMessage(msg);
							return;
						}
						do {
							try {
								Thread.sleep(50);
							} catch (InterruptedException ex) {
							}
						} while (flashstate == Flashstates.READSKU || flashstate == Flashstates.READBL);
					} while (flashstate != Flashstates.OK);
					// Any SKU other than the expected one sends the reboot frame and cancels
					// before anything is erased.
					if (!BJsku.equals("SK1222"))
					{
						sendData("reboot");
						Message msg = Message.obtain();
						msg.obj = "Invalid SKU! Flashing cancelled!";
						msg.what = MSG_SHOW_TOAST;
						flashProgressDialog.cancel();
						LinkDetectedHandler.sendMessage(msg);
						nowFlashing = false;
						return;
					}
						
					int myflashid=R.raw.sku1222;
					int buffersize = 0;
					InputStream updatestream = getResources()
							.openRawResource(myflashid);
					// The image is read with one read call into a 32 KiB buffer; buffersize is
					// only logged.
					byte[] update = new byte[0x8000];
					try
					{
						buffersize = updatestream.read(update, 0, 0x8000);						
						updatestream.close();
					} catch (IOException e) {
						Log.e("BJUP","Error reading raw resource file");
						e.printStackTrace();
					}
					Log.d("BJUP","Read "+buffersize+" bytes from stream");
					// The header fields are 16-bit little-endian: bytes 0-1 header size, 2-3
					// fragment count, 4-5 fragment size, 6-7 first block, 8-9 fragments per block.
					// For example, bytes 0x40, 0x00 give a header size of 64.
					int num_frags = makeushort(update[3], update[2]);
					int frag_stored = makeushort(update[5], update[4]);
					int first_erase = makeushort(update[7], update[6]);
					int frags_erase = makeushort(update[9], update[8]);
					int header_size = makeushort(update[1], update[0]);
					Log.d("BJUP","Header: header_size="+header_size+"  num_frags="+num_frags);
					Log.d("BJUP","frag_stored="+frag_stored+"  first_erase="+first_erase+"  frags_erase="+frags_erase);
					int errorcount=0;
					// Block 0x0f is erased before the image's own blocks.
					eraseFlashBlock(0x0f);
					// Programs num_frags / frags_erase blocks starting at first_erase; 256
					// fragments at 32 per block give 8 blocks.
					for (int current_block = first_erase; current_block < first_erase + (num_frags / frags_erase); current_block++) 
					{
						int fragnum = (current_block - first_erase) * frags_erase;
						if (programFlashBlock(current_block, fragnum, frags_erase, header_size, frag_stored, update)==0)
						{
							// A failed block is retried, because current_block-- undoes the loop
							// step. Twenty failed blocks across the whole update abort it.
							if (++errorcount>=20)
							{
								if (flashProgressDialog != null)
								{
									flashProgressDialog.cancel();
								}
								nowFlashing = false;
								blPingCount=0;
								Log.d("Flash", "Flash process ended with failure.");
								Message msg = Message.obtain();
								msg.obj = "Abnormal flash termination!";
								msg.what = MSG_SHOW_TOAST;
								LinkDetectedHandler.sendMessage(msg);
								return;
							}
							current_block--;
						}
						// Progress uses the absolute block number: with first_erase 1 and 8
						// blocks, block 4 shows (3 × 100) / 8 = 37.
						flashProgressDialog.setProgress((current_block-1)*100 / (num_frags / frags_erase));
					}
					
					if (flashProgressDialog != null) {
						flashProgressDialog.cancel();
					}

					// The reboot frame is sent twice, 500 ms apart.
					sendData("reboot");
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					sendData("reboot");
					
					nowFlashing = false;
					blPingCount=0;
					Log.d("Flash", "Flash thread ended with success.");
				}
			}.start();
		}
	}
	
	// Checks a frame, which the handler routes here when it starts with 'S'. The frame needs at
	// least 4 bytes, a total length equal to byte 1 + 3, and a last byte equal to the inverted low
	// byte of the sum of the others. A valid frame marks the unit as in the bootloader. Byte 2 is
	// then matched against the pending flashstate, and for erase and write replies byte 3 is
	// matched against flashtag.
	void decodeBootloader(byte[] data)
	{
		if (data.length < 4)
		{
			return;
		}
		if ((int)(data[1]+3) != data.length)
		{
			return;
		}
		int reportedsum, sum = 0;
		for (int i=0; i<data.length-1; ++i)
		{
			sum+=data[i];
		}
		sum = (sum^0xff)&0xff;
		reportedsum = data[data.length-1]&0xff;
		if (sum != reportedsum)
		{
			return;
		}
		inBootloader=true;
		
		// Erase replies: 0x82 means done and 'B' means failed. Write replies: 0x83 means done and
		// 'C' means failed. A reply that does not match the pending state or tag is ignored.
		if(data[2]==(byte) 0x82 && data[3]==(byte) flashtag && flashstate==Flashstates.ERASING)
		{
			flashstate=Flashstates.OK;
			stopFlashTimer();
		}
		if(data[2]==(byte) 'B' && data[3]==(byte) flashtag && flashstate==Flashstates.ERASING)
		{
			flashstate=Flashstates.FAILED;
			stopFlashTimer();
		}
		if(data[2]==(byte) 0x83 && data[3]==(byte) flashtag && flashstate==Flashstates.FLASHING)
		{
			flashstate=Flashstates.OK;
			stopFlashTimer();
		}
		if(data[2]==(byte) 'C' && data[3]==(byte) flashtag && flashstate==Flashstates.FLASHING)
		{
			flashstate=Flashstates.FAILED;
			stopFlashTimer();
		}
		if (data[2]==(byte) 0x84 || data[2]==(byte) 0x85 || data[2]==(byte) 0x86)
		{
			String reply = new String(data);
			Log.d("BJUP","Returned "+Integer.toHexString(data[2])+reply);
		}
		// A 0x85 reply carries six SKU characters at bytes 3 to 8 and a 0x84 reply carries four
		// version characters at bytes 3 to 6; both are stored in BJsku.
		if(data[2]==(byte) 0x85 && flashstate==Flashstates.READSKU)
		{
			stopFlashTimer();
			BJsku=new String(data).subSequence(3, 9).toString();
			flashstate=Flashstates.OK;
			Log.d(TAG,String.format("Bootloader SKU = %s",BJsku));
		}
		if(data[2]==(byte) 0x84 && flashstate==Flashstates.READBL)
		{
			stopFlashTimer();
			BJsku=new String(data).subSequence(3, 7).toString();
			flashstate=Flashstates.OK;
			Log.d(TAG,String.format("Bootloader Version = %s",BJsku));
		}
		// A 0x80 frame ends the enter-bootloader wait and counts as a ping. More than four pings
		// while recoveryWarn is false open the recovery dialog once.
		if (data[2]==(byte) 0x80)
		{
			if(flashstate==Flashstates.ENTERBL)
			{
				flashstate=Flashstates.OK;
				stopFlashTimer();
			}
			blPingCount++;
			if (blPingCount>4 && !recoveryWarn)
			{
				recoveryWarn=true;
				displayFlashWarning(4,R.raw.sku1222);
			}
		}
	}

	// firstclick is re-armed on every opening, so a reset always takes two presses. The hour
	// fields show dashes until the next status packet fills them.
	private void showHEPADialog() {
		firstclick = true;
		if (hepaDialog == null) {
			hepaDialog = new Dialog(context, R.style.dialog1);
			hepaDialog.setCanceledOnTouchOutside(false);
			hepaDialog.setContentView(R.layout.hepa_time);
			tv_hepatime = (TextView) hepaDialog.findViewById(R.id.hepatime);
			tv_lifetime = (TextView) hepaDialog.findViewById(R.id.lifetime);
			updatehepa = true;
				
			Button btn_ok = (Button) hepaDialog.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					hepaDialog.dismiss();
				}
			});
			
			Button btn_hreset = (Button) hepaDialog.findViewById(R.id.btn_hreset);
			btn_hreset.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(firstclick){
						Toast.makeText(context, "Press reset button again to confirm reset", Toast.LENGTH_SHORT).show();						
						firstclick=false;
					} else {
						Toast.makeText(context, "HEPA timer reset", Toast.LENGTH_SHORT).show();
						sendData("resethepa");
						try
						{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
		tv_hepatime.setText("----");
		tv_lifetime.setText("----");
		
		hepaDialog.show();	
	
	}
	
	// Built once, starting at the current time. Each of the three memory buttons stores the picked
	// time in the Alerm singleton, turns the alarm on with that slot, updates the label and binds
	// the alarm service again. Cancel turns the alarm off. Each opening highlights the button for
	// memory_time.
	private void showAlermDialog() {
		if (alermDialog == null) {
			alermDialog = new Dialog(context, R.style.dialog1);
			alermDialog.setCanceledOnTouchOutside(false);
			alermDialog.setContentView(R.layout.dialog_timer);
			timePicker = (TimePicker) alermDialog.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(false);

			Date date = new Date();
			timerPacket.hour = (byte) date.getHours();
			timerPacket.minute = (byte) date.getMinutes();
			timePicker.setCurrentHour(date.getHours());
			timePicker.setCurrentMinute(date.getMinutes());
			
			btn_mt1 = (Button) alermDialog.findViewById(R.id.alerm_m1);
			btn_mt2 = (Button) alermDialog.findViewById(R.id.alerm_m2);
			btn_mt3 = (Button) alermDialog.findViewById(R.id.alerm_m3);
			btn_mt1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int hour = timePicker.getCurrentHour();
					Alerm.getIntance().hour = hour;
					Alerm.getIntance().minute = timePicker.getCurrentMinute();
					alarmOn = true;
					memory_time = 1;
					setTimer();
					alermDialog.dismiss();
					// An earlier binding is released before binding again; alermService stays set
					// after the first binding.
					if(alermService != null){
						unbindService(mServiceConnection);
					}
					startTimerService();
				}
			});
			btn_mt2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int hour = timePicker.getCurrentHour();
					Alerm.getIntance().hour = hour;
					Alerm.getIntance().minute = timePicker.getCurrentMinute();
					alarmOn = true;
					memory_time = 2;
					setTimer();
					alermDialog.dismiss();
					if(alermService != null){
						unbindService(mServiceConnection);
					}
					startTimerService();
				}
			});
			btn_mt3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int hour = timePicker.getCurrentHour();
					Alerm.getIntance().hour = hour;
					Alerm.getIntance().minute = timePicker.getCurrentMinute();
					alarmOn = true;
					memory_time = 3;
					setTimer();
					alermDialog.dismiss();
					if(alermService != null){
						unbindService(mServiceConnection);
					}
					startTimerService();
				}
			});
			
			
			Button btn_cancel = (Button) alermDialog.findViewById(R.id.alerm_btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Alerm.getIntance().hour = timePicker.getCurrentHour();
					Alerm.getIntance().minute = timePicker
							.getCurrentMinute();
					if (Alerm.getIntance().hour >= 13) {
						Alerm.getIntance().am = "";
					} else {
						Alerm.getIntance().am = "";
					}
					tv_atimer.setText("OFF");
					alarmOn = false;
					img7.setImageResource(R.drawable.timer_background);
					timerPacket.alermHour = 0;
					timerPacket.alermMinute = 1;
					
					alermDialog.dismiss();
				}
			});
		}
		
		alermDialog.show();	
		if(btn_mt1 != null && btn_mt2 != null && btn_mt3 != null){
			if (memory_time ==1){
				btn_mt1.setBackgroundResource(R.drawable.dialog_btn_bg1);
				btn_mt2.setBackgroundResource(R.drawable.dialog_btn_bg);
				btn_mt3.setBackgroundResource(R.drawable.dialog_btn_bg);
			} else if (memory_time ==2){
				btn_mt2.setBackgroundResource(R.drawable.dialog_btn_bg1);
				btn_mt1.setBackgroundResource(R.drawable.dialog_btn_bg);
				btn_mt3.setBackgroundResource(R.drawable.dialog_btn_bg);
			} else if (memory_time ==3){
				btn_mt3.setBackgroundResource(R.drawable.dialog_btn_bg1);
				btn_mt2.setBackgroundResource(R.drawable.dialog_btn_bg);
				btn_mt1.setBackgroundResource(R.drawable.dialog_btn_bg);
			} else {
				btn_mt3.setBackgroundResource(R.drawable.dialog_btn_bg);
				btn_mt2.setBackgroundResource(R.drawable.dialog_btn_bg);
				btn_mt1.setBackgroundResource(R.drawable.dialog_btn_bg);
			}
		}
	}
	
	// Each table byte packs two durations: high nibble for even temps, low nibble for odd
	private int getMaxRunTime(int fanspeed, int temp)
	{
		int duration;
		// The row is (fanspeed / 5) - 1 and the column is (temp - 60) / 2, in semidegrees. Fan
		// speed 10 with temp 63 reads row 1, column 1, low nibble.
		if (temp%2 != 0 )
		{
			duration = runtime_table[(fanspeed / 5)-1][(temp-60)/2] & 0x0f;
		} else
		{
			duration = runtime_table[(fanspeed / 5)-1][(temp-60)/2] >> 4 & 0x0f;
		}
		return duration;
	}
	
	// Picks the thermometer drawable for the picker value: 30 to 40 in Celsius, 86 to 104 in
	// Fahrenheit, the same ranges that showTempDialog gives the picker.
	private void showHeatDuration()
	{
		if (isC)
		{
			iv_thermometer.setImageResource(new int[]{
					R.drawable.c30,R.drawable.c31,R.drawable.c32,R.drawable.c33,R.drawable.c34,
					R.drawable.c35,R.drawable.c36,R.drawable.c37,R.drawable.c38,R.drawable.c39,R.drawable.c40,
			}[numberPicker.getValue()-30]);
		} else
		{
			iv_thermometer.setImageResource(new int[]{
					R.drawable.f86,R.drawable.f87,R.drawable.f88,R.drawable.f89,R.drawable.f90,
					R.drawable.f91,R.drawable.f92,R.drawable.f93,R.drawable.f94,R.drawable.f95,
					R.drawable.f96,R.drawable.f97,R.drawable.f98,R.drawable.f99,R.drawable.f100,
					R.drawable.f101,R.drawable.f102,R.drawable.f103,R.drawable.f104
			}[numberPicker.getValue()-86]);
		}
	}
	
	// Takes semidegrees Celsius, stores and sends the value, and moves the picker to it in the
	// current unit; the default button passes 80, that is 40 °C. The label is updated only in
	// modes 0 and 2.
	private void setCustomTemp(int settemp, boolean closedialog){
		newtemp=settemp;
		custom_temp=(byte)settemp;
		if (device2.modle == 0 || device2.modle == 2)
		{
			tv_custtemp.setText(renderTemp(newtemp));
		}
		sendData("customtemp");
		numberPicker.setValue(isC?custom_temp/2:toF(custom_temp));
		showHeatDuration();
		
		if (closedialog)
		{
			tempDialog.dismiss();
		}
	}
	
	// Opens only while the mode accepts a custom temperature. The picker range follows the unit at
	// build time (30-40 °C or 86-104 °F), and changeCF drops the dialog so the range follows a
	// unit change. Each picker change is converted to semidegrees (°C × 2, or toC for °F) and sent
	// immediately.
	private void showTempDialog() {
		if (havecusttemp)
		{
			newtemp=custom_temp;
			if (tempDialog == null)
			{
				tempDialog = new Dialog(context, R.style.dialog1);
				tempDialog.setCanceledOnTouchOutside(false);
				tempDialog.setContentView(R.layout.new_temp_picker);
				numberPicker = (NumberPicker) tempDialog.findViewById(R.id.tempPicker);

				temp_return = (Button) tempDialog.findViewById(R.id.btn_return);
				temp_default = (Button) tempDialog.findViewById(R.id.btn_default);
				
				iv_thermometer = (ImageView) tempDialog.findViewById(R.id.thermometer);
				
				temp_return.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						tempDialog.dismiss();
					}
				});
				temp_default.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						setCustomTemp(80,false);
					}
				});
				if (isC)
				{
					numberPicker.setMinValue(30);
					numberPicker.setMaxValue(40);
					numberPicker.setValue(custom_temp/2);
				} else
				{
					numberPicker.setMinValue(86);
					numberPicker.setMaxValue(104);
					numberPicker.setValue(toF(custom_temp));
				}
			
				numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {
						if (isC)
						{
							newtemp=numberPicker.getValue()*2;
						} else
						{
							newtemp=toC(numberPicker.getValue());
						}
						showHeatDuration();
						sendData("customtemp");
					} });
			}
			showHeatDuration();

			tempDialog.show();
		}
	}

	// Shows the open sun icon and resets the debug sequence. Returning false leaves click and
	// long-press handling to the view.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		img_sun.setImageResource(R.drawable.sun_open); 
			magicKey=0;
		return false;
	}

}
