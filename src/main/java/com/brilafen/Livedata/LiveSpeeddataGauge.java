/*
 * Polls an OBD-II adapter over a Bluetooth serial link held in BluetoothServiceObject.obj and
 * shows vehicle speed or RPM on two gauges, with a dialog when speed goes above the "maxSpeed"
 * preference. onResume takes over or creates the serial service, points its messages at mHandlerBT
 * and, when the state is 3, starts a 100 ms Timer that sends message1. Read messages reach
 * formmatResponse, which splits each reply into hex tokens and updates gauges and text by PID. A
 * state change to 3 runs setATflags before polling starts, and the one Timer t is cancelled before
 * each reschedule and in onPause.
 */
package com.brilafen.Livedata;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.Graph_live_data;
import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveSpeeddataGauge extends Activity {

	public GaugeView mGaugeView, gauge_view1;
	TextView text1, text2;
	int sp2Selected;
	/**
	 * Say which PID each gauge follows in formmatResponse; sp1Selcted starts at 0x0C, so checks
	 * keyed to it send RPM to mGaugeView.
	 */
	int sp1Selcted = 12;
	/**
	 * Position of the next command in setATflags; kept across timer ticks and reset only after a
	 * full pass.
	 */
	int i = 0;
	private AlertDialog dialog;
	/**
	 * Shared by onResume, sendCommands and setATflags; each cancels the previous timer before
	 * scheduling, so only the latest task keeps sending.
	 */
	Timer t;
	String data[];
	Button graph1, graph2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed_livedata_gauge);
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 21) {
			builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		// Built once here and reused by formmatResponse, which shows it while speed is above the
		// limit and dismisses it once speed falls back.
		builder.setTitle("Over Speed")
				.setMessage("Please Slow Down...")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setIcon(android.R.drawable.stat_sys_warning);

		dialog = builder.create();

		mapping();
	}

	void mapping() {

		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		gauge_view1 = (GaugeView) findViewById(R.id.gauge_view1);
		graph1 = (Button) findViewById(R.id.graph1);
		graph2 = (Button) findViewById(R.id.graph2);

		// The main gauge reads zero until the first reply is parsed.
		mGaugeView.setTargetValue(Float.parseFloat("0"));

		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);

		 data = getResources().getStringArray(R.array.option);
		// Both buttons open the same graph activity.
		graph1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(),Graph_live_data.class));
			}
		});
		
		graph2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(),Graph_live_data.class));
			}
		});

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);

		Log.e("RECORDED", "" + getIntent().getIntExtra("FREEZ_DATA", 0));

		// A FREEZ_DATA extra of 1 switches to mode 02 and the request "02 0D 01"; otherwise
		// message1 keeps its field value.
		if (getIntent().getIntExtra("FREEZ_DATA", 0) == 1) {
			MODE = "02";
			message1 = MODE + " 0D 01";

		}

		// The service sits in a static holder so it outlives this activity; a reused one is given
		// this activity's handler so its replies reach formmatResponse here.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		} else {
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}
		// state 3: connected
		if (mSerialService != null
				&& mSerialService.getState() == 3) {

			if (t != null) t.cancel();
			t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mSerialService.getState() == 3) {
						getData(message1);
					} else {

						// When the link leaves state 3 the task stops itself and reruns onResume
						// on the UI thread, so the connection checks below run again.
						cancel(); runOnUiThread(new Runnable() { public void run() { onResume(); } });
					}
				}
			}, 0, 100);

		} else {
			Log.e("msg", mSerialService.getState() + "      null");
		}
		Log.e("BlueTerm", "+ ON RESUME +");

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without a Bluetooth adapter the service's finish dialog is shown instead of any
		// connection step.
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
		}

		else {
			// mEnablingBT is true while the system enable request (code 2) is open, which keeps
			// this block from asking again when the activity resumes behind it.
			if (!mEnablingBT) {
				if ((mBluetoothAdapter != null)
						&& (!mBluetoothAdapter.isEnabled())) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.alert_dialog_turn_on_bt)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_dialog_warning_title)
							.setCancelable(false)
							.setPositiveButton(
									R.string.alert_dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											mEnablingBT = true;
											Intent enableIntent = new Intent(
													BluetoothAdapter.ACTION_REQUEST_ENABLE);
											startActivityForResult(
													enableIntent,
													2);
										}
									})
							.setNegativeButton(
									R.string.alert_dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											mSerialService
													.finishDialogNoBluetooth(LiveSpeeddataGauge.this);
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}

				// state 0: none
				if (mSerialService != null
						&& (mSerialService.getState() == 0)) {
					Log.e("Start", "Null" + mEnablingBT);
					mSerialService.start();
					// The device list opens only when the adapter is already on; otherwise it
					// opens from onActivityResult after the enable request succeeds.
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
						Intent serverIntent = new Intent(this,
								DeviceListActivity.class);
						startActivityForResult(serverIntent,
								1);
					}
				}

				if (mBluetoothAdapter != null)
					mSerialService.setAllowInsecureConnections(true);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");

		// Polling stops while paused; onResume starts a new timer if the link is still in state 3.
		if (t != null)
			t.cancel();

	}

	/**
	 * Plain polling: sends message1 every 100 ms with no state check, until the timer is
	 * cancelled.
	 */
	synchronized void sendCommands() {
		if (t != null) t.cancel();
		t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				getData(message1);
			}
		}, 0, 100);
	}

	/**
	 * Sends one init command every 500 ms and repeats the whole list RETRY_COUNT times before
	 * handing over to sendCommands. With RETRY_COUNT 2: seven ticks send the list, the eighth
	 * resets i and drops the count to 1, seven more send, the next drops it to 0, and the tick
	 * after that starts polling. At 0, as the field starts, the first tick hands over at once.
	 */
	void setATflags() {
		String commands[] = { "ATD", "ATZ", "AT E0", "AT L0", "AT S0", "AT H0",
				"AT SP 0" };
		if (t != null) t.cancel();
		t = new Timer();

		t.schedule(new TimerTask() {

			@Override
			public void run() {
				if (RETRY_COUNT != 0) {
					if (i < commands.length) {
						mSerialService.sendText(commands[i] + "13");
						i++;
					} else {

						if (RETRY_COUNT != 0) {
							i = 0;
							RETRY_COUNT--;
						}
					}
				} else {
					t.cancel();
					sendCommands();
				}
			}
		}, 0, 500);
	}

	/**
	 * Parses one read buffer in two independent passes: first a search for a "41 0D" or leading
	 * "0C" reply, then a chain of regex checks by token count. Both passes can update the gauges
	 * for the same reply.
	 */
	void formmatResponse(Message msg) {

		int PID = 0, value = 0,value2=0;

		ArrayList<String> data = null;
		// msg.arg1 is the number of valid bytes in the buffer; bytes past it are ignored.
		byte[] readBuf = (byte[]) msg.obj;
		String readMessage = new String(readBuf, 0, msg.arg1);

		String dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();
		// Drops the last character after trimming, for example a trailing prompt; an empty reply
		// stays empty.
		dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		String[] formatedArray = dataRecieved.split(" ");
		int pos = 0;
		// pos stays 0 when no "0D" token follows the "41" reply byte, so the branch below is then
		// chosen by the first token alone. A data byte of 0x0D is not taken for the PID.
		for (int i = 1; i < formatedArray.length; i++) {

			if (formatedArray[i].equals("0D") && formatedArray[i - 1].endsWith("41")) {
				pos = i;
				break;
			}
		}

		// pos is only moved by the "0D" search, so this branch runs when the first token is "0C"
		// and at least two tokens follow.
		if (formatedArray[pos].equals("0C") && pos + 2 < formatedArray.length) {

			data = new ArrayList<String>();

			for (int i = 0; i <= 2; i++) {

				data.add(formatedArray[pos++]);

			}
			
			int A = Integer.parseInt(data.get(1).trim(), 16);
			int B = Integer.parseInt(data.get(2).trim(), 16);

			// Integer division happens before the float conversion: "0C 1A F8" gives (26 * 256 +
			// 248) / 4 = 1726.
			float RPM = (A * 256 + B) / 4;
			
			mGaugeView.setTargetValue(RPM);
			if (sp1Selcted == 0x0C) {
				mGaugeView.setTargetValue(RPM);
				text1.setText(RPM + "\n" + "RPM");
		
			}

			if (sp2Selected == 0x0C) {
				gauge_view1.setTargetValue(RPM);
			}
			Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());
		} else if (formatedArray[pos].equals("0D") && pos + 1 < formatedArray.length) {

			data = new ArrayList<String>();

			for (int i = 0; i <= 1; i++) {

				data.add(formatedArray[pos++]);
			}

			// Example: "41 0D 3C" puts pos at 1 and gives speed = 0x3C = 60 km/h.
			int speed = Integer.parseInt(data.get(1).trim(), 16);
			int maxSpeed = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString("maxSpeed",
							"120"));
			// A speed equal to the limit counts as normal; the isShowing checks keep the dialog
			// from being shown or dismissed twice across 100 ms polls.
			if (speed > maxSpeed) {
				if (!dialog.isShowing())
					dialog.show();
			} else {
				if (dialog.isShowing())
					dialog.dismiss();
			}
			mGaugeView.setTargetValue(speed);
			text1.setText(speed + "km/h");
			Log.e("DATATATATATATATATAT", data.toString());
		}

		Log.e("DATA RECIVED", dataRecieved);
		// Only logs a four-token reply; nothing is updated here.
		if (dataRecieved != null
				&& dataRecieved
						.substring(0, Math.max(0, dataRecieved.length() - 1))
						.matches(
								"\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {
			Log.e("MATCHED", "MATCHED");

		}
		// Two tokens are read as PID then one data byte.
		if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
			Log.e("DATA MATCHED 1", dataRecieved);
			dataRecieved = dataRecieved.trim();

			String bytes[] = dataRecieved.split(" ");
			if(bytes[0]!=null && bytes[1]!=null){
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
			}
			switch (PID) {
			case 0x05
			:
				
				String coolantTemperature=String.valueOf(value);
				Log.e("coolantTemperature",coolantTemperature);
				
				try	{
					mGaugeView.setTargetValue(Float.parseFloat(coolantTemperature));
					gauge_view1.setTargetValue(Float.parseFloat(coolantTemperature));
					
				}catch(Exception e){
					e.printStackTrace();
				}
							break;

			case 0x0d
					:
				String MPH=String.valueOf(value);
				Log.e("MPH",MPH+"");
				try {
					mGaugeView.setTargetValue(Float.parseFloat(MPH));
				} catch (Exception e) {


					e.printStackTrace();
				}

				try {
					gauge_view1.setTargetValue(Float.parseFloat(MPH));
				} catch (Exception e) {

					e.printStackTrace();
				}

				break;
			case 0x0f
					:
				
				String intake=String.valueOf(value);
				Log.e("intake Temp",intake);
				try {
					if (sp1Selcted == 0x0f) {
						mGaugeView.setTargetValue(Float.parseFloat(intake));
					}

					if (sp2Selected == 0x0f) {
						gauge_view1.setTargetValue(Float.parseFloat(intake));
					}
				} catch (Exception e) {

				}
				break;
			// One data byte only: "0C 1A" gives 26 * 256 / 4 = 1664.
			case 0x0c
					:

				String rpm=String.valueOf((value * 256)/4);
				Log.e("RPM1",rpm);

				try {
					if (sp1Selcted == 0x0C) {
						mGaugeView.setTargetValue(Float.parseFloat(rpm));
					}

					if (sp2Selected == 0x0C) {
						gauge_view1.setTargetValue(Float.parseFloat(rpm));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 0x04:
				String engLoad=String.valueOf(value);
				Log.e("engineLoad",engLoad);
				try {
					if (sp1Selcted == 0x04) {
						mGaugeView.setTargetValue(Float.parseFloat(engLoad));
					}

					if (sp2Selected == 0x04) {
						gauge_view1.setTargetValue(Float.parseFloat(engLoad));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


				break;

			default:
				break;
			}
		} else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {

			Log.e("DATA MATCHED 2", dataRecieved);
			dataRecieved = dataRecieved.trim();

			String bytes[] = dataRecieved.split(" ");
			if(bytes[0]!=null && bytes[1]!=null&&bytes[2]!=null){
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
				value2 = Integer.parseInt(bytes[2].trim(), 16);
			}

			// Three tokens: either PID 12 with two data bytes, or a leading 01/41 where the middle
			// byte is the PID and the last is its value.
			if (PID == 12) {
				String rpm=String.valueOf(((value * 256) + value2) / 4);
				Log.e("RPM at 416",rpm);
				
  try {
	  if (sp1Selcted == 0x0C) {
			mGaugeView.setTargetValue(Float.parseFloat(rpm));
		}

		if (sp2Selected == 0x0C) {
			gauge_view1.setTargetValue(Float.parseFloat(rpm));
		}
} catch (Exception e1) {
	e1.printStackTrace();
}				

			} else if (PID == 1 || PID == 0x41) {

				// Only engine load and intake temperature move a gauge here; coolant and speed are
				// just logged.
				switch (value) {
				case 0x04:
					String engLoad=String.valueOf(value2);
					Log.e("engineLoad1",engLoad);
					try {
						if (sp1Selcted == 0x04) {
							mGaugeView.setTargetValue(Float.parseFloat(engLoad));
						}

						if (sp2Selected == 0x04) {
							gauge_view1.setTargetValue(Float.parseFloat(engLoad));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}


					break;
				case 0x05:
					String coolantTemperature=String.valueOf(value2);
					Log.e("coolantTemperature",coolantTemperature);
					break;

				
				case 0x0f:
					String intakeTemperature=String.valueOf(value2);
					Log.e("intakeTemperature",intakeTemperature);
					
					try {
						if (sp1Selcted == 0x0f) {
							mGaugeView.setTargetValue(Float.parseFloat(intakeTemperature));
						}

						if (sp2Selected == 0x0f) {
							gauge_view1.setTargetValue(Float.parseFloat(intakeTemperature));
						}
					} catch (Exception e) {

					}
					break;
				case 0x0d:
					String MPH=String.valueOf(value2);
					Log.e("MPH",MPH);
					
					break;

				default:
					break;
				}

			}

		} else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")) {
			// Battery voltage replies such as "12.6V" are logged only.
			Log.e("DATA MATCHED 3", dataRecieved);
			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);

		}

		else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*")) {
			Log.e("DATA MATCHED 4", dataRecieved);
			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);

		} else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*")) {
			// Any other prompt-terminated reply, such as an echo or error text, sends the current
			// request again straight away.
			getData(message1);

		}

	}

	/**
	 * Created with the activity on the main thread, so formmatResponse and its view updates run
	 * there rather than on the timer thread.
	 */
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// data read from the device
			case 2:
				formmatResponse(msg);

				break;

			// connection state changed
			case 1:
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// connected
				case 3: {
					setATflags();
					Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " " + mConnectedDeviceName,
							Toast.LENGTH_LONG).show();
				}
					break;

				// connecting
				case 2: {
					Toast.makeText(getApplicationContext(), "connecting",
							Toast.LENGTH_LONG).show();
				}
					break;

				// listening / idle
				case 1:
				case 0:

					break;
				}
				break;

			// device name received
			case 4:
				// Kept for the toast shown when state 3 arrives.
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.toast_connected_to) + " "
								+ mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();

				break;

			// toast message
			case 5:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Static so the enable-in-progress flag survives the activity being recreated while the system
	 * dialog is open.
	 */
	private static boolean mEnablingBT;
	private static String mConnectedDeviceName = null;
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	String MODE = "01";
	/**
	 * Request sent by every poll; onResume replaces it when FREEZ_DATA is 1.
	 */
	String message1 = MODE + " 0D" + "1";
	/**
	 * Number of extra passes setATflags makes over its command list.
	 */
	int RETRY_COUNT = 0;



	/**
	 * Sends one request line to the adapter; called from timer threads and from formmatResponse.
	 */
	public void getData(String message1) {
		try {

			// The carriage return ends the command line for the adapter.
			byte[] send = (message1 + "\r").getBytes();
			Log.e("Sending", message1 + "\r");

			// Any exception while sending is dropped, so a failed poll leaves the timer running
			// for the next tick.
			mSerialService.sends(send);

		} catch (Exception e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);

		switch (requestCode) {
		// device picked from the list
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// The picked device address is turned into a BluetoothDevice and connected;
				// reaching state 3 then runs setATflags through the handler.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				mSerialService.connect(device);
			}
			break;

		// Bluetooth enable request
		case 2:
			// Cleared here so a later onResume can ask to enable Bluetooth again.
			mEnablingBT = false;
			if (resultCode != Activity.RESULT_OK) {
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			} else {
				// After Bluetooth is turned on, the device list opens with request code 1, which
				// leads to the connect step above.
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);

			}
			break;
		}
	}

}
