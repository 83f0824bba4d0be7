package com.brilafen.Livedata;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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

/**
 * Shows two gauges, each fed by an OBD mode 01 request chosen in its spinner, over the Bluetooth
 * serial service shared through BluetoothServiceObject.obj.
 */
public class LiveThrottlepositionGauge extends Activity {
	public GaugeView mGaugeView;
	public GaugeView gauge_view1;
	Timer t;
	Button graph1;
	Button graph2;
	TextView text1;
	TextView text2;
	Spinner spinner1;
	Spinner spinner2;
	String[] data;
	int i = 0;
	/**
	 * Holds the selected PID as a decimal number, and replies update a gauge only when their PID
	 * equals it. The first entry of spinner1 is this screen's throttle position (17 = 0x11), as
	 * on the engine load and fuel pressure screens. sp2Selected starts at 0, so gauge_view1
	 * follows RPM, load or intake temperature only after spinner2 reports a selection.
	 */
	int sp1Selcted = 17;
	private static boolean mEnablingBT;
	private static String mConnectedDeviceName = null;
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	String message1 = "01 111";
	String message2 = "01 111";
	int sp2Selected;
	int RETRY_COUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_throttal_gauge);
		mapping();
	}

	void mapping() {
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		gauge_view1 = (GaugeView) findViewById(R.id.gauge_view1);
		graph1 = (Button) findViewById(R.id.graph1);
		graph2 = (Button) findViewById(R.id.graph2);
		mGaugeView.setTargetValue(Float.parseFloat("0"));
		gauge_view1.setTargetValue(Float.parseFloat("0"));
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		data = getResources().getStringArray(R.array.option);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data);
		spinner1.setAdapter(adapter);
		spinner2.setAdapter(adapter);
		graph1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),
						Graph_live_data.class));
			}
		});
		graph2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),
						Graph_live_data.class));
			}
		});
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The strings must match R.array.option exactly, including "Tempreture". Any other
				// entry leaves the previous message and PID in place.
				if (data[position].equals("RPM")) {
					text1.setText("RPM");
					message1 = "01 111\r";
					sp1Selcted = 17;
				}

				else if (data[position].equals("Tempreture")) {
					text1.setText("Tempreture");
					message1 = "01 0F\r";
					sp1Selcted = 15;

				} else if (data[position].equals("Injection Quality")) {
					text1.setText("Injection Quality");
					message1 = "01 5D\r";
					sp1Selcted = 93;
				} else if (data[position].equals("Pressure")) {
					text1.setText("Pressure");
					message1 = "01 0A\r";
					sp1Selcted = 10;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				text1.setText("RPM");

			}
		});

		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				if (data[position].equals("RPM")) {
					text2.setText("RPM");
					message2 = "01 0C\r";
					sp2Selected = 12;
				}

				else if (data[position].equals("Tempreture")) {
					text2.setText("Tempreture");
					message2 = "01 0F\r";
					sp2Selected = 15;
				} else if (data[position].equals("Injection Quality")) {
					text2.setText("Injection Quality");
					message2 = "01 5D\r";
					sp2Selected = 93;
				} else if (data[position].equals("Pressure")) {
					text2.setText("Pressure");
					message2 = "01 0A\r";
					sp2Selected = 10;

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				text2.setText("Tempreture");

			}
		});

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(LiveThrottlepositionGauge.this);
		// The first activity creates the service. Later ones take it over and redirect its
		// messages to this handler, so reads reach only the activity that resumed last.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		}

		else {
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}

		// state 3: connected
		if (mSerialService != null && mSerialService.getState() == 3) {
			// State 3 means connected. Both requests are sent every 100 ms.
			if (t != null) t.cancel();
			t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mSerialService.getState() == 3) {
						getData(message1, message2);
					} else {
						cancel();
						runOnUiThread(new Runnable() {
							public void run() {
								onResume();
							}
						});
					}
				}
			}, 0, 100);

		} else
			Log.e("msg", mSerialService.getState() + "      null");

		Log.e("BlueTerm", "+ ON RESUME +");

		// Get a local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then bluetooth is not supported
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(LiveThrottlepositionGauge.this);
		} else if (!mEnablingBT) {

			// If BT is not on, request that it be enabled
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.alert_dialog_turn_on_bt)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning_title)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// This is set before the system enable request, so the
										// prompt is not shown again while that request is
										// pending. onActivityResult resets it.
										mEnablingBT = true;
										Intent enableIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent,
												REQUEST_ENABLE_BT);
									}
								})
						.setNegativeButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										mSerialService
												.finishDialogNoBluetooth(LiveThrottlepositionGauge.this);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Otherwise, setup the session (state 0: none)
			if (mSerialService != null && mSerialService.getState() == 0) {
				Log.e("Start", "Null" + mEnablingBT);
				// Start the Bluetooth services
				mSerialService.start();
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent,
							REQUEST_CONNECT_DEVICE);
				}
			}
			if (mBluetoothAdapter != null) {
				mSerialService.setAllowInsecureConnections(true);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");
		// Polling stops while paused. The shared service itself stays alive in
		// BluetoothServiceObject.obj.
		if (t != null)
			t.cancel();
	}

	/**
	 * This is the 1.5 s poll used once the AT sequence in setATflags ends.
	 */
	synchronized void sendCommands() {
		if (t != null) t.cancel();
		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				getData(message1, message2);
			}
		}, 0, 1500);

	}

	private final static int REQUEST_CONNECT_DEVICE = 1;
	private final static int REQUEST_ENABLE_BT = 2;
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// what 1 is a state change with the state in arg1. what 2 is read bytes in obj with
			// their length in arg1. what 4 carries the device name and what 5 the toast text.
			switch (msg.what) {
			case 1: // state change
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 2: // connecting
					Toast.makeText(getApplicationContext(),
							"connecting",
							50).show();
					break;
				case 3: // connected
					// Once connected, the AT setup runs before the 1.5 s polling.
					setATflags();
					Toast.makeText(getApplicationContext(),
							getString(R.string.title_connecting) + " " + mConnectedDeviceName,
							50).show();
					break;
				}
				break;
			case 2: // data read
				formmatResponse(msg);
				break;
			case 4: // device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(
						"device_name");
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_connected_to)
								+ " " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Sends one command each 500 ms tick. After the whole list, i is reset and RETRY_COUNT
	 * decremented, so the list repeats RETRY_COUNT times (once, as it starts at 1). At 0 the timer
	 * ends and sendCommands starts. Spaces stay on (AT S1): replies are split on them.
	 */
	void setATflags() {
		final String[] commands = { "ATD", "ATZ", "AT E0", "AT L0", "AT S1", "AT H0",
				"AT SP 0" };
		if (t != null) t.cancel();
		t = new Timer();

		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (RETRY_COUNT != 0) {
					if (i < commands.length) {
						mSerialService.sendText(commands[i] + "\r");
						++i;

					} else if (RETRY_COUNT != 0) {
						i = 0;
						RETRY_COUNT--;

					}
				} else {
					// t still refers to this timer here. sendCommands then replaces it, so onPause
					// cancels the polling timer.
					t.cancel();

					sendCommands();
				}

			}
		}, 0, 500);
	}

	/**
	 * msg.arg1 is the number of valid bytes in msg.obj. The reply is trimmed and its last
	 * character dropped; a reply that is empty after trimming stays empty.
	 */
	void formmatResponse(Message msg) {
		byte[] readBuf = (byte[]) msg.obj;
		String readMessage = new String(readBuf, 0, msg.arg1);

		String dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();
		dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		String formatedArray[] = dataRecieved.split(" ");
		int pos = 0;

		// Only the first "0C", "0D" or "11" token is taken. If none appears, pos stays 0 and the
		// first token is tested instead.
		for (int i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("0C") || formatedArray[i].equals("0D") || formatedArray[i].equals("11")) {
				pos = i;
				break;

			}
		}

		ArrayList<String> data;
		// Example: "41 0C 1A F8" gives pos 1 and data [0C, 1A, F8]. A = 26 and B = 248, so
		// (26*256+248)/4 = 6904/4 = 1726. The division is on ints, so any fraction is lost before
		// the float is made.
		if (formatedArray[pos].equals("0C") && pos + 2 < formatedArray.length) {
			data = new ArrayList<String>();
			int message_number = 1;
			int i = 0;
			// This collects three tokens starting at pos, so at least two tokens must follow the
			// match.
			while (i <= message_number + 1) {
				data.add(formatedArray[pos]);
				i++;
				pos++;
			}
			int A = Integer.parseInt(data.get(1).trim(), 16);
			int B = Integer.parseInt(data.get(2).trim(), 16);
			float RPM = (A * 256 + B) / 4;
			if (sp1Selcted == 12) {
				mGaugeView.setTargetValue(RPM);
				text1.setText(RPM + "\nRPM");
			}
			if (sp2Selected == 12) {
				gauge_view1.setTargetValue(RPM);
			}
			Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());
		} else if (formatedArray[pos].equals("11") && pos + 1 < formatedArray.length) {
			data = new ArrayList<String>();
			int message_number = 0;
			int i = 0;
			while (i <= message_number + 1) {
				data.add(formatedArray[pos]);
				i++;
				pos++;
			}
			float throttle = Integer.parseInt(data.get(1).trim(), 16) * 100 / 255f;
			mGaugeView.setTargetValue(throttle);
			text1.setText(throttle + "%\nThrottle position");
			Log.e("DATATATATATATATATAT", data.toString());
		}

		Log.e("DATA RECIVED", dataRecieved);

		// A four-token reply is read here for fuel injection timing, PID 5D:
		// (A*256+B)/128 - 210 degrees.
		if (dataRecieved != null
				&& dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1))
						.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {
			Log.e("MATCHED", "MATCHED");
			if (formatedArray[1].equals("5D")) {
				float timing = (Integer.parseInt(formatedArray[2], 16) * 256 + Integer.parseInt(formatedArray[3], 16)) / 128f - 210;
				if (sp1Selcted == 93) {
					mGaugeView.setTargetValue(timing);
				}
				if (sp2Selected == 93) {
					gauge_view1.setTargetValue(timing);
				}
			}
		}
		// Two-token replies are "PID A" with a single data byte. The raw byte is shown with no
		// scaling; the intake temperature takes its 40 degree offset.
		if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
			Log.e("DATA MATCHED 1", dataRecieved);

			// split bits
			dataRecieved = dataRecieved.trim();
			String bytes[] = dataRecieved.split(" ");
			int A = 0;
			int PID = 0;
			if (bytes[0] != null && bytes[1] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				A = Integer.parseInt(bytes[1].trim(), 16);
			}

			switch (PID) {
			case 4: { // Engine Load
				String displayEngineLoad = String.valueOf(A);
				Log.e("engineLoad", displayEngineLoad);
				try {
					if (sp1Selcted == 4) {
						mGaugeView.setTargetValue(Float
								.parseFloat(displayEngineLoad));
					}
					if (sp2Selected == 4) {
						gauge_view1.setTargetValue(Float
								.parseFloat(displayEngineLoad));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {
				String displayCoolantTemp = String.valueOf(A);
				Log.e("coolantTemperature", displayCoolantTemp);

				try {
					mGaugeView.setTargetValue(Float
							.parseFloat(displayCoolantTemp));

					gauge_view1.setTargetValue(Float
							.parseFloat(displayCoolantTemp));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case 12: {
				// Only one byte is present here, so RPM is A*64. For example, A = 0x1A gives 1664.
				String displayRPM = String
						.valueOf(A * 256 / 4);
				Log.e("RPM1", displayRPM);
				try {
					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float
								.parseFloat(displayRPM));
					}
					if (sp2Selected == 12) {
						gauge_view1.setTargetValue(Float
								.parseFloat(displayRPM));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case 13: {
				String displayMPH = String.valueOf(A);
				Log.e("MPH", displayMPH + "");
				try {
					mGaugeView.setTargetValue(Float.parseFloat(displayMPH));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					gauge_view1.setTargetValue(Float.parseFloat(displayMPH));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 15: { // Intake Air Temperature

				String displayIntakeTemp = String.valueOf(A - 40);
				Log.e("intake Temp", displayIntakeTemp);
				try {
					if (sp1Selcted == 15) {
						mGaugeView.setTargetValue(Float
								.parseFloat(displayIntakeTemp));
					}
					if (sp2Selected == 15) {
						gauge_view1.setTargetValue(Float
								.parseFloat(displayIntakeTemp));
					}
				} catch (Exception e) {
				}

				break;
			}
			}

		}

		else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
			Log.e("DATA MATCHED 2", dataRecieved);

			// split bits
			dataRecieved = dataRecieved.trim();
			String bytes[] = dataRecieved.split(" ");

			int B = 0;
			int A = 0;
			int PID = 0;
			if (bytes[0] != null && bytes[1] != null && bytes[2] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				A = Integer.parseInt(bytes[1].trim(), 16);
				B = Integer.parseInt(bytes[2].trim(), 16);
			}

			if (PID == 12) {
				String displayRPM = String
						.valueOf(((256 * A) + B) / 4);
				Log.e("RPM at 416", displayRPM);
				try {
					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float
								.parseFloat(displayRPM));
					}
					if (sp2Selected == 12) {
						gauge_view1.setTargetValue(Float
								.parseFloat(displayRPM));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (PID == 1 || PID == 0x41) {
				switch (A) {
				case 4: { // Engine Load
					String displayEngineLoad = String.valueOf(B);
					Log.e("engineLoad1", displayEngineLoad);
					try {
						if (sp1Selcted == 4) {
							mGaugeView.setTargetValue(Float
									.parseFloat(displayEngineLoad));
						}
						if (sp2Selected == 4) {
							gauge_view1.setTargetValue(Float
									.parseFloat(displayEngineLoad));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case 5:
					String displayCoolantTemp = String.valueOf(B);
					Log.e("coolantTemperature", displayCoolantTemp);
					break;

				case 13: {
					String displayMPH = String.valueOf(B);
					Log.e("MPH", displayMPH);
				}
					break;

				case 15: { // Intake Air Temperature
					String displayIntakeTemp = String.valueOf(B - 40);
					Log.e("intakeTemperature", displayIntakeTemp);
					try {
						if (sp1Selcted == 15) {
							mGaugeView.setTargetValue(Float
									.parseFloat(displayIntakeTemp));
						}
						if (sp2Selected == 15) {
							gauge_view1.setTargetValue(Float
									.parseFloat(displayIntakeTemp));
						}
					} catch (Exception e) {
					}

					break;
				}

				case 10: { // Fuel Pressure, 3 kPa a count
					String displayFuelPressure = String.valueOf(B * 3);
					Log.e("fuelPressure", displayFuelPressure);
					if (sp1Selcted == 10) {
						mGaugeView.setTargetValue(Float.parseFloat(displayFuelPressure));
					}
					if (sp2Selected == 10) {
						gauge_view1.setTargetValue(Float.parseFloat(displayFuelPressure));
					}
					break;
				}
				}
			}
		}

		else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")) {
			Log.e("DATA MATCHED 3", dataRecieved);
			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);
		} else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*")) {
			Log.e("DATA MATCHED 4", dataRecieved);
			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);
		} else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*")) {
			// prompt received, request the next values
			getData(message1, message2);
		}

	}

	/**
	 * Each message is trimmed and ends in one "\r", so spinner messages that already end in "\r"
	 * are not followed by a bare one, which the adapter takes as "repeat". Exceptions are dropped
	 * because one thrown inside a TimerTask would stop its Timer.
	 */
	public void getData(String message1, String message2) {

		try {
			String s1 = message1.trim() + "\r";
			String s2 = message2.trim() + "\r";
			byte[] buffer = s1.getBytes();
			mSerialService.sends(buffer);
			byte[] buffer1 = s2.getBytes();
			mSerialService.sends(buffer1);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mSerialService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			mEnablingBT = false;
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {

				// Launch the DeviceListActivity to see devices and connect

				Intent serverIntent = new Intent(this,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("BlueTerm", "BT not enabled");
				// Declining to enable Bluetooth ends in the same no-Bluetooth dialog as having no
				// adapter.
				mSerialService.finishDialogNoBluetooth(LiveThrottlepositionGauge.this);
			}

			break;
		}
	}
}
