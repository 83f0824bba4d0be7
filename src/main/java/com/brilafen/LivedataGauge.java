/*
 * Shows two live engine readings on gauges, using text requests sent over a shared Bluetooth
 * serial service and replies parsed from its handler messages. Each spinner sets a request string
 * and a PID number, and the reply parser compares against that number to choose which gauge to
 * move. onResume adopts or creates the service, asks to enable Bluetooth and opens a device
 * picker. When the handler reports state 3, setATflags sends setup commands every 500 ms and then
 * hands over to sendCommands, which polls both requests through getData every 1500 ms. A single
 * Timer field holds the active timer, and onPause and onStop cancel it.
 */
package com.brilafen;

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

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LivedataGauge extends Activity {

	public GaugeView mGaugeView;
	public GaugeView gauge_view1;

	Button graph1, graph2;

	TextView text1, text2;
	String[] data;
	int i = 0;

	Spinner spinner1, spinner2;
	/**
	 * Each field holds the number of the PID picked for its gauge (0x0C = 12, 0x0F = 15, 0x5D =
	 * 93, 0x0A = 10), and formmatResponse compares replies against it. sp2Selected starts at 0,
	 * which matches no case, so gauge_view1 only follows branches that set it unconditionally
	 * until spinner2 reports a selection.
	 */
	int sp1Selcted = 12, sp2Selected;

	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private static boolean mEnablingBT;
	private static String mConnectedDeviceName = null;

	/**
	 * getData trims these and adds one '\r', so they are sent as "01 0C1\r" until a spinner
	 * selection replaces them.
	 */
	String message1 = "01 0C1", message2 = "01 0C1";
	/**
	 * Number of full passes setATflags makes over its command list. It is never restored, so it is
	 * spent after the first pass.
	 */
	int RETRY_COUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.setLang(this);
		setContentView(R.layout.activity_livedata_gauge);

		mapping();

	}

	void mapping() {
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		gauge_view1 = (GaugeView) findViewById(R.id.gauge_view1);
		graph1 = (Button) findViewById(R.id.graph1);
		graph2 = (Button) findViewById(R.id.graph2);
		// Both gauges start at zero until the first decoded reply.
		mGaugeView.setTargetValue(Float.parseFloat("0"));
		gauge_view1.setTargetValue(Float.parseFloat("0"));
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);

		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		// The spinner listeners compare these labels literally, so a label other than the four
		// they test leaves the request and selection unchanged.
		data = getResources().getStringArray(R.array.option);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data);

		spinner1.setAdapter(adapter);
		spinner2.setAdapter(adapter);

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
				// Each branch pairs a mode 01 request with the decimal value of the same PID, for
				// example "01 0A" with 10. formmatResponse needs that value to route a decoded
				// reading to gauge one.
				if (data[position].equals("RPM")) {
					text1.setText("RPM");

					message1 = "01 0C" + '\r';

					sp1Selcted = 12;
				} else if (data[position].equals("Tempreture")) {
					text1.setText("Tempreture");

					message1 = "01 0F" + '\r';

					sp1Selcted = 15;
				} else if (data[position].equals("Injection Quality")) {
					text1.setText("Injection Quality");

					message1 = "01 5D" + '\r';

					sp1Selcted = 93;
				} else if (data[position].equals("Pressure")) {
					text1.setText("Pressure");

					message1 = "01 0A" + '\r';

					sp1Selcted = 10;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				// Only the label changes here; message1 and sp1Selcted keep their last values.
				text1.setText("RPM");
			}
		});

		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if (data[position].equals("RPM")) {
					text2.setText("RPM");
					message2 = "01 0C" + '\r';

					sp2Selected = 12;
				} else if (data[position].equals("Tempreture")) {
					text2.setText("Tempreture");

					message2 = "01 0F" + '\r';
					sp2Selected = 15;
				} else if (data[position].equals("Injection Quality")) {
					text2.setText("Injection Quality");

					message2 = "01 5D" + '\r';
					sp2Selected = 93;
				} else if (data[position].equals("Pressure")) {
					text2.setText("Pressure");

					message2 = "01 0A" + '\r';
					sp2Selected = 10;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				// Only the label changes; message2 and sp2Selected are left as they were.
				text2.setText("Tempreture");

			}
		});

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// One BluetoothSerialService is shared across activities through
		// BluetoothServiceObject.obj. If another screen already made it, it is adopted and
		// setNewHandler sends its messages to mHandlerBT here. If it was not redirected, replies
		// would keep going to the previous handler.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;

		} else {
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}

		// When the service already reports state 3, polling restarts at once every 100 ms without
		// the setup commands.
		if (mSerialService != null && mSerialService.getState() == 3) {

			if (t != null) t.cancel();
			t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer thread. If the state leaves 3, the task stops itself and
					// reruns onResume on the UI thread, which redoes the adapter, prompt and
					// picker checks instead of restarting this loop.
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
			Log.e("msg", mSerialService.getState() + "      null");
		}

		Log.e("BlueTerm", "+ ON RESUME +");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If BT is not on, request that it be enabled.
		if (mBluetoothAdapter == null) {
			// No adapter on the device: the service's no-Bluetooth dialog is shown instead of any
			// prompt.
			mSerialService.finishDialogNoBluetooth(this);
		} else if (!mEnablingBT) {

			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.alert_dialog_turn_on_bt)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_dialog_warning_title)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Config.playBeep(LivedataGauge.this);
											// This is static, so while the enable request is
											// pending the prompt is not shown again by any
											// instance. onActivityResult resets it.
											mEnablingBT = true;
											Intent enableIntent = new Intent(
													BluetoothAdapter.ACTION_REQUEST_ENABLE);
											// Request code 2 is handled in onActivityResult, which
											// clears mEnablingBT and then opens the device picker
											// or gives up.
											startActivityForResult(enableIntent,
													2);
										}
									})
							.setNegativeButton(R.string.alert_dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Config.playBeep(LivedataGauge.this);
											mSerialService
													.finishDialogNoBluetooth(LivedataGauge.this);
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}

			// State 0: the service is started, and if the adapter is already on the picker opens
			// at once with request code 1. If Bluetooth is off, the picker waits until the enable
			// request returns.
			if (mSerialService != null && mSerialService.getState() == 0) {
				Log.e("Start", "Null" + mEnablingBT);

				mSerialService.start();

				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				}
			}
			if (mBluetoothAdapter != null) {
				mSerialService.setAllowInsecureConnections(true);
			}
		}

	}

	/**
	 * Regular polling: both requests go out every 1500 ms until the timer is cancelled. Being
	 * synchronized, it cannot interleave with onResume when it swaps t.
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

	/**
	 * Sends one command every 500 ms. With seven commands, ticks 0–6 send them, tick 7 resets i
	 * and spends the retry, and tick 8 (4000 ms) starts sendCommands. Neither i nor RETRY_COUNT is
	 * reset here, so a later call with RETRY_COUNT at 0 switches to sendCommands on its first
	 * tick.
	 */
	void setATflags() {

		// Spaces stay on (AT S1): replies are split on them.
		final String[] commands = { "ATD", "ATZ", "AT E0", "AT L0", "AT S1",
				"AT H0", "AT SP 0" };

		// Every timer started here, in sendCommands and in onResume cancels the one before it, so
		// onPause and onStop stop the one that runs.
		if (t != null) t.cancel();
		t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				// Each full pass over commands costs one retry. RETRY_COUNT starts at 1, so the list goes
				// out once; then RETRY_COUNT is 0 and the next tick cancels this timer and switches
				// to regular polling.
				if (RETRY_COUNT != 0) {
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
	 * The one reference to the active timer. It is written on the UI thread and, through
	 * sendCommands, on a timer thread.
	 */
	Timer t;

	@Override
	protected void onPause() {

		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");

		if (t != null) {
			t.cancel();
		}

	}

	@Override
	protected void onStop() {

		super.onStop();
		Log.e("Servive Unbinded", "Servive Unbinded");
		if (t != null) {
			t.cancel();
		}
	}

	/**
	 * Created on the main thread, so handleMessage and every gauge update it triggers run there.
	 * Case 1 carries a state in arg1: 3 starts setup and polling, and 2 only shows a toast.
	 */
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3:
					setATflags();
					Toast.makeText(getApplicationContext(),
							"2131296365 " + mConnectedDeviceName, 50).show();
					break;

				case 2:
					Toast.makeText(getApplicationContext(), "connecting", 50)
							.show();

					break;
				}
				break;
			// The name is stored in a static field, so later state-3 toasts in any instance can
			// show it.
			case 4:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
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
				// Any exception thrown while parsing one reply is printed and dropped, and the
				// next reply is handled normally.
				try {
					formmatResponse(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}

	};

	void formmatResponse(Message msg) {
		int PID = 0;
		int value = 0;
		int value2 = 0;

		String dataRecieved = "";
		// msg.obj is the read buffer, and arg1 is how many of its bytes are valid.
		byte[] readBuf = (byte[]) msg.obj;
		// construct a string from the valid bytes in the buffer
		String readMessage = new String(readBuf, 0, msg.arg1);
		Log.e("MSG RECIVED", "START " + readMessage + " END");

		dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();

		// Cuts the last character of the trimmed reply. For example, "41 0C 1A F8 >" becomes "41
		// 0C 1A F8 ", and split drops the trailing empty field. An empty reply makes substring
		// throw, which the handler's catch absorbs.
		dataRecieved = dataRecieved.substring(0, dataRecieved.length() - 1);

		String[] formatedArray = dataRecieved.split(" ");

		int pos = 0;

		// Finds the first "0C" or "0D" token. If there is none, pos stays 0, and neither branch
		// below runs unless the first token is one of them.
		for (int i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("0C") || formatedArray[i].equals("0D")) {
				pos = i;
				break;
			}
		}

		if (formatedArray[pos].equals("0C")) {
			ArrayList<String> data = new ArrayList<String>();

			for (int i = 0; i <= 2; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}
			// The two tokens after "0C" are A and B. With 1A and F8: (26*256 + 248)/4 = 6904/4 =
			// 1726. The division is integer division, so any fraction is dropped before the float
			// conversion.
			int A = Integer.parseInt(data.get(1).trim(), 16);
			int B = Integer.parseInt(data.get(2).trim(), 16);
			float RPM = ((((A * 256) + B)) / 4);

			if (sp1Selcted == 12) {
				mGaugeView.setTargetValue(RPM);
				text1.setText(RPM + "\nRPM");
			}
			if (sp2Selected == 12) {
				gauge_view1.setTargetValue(RPM);
			}

			Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());
		}

		else if (formatedArray[pos].equals("0D")) {
			Log.e("DATATATATATATATATAT", "HEllllo");
			ArrayList<String> data = new ArrayList<String>();

			for (int i = 0; i <= 1; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}

			Log.e("DATATATATATATATATAT", data.toString());
		}

		Log.e("DATA RECIVED", dataRecieved);

		// This check removes one more character and then needs four two-digit hex fields followed
		// by a space. In the branch, formatedArray[1] is the PID, and [2] and [3] are the data
		// bytes.
		if (dataRecieved != null
				&& dataRecieved
						.substring(0, dataRecieved.length() - 1)
						.matches(
								"\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {

			Log.e("MATCHED", "MATCHED");
			// Fuel injection timing, PID 5D: (A*256+B)/128 - 210 degrees.
			if (formatedArray[1].equals("5D")) {
				// With 68 00: 104*256/128 - 210 = 208 - 210 = -2 degrees.
				float timing = (Integer.parseInt(formatedArray[2], 16) * 256 + Integer.parseInt(formatedArray[3], 16)) / 128f - 210;
				if (sp1Selcted == 93) {
					mGaugeView.setTargetValue(timing);
				}
				if (sp2Selected == 93) {
					gauge_view1.setTargetValue(timing);
				}
			}
		}

		// Two-field replies: the first field is read as the PID and the second as its single data
		// byte. Only one of this branch and the two else-if tests below can run.
		if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?"))

		{

			Log.e("DATA MATCHED 1", dataRecieved);

			dataRecieved = dataRecieved.trim();

			String[] bytes;

			bytes = dataRecieved.split(" ");
			if (bytes[0] != null && bytes[1] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
			}

			// PIDs 0x0D and 0x05 set both gauges whatever the spinners hold. The other cases only
			// move a gauge whose selection equals the PID.
			switch (PID) {
			case 0x0d:
				// OBD_SPEED
				String displayMPH = String.valueOf(value);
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
			case 0x0c:
				// Only the high byte is present, so 1A gives 26*256/4 = 1664.
				int Rpm = value * 256 / 4;
				String displayRPM = String.valueOf(Rpm);
				Log.e("RPM1", displayRPM);
				try {

					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float.parseFloat(displayRPM));
					}
					if (sp2Selected == 12) {
						gauge_view1
								.setTargetValue(Float.parseFloat(displayRPM));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 0x04:
				String displayEngineLoad = String.valueOf(value);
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

			case 0x05:
				String displayCoolantTemp = String.valueOf(value);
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
			case 0x0f:
				// The byte is offset by 40, so 46 (70) shows 30.
				String displayIntakeTemp = String.valueOf(value - 40);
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

			}

		}

		else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {


			Log.e("DATA MATCHED 2", dataRecieved);

			dataRecieved = dataRecieved.trim();

			String[] bytes;

			bytes = dataRecieved.split(" ");
			if (bytes[0] != null && bytes[1] != null
					&& bytes[2] != null) {
				PID = Integer.parseInt(bytes[0].trim(), 16);
				value = Integer.parseInt(bytes[1].trim(), 16);
				value2 = Integer.parseInt(bytes[2].trim(), 16);

			}

			if (PID == 0x0c) {
				// Three fields led by 0C: 0C 1A F8 gives (256*26 + 248)/4 = 1726, again by integer
				// division.
				int Rpm = (256 * value + value2) / 4;
				String displayRPM = String.valueOf(Rpm);
				Log.e("RPM at 416", displayRPM);
				try {

					if (sp1Selcted == 12) {
						mGaugeView.setTargetValue(Float.parseFloat(displayRPM));
					}
					if (sp2Selected == 12) {
						gauge_view1
								.setTargetValue(Float.parseFloat(displayRPM));
					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}


			}

			else if (PID == 0x01 || PID == 0x41) {

				// When the first field is 01 or 41, the second field is the PID and the third its
				// byte. Speed and coolant are only logged here, and the other cases move a gauge
				// whose selection matches.
				switch (value) {

				case 0x0d:
					// OBD_SPEED
					String displayMPH = String.valueOf(value2);
					Log.e("MPH", displayMPH);
					break;
				case 0x05:
					// coolant temperature
					String displayCoolantTemp = String.valueOf(value2);
					Log.e("coolantTemperature", displayCoolantTemp);
					break;
				case 0x0f:
					// intake temperature
					String displayIntakeTemp = String.valueOf(value2 - 40);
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
				case 0x0a:
					// fuel pressure, 3 kPa a count
					String displayPressure = String.valueOf(value2 * 3);
					Log.e("fuelPressure", displayPressure);
					if (sp1Selcted == 10) {
						mGaugeView.setTargetValue(Float.parseFloat(displayPressure));
					}
					if (sp2Selected == 10) {
						gauge_view1.setTargetValue(Float.parseFloat(displayPressure));
					}
					break;
				case 0x04:
					String displayEngineLoad = String.valueOf(value2);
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

			}

		}

		else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")) {
			Log.e("DATA MATCHED 3", dataRecieved);

			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);

		}

		else if (dataRecieved != null
				&& dataRecieved
						.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*")) {

			Log.e("DATA MATCHED 4", dataRecieved);

			dataRecieved = dataRecieved.trim();
			Log.e("voltage", dataRecieved);
		}

		else if (dataRecieved != null
				&& dataRecieved.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*")) {

			// Any other text that ends at a '>' prompt makes both requests go out again at once,
			// besides whatever the timer sends.
			getData(message1, message2);

		}

	}

	/**
	 * Each command is trimmed and ends in one '\r', so callers may pass strings with or without
	 * one; a second, bare '\r' would make the adapter repeat the command. The two requests are
	 * sent back to back.
	 */
	public void getData(String message1, String message2) {
		try {
			message1 = message1.trim() + '\r';
			message2 = message2.trim() + '\r';
			byte[] send = message1.getBytes();
			mSerialService.sends(send);

			byte[] send1 = message2.getBytes();
			mSerialService.sends(send1);

		} catch (Exception e) {
			// send failures are ignored; the next tick retries
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		switch (requestCode) {

		// Request code 1 is the device picker. Its result carries the chosen address, and the
		// shared service connects to it. A state-3 message that follows then starts setATflags.
		case 1:

			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				mSerialService.connect(device);
			}
			break;
		case 2:
			// Cleared before the result is checked, so the enable prompt can be shown again on a
			// later onResume.
			mEnablingBT = false;

			if (resultCode == Activity.RESULT_OK) {

				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);

			} else {
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}

		}
	}

}
