/*
 * Shows two live OBD readings from a Bluetooth adapter on two gauges, with a spinner above each
 * choosing which request is polled for it. onResume attaches to a shared BluetoothSerialService
 * and asks to enable Bluetooth or pick a device when needed. If a connection already exists it
 * starts polling; otherwise, when mHandlerBT later hears that the service connected, setATflags
 * sends adapter init commands and then hands over to sendCommands. Every poll goes through
 * getData, which writes message1 and message2, and each reply comes back through mHandlerBT to
 * formmatResponse, which turns it into gauge values. The single Timer field t is shared by all
 * three schedules, so each cancels the previous one before replacing it, and onPause cancels it.
 */
package com.brilafen.Livedata;

import android.annotation.SuppressLint;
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

public class LiveEngineLoadGauge extends Activity {
	public GaugeView mGaugeView;
	/**
	 * Index of the next init command in setATflags; it lives on the activity so it survives
	 * between timer ticks, while formmatResponse declares its own local i.
	 */
	int i = 0;
	TextView text1, text2;
	/**
	 * Decimal form of the PID byte each spinner requests (12 for 0C, 15 for 0F, 93 for 5D, 10 for
	 * 0A); formmatResponse compares a parsed PID against these to decide which gauge takes a
	 * value. sp2Selected starts at 0, which matches none of the cases until spinner2 reports a
	 * selection.
	 */
	int sp1Selcted = 12, sp2Selected;
	String[] data;
	/**
	 * Shared by the connected poll in onResume, the init schedule and the steady poll; only one
	 * runs at a time because each replacement cancels the old one first.
	 */
	Timer t;
	Spinner spinner1, spinner2;
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Static, so it outlives this activity instance while the system enable request is pending.
	 */
	private static boolean mEnablingBT;
	private static String mConnectedDeviceName = null;
	public GaugeView gauge_view1;
	Button graph1, graph2;
	/**
	 * Requests written by getData on every poll; the spinner listeners replace them, and getData
	 * trims them and appends one carriage return.
	 */
	String message1 = "01 041", message2 = "01 041";
	/**
	 * Passes through the init list still to send; setATflags never resets it, so after the first
	 * connection it is 0 and later connections go straight to 1500 ms polling.
	 */
	int RETRY_COUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enginedata_gauge);
		mapping();

	}

	/**
	 * Looks up the views, zeroes both gauges, fills both spinners from the same option array and
	 * wires the listeners; nothing is sent from here, since a selection only changes the message
	 * and sp value that the pollers and parser read.
	 */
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

		// Both graph buttons open the same Graph_live_data screen.
		graph1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						Graph_live_data.class));

			}
		});
		graph2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						Graph_live_data.class));

			}
		});

		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Matches on the entry text, so an entry in R.array.option spelled any other way
				// leaves message1 and sp1Selcted unchanged.
				if (data[position].equals("RPM")) {
					text1.setText("RPM");
					// The first entry is this screen's own value, the engine load (PID 04).
					message1 = "01 041\r";
					sp1Selcted = 12;

				} else if (data[position].equals("Tempreture")) {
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

			// Only the label changes; message1 and sp1Selcted keep their last values.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				text1.setText("RPM");
			}
		});
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if (data[position].equals("RPM")) {
					text2.setText("RPM");
					message2 = "01 0C\r";
					sp2Selected = 12;

				} else if (data[position].equals("Tempreture")) {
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
			public void onNothingSelected(AdapterView<?> parent) {
				text2.setText("Tempreture");
			}
		});

	}

	@Override
	protected void onPause() {
		// Stopping the timer halts all polling while the screen is away; onResume starts it again
		// if the service is still connected.
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");
		if (t != null) {
			t.cancel();
		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);

		// The service object is shared through BluetoothServiceObject.obj, so a connection made on
		// another screen is reused; setNewHandler redirects its messages to this activity's
		// handler.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		} else {
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);

			}
		}
		// Poll the adapter while connected (state 3)
		if (mSerialService != null
				&& mSerialService.getState() == 3) {

			// Polls every 100 ms on the timer thread. If the state leaves 3, the timer stops and
			// onResume runs again on the UI thread.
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

		} else {
			// Reached when not connected; mSerialService is non-null here because the branch above
			// assigns it in every case.
			Log.e("msg", mSerialService.getState() + "      null");
		}

		Log.e("BlueTerm", "+ ON RESUME +");

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
		} else if (!mEnablingBT) {
			if (mBluetoothAdapter != null) {
				// If BT is not on, request that it be enabled.
				if (!mBluetoothAdapter.isEnabled()) {
					// The dialog cannot be dismissed without a choice: Yes sends the system enable
					// request, No ends through the service's no-Bluetooth dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.alert_dialog_turn_on_bt)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_dialog_warning_title)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											// mEnablingBT is static and is set before the system
											// enable request, so onResume skips this prompt while
											// the request is pending. The result comes back under
											// request code 2, which resets it.
											mEnablingBT = true;
											Intent enableIntent = new Intent(
													BluetoothAdapter.ACTION_REQUEST_ENABLE);
											startActivityForResult(
													enableIntent,
													2);

										}
									})
							.setNegativeButton(R.string.alert_dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											mSerialService
													.finishDialogNoBluetooth(LiveEngineLoadGauge.this);
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
				// State 0 means the service is idle: start() readies it, and if Bluetooth is
				// already on the device picker opens under request code 1, whose result
				// onActivityResult turns into a connect call.
				if (mSerialService != null
						&& mSerialService.getState() == 0) {
					Log.e("Start", "Null" + mEnablingBT);
					mSerialService.start();
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
						Intent serverIntent = new Intent(this,
								DeviceListActivity.class);
						startActivityForResult(serverIntent,
								1);

					}

				}
			}
			if (mBluetoothAdapter != null) {
				mSerialService.setAllowInsecureConnections(true);
			}

		}

	}

	/**
	 * Dispatches service messages by what: 1 is a state change, 4 carries the connected device
	 * name, 5 a toast text and 2 a block of received bytes. It is created with the activity, so it
	 * handles messages on the main thread and can update views directly.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {

				case 3:
					// Connected: start the adapter init sequence, which leads on to steady
					// polling.
					setATflags();
					Toast.makeText(getApplicationContext(),
							getString(R.string.title_connected_to) + " "
									+ mConnectedDeviceName, 50).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "connecting", 50)
							.show();

					break;
				}
				break;

			case 4:
				mConnectedDeviceName = msg.getData().getString(
						"device_name");
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.toast_connected_to) + " "
								+ mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				formmatResponse(msg);
				break;
			}
		}
	};

	/**
	 * Steady polling writes both requests every 1500 ms from the timer thread and, unlike the 100
	 * ms poll in onResume, does not check the connection state.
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

	void setATflags() {
		// Spaces stay on (AT S1): replies are split on them.
		final String commands[] = { "ATD", "ATZ", "AT E0", "AT L0", "AT S1",
				"AT H0", "AT SP 0" };
		// Stops any running poll so init commands are not interleaved with data requests.
		if (t != null) t.cancel();
		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// Sends one init command per 500 ms tick and restarts the list while RETRY_COUNT
				// is above 0; it starts at 1, so the list goes out once. At 0 it cancels this
				// timer and switches to 1500 ms polling.
				if (RETRY_COUNT != 0) {
					// With RETRY_COUNT at 1, ticks 1 to 7 send ATD through AT SP 0, tick 8 resets
					// i and drops RETRY_COUNT to 0, and tick 9, about 4 seconds after connecting,
					// starts sendCommands.
					if (i < commands.length) {
						mSerialService.sendText(commands[i] + "\r");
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
	 * Parses one block of reply text, first by token position for 0C and 04 and then by the shape
	 * of the whole reply; more than one branch can update gauges for the same reply, and a reply
	 * ending in the prompt triggers another request.
	 */
	void formmatResponse(Message msg) {

		int PID = 0, value = 0, value2 = 0;
		byte[] readBuf = (byte[]) msg.obj;
		// arg1 is the number of bytes read into the buffer, so only that prefix is decoded.
		String readMessage = new String(readBuf, 0, msg.arg1);
		String dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();
		// Drops the last character left after trimming; an empty or whitespace-only reply stays
		// empty.
		dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		// Example: "41 0C 1A F8 >" loses its prompt above, leaving a trailing space, and splits
		// into the four tokens 41, 0C, 1A and F8.
		String formatedArray[] = dataRecieved.split(" ");
		int i, pos = 0;
		// Finds the first "04", "0D" or "0C" token; if none appears, pos stays 0 and the first
		// token is examined.
		for (i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("04") || formatedArray[i].equals("0D") || formatedArray[i].equals("0C")) {
				pos = i;
				break;
			}
		}

		// RPM, the second spinner's choice, goes to the second gauge; the first gauge shows the
		// engine load.
		if (formatedArray[pos].equals("0C") && pos + 2 < formatedArray.length) {
			ArrayList<String> data = new ArrayList<String>();
			// Copies three tokens from pos: the PID and its two data bytes.
			for (i = 0; i <= 2; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}
			// Example: tokens 0C 1A F8 give A = 26 and B = 248, and 26*256+248 = 6904; integer
			// division makes 6904/4 = 1726 before it widens to float. The bounds test above skips
			// a reply with fewer than two tokens after 0C.
			int A = Integer.parseInt(data.get(1).trim(), 16);
			int B = Integer.parseInt(data.get(2).trim(), 16);
			float RPM = (A * 256 + B) / 4;
			// Only gauge_view1 takes this value, and only while spinner2 requests 0C.
			if (sp2Selected == 12) {
				gauge_view1.setTargetValue(RPM);

			}

			Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());

		} else if (formatedArray[pos].equals("04") && pos + 1 < formatedArray.length) {
			ArrayList<String> data = new ArrayList<String>();
			// Copies the PID token and one data byte; the load is A*100/255 %.
			for (i = 0; i <= 1; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}
			// Example: a data byte 80 is 128, and 128*100/255f gives about 50.2 %, which also
			// replaces text1's label.
			float load = Integer.parseInt(data.get(1).trim(), 16) * 100 / 255f;
			mGaugeView.setTargetValue(load);
			text1.setText(load + " %" + "\n" + "Engine load");
			Log.e("DATATATATATATATATAT", data.toString());

		}

		Log.e("DATA RECIVED", dataRecieved);

		// A four-token reply is read here for fuel injection timing, PID 5D:
		// (A*256+B)/128 - 210 degrees.
		if (dataRecieved != null
				&& dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1))
						.matches(
								"\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {
			Log.e("MATCHED", "MATCHED");
			if (formatedArray[1].equals("5D")) {
				// Example: bytes 61 80 give 97*256+128 = 24960, /128 = 195, minus 210 = -15
				// degrees. The PID is read at token 1, after the first token.
				float timing = (Integer.parseInt(formatedArray[2], 16) * 256 + Integer.parseInt(formatedArray[3], 16)) / 128f - 210;
				if (sp1Selcted == 93) {
					mGaugeView.setTargetValue(timing);
				}
				if (sp2Selected == 93) {
					gauge_view1.setTargetValue(timing);
				}
			}
		}
		// Two-token replies: the first token is taken as the PID and the second as its value; the
		// cases compare the PID in decimal, so 12 is 0C and 15 is 0F.
		if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
			Log.e("DATA MATCHED 1", dataRecieved);
			dataRecieved = dataRecieved.trim();
			String bytes[] = dataRecieved.split(" ");
			if (bytes[0] != null && bytes[1] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
			}
			switch (PID) {
			// Unlike the other cases, PID 5 and PID 13 update both gauges whatever the spinners
			// hold.
			case 5:
				String coolantTemperature = String.valueOf(value);
				Log.e("coolantTemperature", coolantTemperature);
				try {
					mGaugeView.setTargetValue(Float.parseFloat(coolantTemperature));
					gauge_view1.setTargetValue(Float.parseFloat(coolantTemperature));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case 4:
				String engineLoad = String.valueOf(value);
				Log.e("engineLoad", engineLoad);
				try {
					if (sp1Selcted == 4) {
						mGaugeView.setTargetValue(Float
								.parseFloat(engineLoad));
					}
					if (sp2Selected == 4) {
						gauge_view1.setTargetValue(Float
								.parseFloat(engineLoad));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case 13:
				String MPH = String.valueOf(value);
				Log.e("MPH", MPH + "");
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
			case 12:
				// Only one data byte is present, so it is treated as the high byte: 20 (32) gives
				// 32*256/4 = 2048.
				String RPM = String.valueOf((value * 256) / 4);
				Log.e("RPM1", RPM);
				try {
					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float.parseFloat(RPM));
					}
					if (sp2Selected == 12) {
						gauge_view1.setTargetValue(Float.parseFloat(RPM));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 15:
				// Offset of 40: a byte 5A (90) gives 50.
				String intakeTemperature = String.valueOf(value - 40);
				Log.e("intake Temp", intakeTemperature);

				try {
					if (sp1Selcted == 15) {
						mGaugeView.setTargetValue(Float
								.parseFloat(intakeTemperature));
					}
					if (sp2Selected == 15) {
						gauge_view1.setTargetValue(Float
								.parseFloat(intakeTemperature));
					}
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		} else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
			Log.e("DATA MATCHED 2", dataRecieved);
			dataRecieved = dataRecieved.trim();
			String bytes[] = dataRecieved.split(" ");
			if (bytes[0] != null && bytes[1] != null && bytes[2] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
				value2 = Integer.parseInt(bytes[2].trim(), 16);
			}
			if (PID == 12) {
				// Example: 0C 1A F8 gives (26*256+248)/4 = 1726.
				String rpm = String.valueOf(((value * 256) + value2) / 4);
				Log.e("RPM at 416", rpm);
				try {
					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float.parseFloat(rpm));
					}
					if (sp2Selected == 12) {
						gauge_view1.setTargetValue(Float.parseFloat(rpm));
					}

				} catch (Exception e) {
					e.printStackTrace();

				}
			} else if (PID == 1 || PID == 65) {
				// In this form value holds the PID and value2 the data byte, so the switch is on
				// value.
				switch (value) {
				case 5:
					String coolantTemperature = String.valueOf(value2);
					Log.e("coolantTemperature", coolantTemperature);
					break;
				case 4:
					String engineLoad = String.valueOf(value2);
					Log.e("engineLoad1", engineLoad);
					try {
						if (sp1Selcted == 4) {
							mGaugeView.setTargetValue(Float
									.parseFloat(engineLoad));
						}
						if (sp2Selected == 4) {
							gauge_view1.setTargetValue(Float
									.parseFloat(engineLoad));
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					break;
				case 13:
					String MPH = String.valueOf(value2);
					Log.e("MPH", MPH);
					break;
				case 15:
					String intakeTemperature = String.valueOf(value2 - 40);
					Log.e("intakeTemperature", intakeTemperature);
					try {
						if (sp1Selcted == 15) {
							mGaugeView.setTargetValue(Float
									.parseFloat(intakeTemperature));
						}
						if (sp2Selected == 15) {
							gauge_view1.setTargetValue(Float
									.parseFloat(intakeTemperature));
						}
					} catch (Exception e) {
					}
					break;
				case 10:
					// fuel pressure, 3 kPa a count
					String fuelPressure = String.valueOf(value2 * 3);
					// Example: a data byte 64 (100) shows as 300.
					Log.e("fuelPressure", fuelPressure);
					if (sp1Selcted == 10) {
						mGaugeView.setTargetValue(Float.parseFloat(fuelPressure));
					}
					if (sp2Selected == 10) {
						gauge_view1.setTargetValue(Float.parseFloat(fuelPressure));
					}
					break;

				default:
					break;
				}
			}
		} else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")) {
			// Voltage replies such as "12.6V" are only logged; no gauge changes.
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

			// Any other reply ending in the '>' prompt sends the next pair of requests at once, on
			// top of the timer's schedule.
			getData(message1, message2);

		}
	}

	/**
	 * Called from timer threads and from the handler; writes message1 and then message2 through
	 * the service and drops any exception, so a failed write only skips that poll.
	 */
	public void getData(String message1, String message2) {
		try {
			// The spinner messages already end in '\r'; trim drops it, so each request ends in one
			// carriage return and the adapter does not take a bare one as "repeat".
			String msg = message1.trim() + '\r';

			String msg2 = message2.trim() + '\r';

			byte[] send = msg.getBytes();
			mSerialService.sends(send);
			byte[] send1 = msg2.getBytes();
			mSerialService.sends(send1);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		// Request code 1 is the device picker and 2 the Bluetooth enable request, matching the
		// codes onResume passes to startActivityForResult.
		switch (requestCode) {
		case 1:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the chosen device's address in an extra; connect reports
				// progress through mHandlerBT, whose state 3 starts the init sequence.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mSerialService.connect(device);
			}
			break;
		case 2:
			mEnablingBT = false;
			// With Bluetooth now on, the device picker opens next; a refusal ends through the
			// service's no-Bluetooth dialog.
			if (resultCode == Activity.RESULT_OK) {
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent,
						1);
			} else {
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}
		}
	}

}
