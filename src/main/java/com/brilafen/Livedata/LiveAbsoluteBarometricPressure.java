/*
 * Shows absolute barometric pressure from a vehicle adapter on a gauge, polling it over a
 * Bluetooth serial service shared between screens. onResume attaches this activity's handler to
 * the service held in BluetoothServiceObject.obj. When needed, it asks to turn Bluetooth on or to
 * pick a device, and it starts polling once the service reports state 3. sendCommands then sends
 * message1 every 1500 ms on a timer thread, and replies come back to mHandlerBT as what 2, where
 * formmatResponse puts them on the gauge and label. onPause cancels the timer, so polling runs
 * only while the activity is in front.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveAbsoluteBarometricPressure extends Activity {
	public GaugeView mGaugeView;
	/**
	 * Polling timer: it is null until the first connection, is replaced on each sendCommands call
	 * and is cancelled in onPause.
	 */
	Timer t;
	TextView text1;
	int i = 0;

	/**
	 * Static, so the name from the last what 4 message outlives this instance and is reused in the
	 * connected toast; it is still null if state 3 arrives before any name.
	 */
	private static String mConnectedDeviceName = null;
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed_livedata_gauge);

		mapping();

	}

	/**
	 * Binds the gauge and label, and sets the gauge to 0 until the first reply is parsed.
	 */
	void mapping() {
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		mGaugeView.setTargetValue(Float.parseFloat("0"));
		text1 = (TextView) findViewById(R.id.text1);
		text1.setText("Absolute Barometric Pressure");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");

		if (t != null) {
			t.cancel();
		}

	}

	/**
	 * Set while the enable-Bluetooth request (code 2) is pending, so the onResume that runs when
	 * that screen closes neither prompts again nor starts the service; onActivityResult clears it.
	 */
	private static boolean mEnablingBT;

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);
		// One serial service is reused across activities; if another activity created it or bound
		// it last, its handler is swapped for mHandlerBT so that state and read messages reach
		// this screen.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		} else if (this.mSerialService != BluetoothServiceObject.obj) {
			mSerialService = BluetoothServiceObject.obj;
			mSerialService.setNewHandler(this, mHandlerBT);
		}
		if (mSerialService != null) {

			int state = mSerialService.getState();
			// 3 = connected
			if (state == 3) {
				// Already connected on return, so polling starts at once instead of waiting for a
				// state-change message.
				sendCommands();
			} else {
				Log.e("msg", mSerialService.getState() + "      null");
			}
		}

		Log.e("BlueTerm", "+ ON RESUME +");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
			return;
		}

		if (!mEnablingBT) {
			if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.alert_dialog_turn_on_bt).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning_title).setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mEnablingBT = true;
								Intent enableIntent = new Intent(
										android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableIntent, 2);
							}
						}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mSerialService.finishDialogNoBluetooth(LiveAbsoluteBarometricPressure.this);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// 0 = no connection state yet
			if ((mSerialService != null) && (mSerialService.getState() == 0)) {
				Log.e("Start", "Null" + mEnablingBT);
				// Start the Bluetooth services
				mSerialService.start();

				// The picker opens here only if the adapter is already on; otherwise
				// onActivityResult opens it once the enable request succeeds.
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					Intent serverIntent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				}

			}

			if (mBluetoothAdapter != null) {
				mSerialService.setAllowInsecureConnections(true);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so formmatResponse's UI updates run there.
	 * what 1 carries the new state in arg1, what 2 received bytes, what 4 the device name and what
	 * 5 a toast text.
	 */
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3:
					// sendCommands cancels any earlier timer first, so repeated connects keep a
					// single poller.
					sendCommands();

					Toast.makeText(getApplicationContext(),
							getString(R.string.title_connected_to) + " " + mConnectedDeviceName, 50).show();
					break;
				case 2:

					Toast.makeText(getApplicationContext(), "connecting", 50).show();
					break;
				}

				break;

			case 2:
				formmatResponse(msg);
				break;

			case 4:
				// Save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName,
								Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Command text sent on every tick; getData appends a carriage return.
	 */
	String message1 = "01 331";

	void sendCommands() {
		if (t != null) t.cancel();
		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				getData(message1);

			}

		}, 0, 1500);

	}

	/**
	 * msg.obj holds the bytes and arg1 how many are valid; after trimming, the last character is
	 * dropped and the rest is split on spaces. Example: "41 33 65>" gives tokens 41, 33 and 65, so
	 * pos is 1, data is [33, 65] and the gauge shows 101.0 kPa.
	 */
	void formmatResponse(Message msg) {
		byte[] readBuf = (byte[]) msg.obj;
		String readMessage = new String(readBuf, 0, msg.arg1);
		String dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();
		String[] formatedArray = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1)).split(" ");

		// When no token is "33", pos stays 0 and the check below rejects the reply; an empty read
		// splits into one empty token and is rejected the same way.
		int pos = 0;
		for (int i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("33")) {
				pos = i;
				break;
			}
		}
		// A token must follow "33", because the loop below reads indices pos and pos+1.
		if (formatedArray[pos].equals("33") && pos + 1 < formatedArray.length) {
			ArrayList<String> data = new ArrayList<String>();
			for (int i = 0; i <= 1; i++) {
				data.add(formatedArray[pos]);
				pos++;

			}

			// Byte A follows the PID echo
			float a = Integer.parseInt(data.get(1).trim(), 16);

			// The token's value is shown as is, with no scaling or offset.
			float pressure = a;

			mGaugeView.setTargetValue(pressure);
			text1.setText(pressure + " kPa" + "\nAbsolute Barometric Pressure");
			Log.e("DATATATATATATATATAT", "EGR " + a + " " + pressure + data.toString() + " 0");
		}

	}

	/**
	 * Runs on the timer thread. Any exception, including one from a null mSerialService, is caught
	 * and dropped, so the next tick simply tries again.
	 */
	public void getData(String message1) {
		try {
			byte[] send = (message1 + "\r").getBytes();
			mSerialService.sends(send);
		} catch (Exception e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		// Request 1 is the device picker: its result holds the chosen address, which the adapter
		// resolves to a device for the service to connect. Request 2 is the enable prompt: success
		// opens the picker, refusal ends through finishDialogNoBluetooth.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);

				this.mSerialService.connect(device);
			}
			break;
		case 2:
			// Cleared whatever the result, so a later onResume can prompt again.
			mEnablingBT = false;
			if (resultCode == Activity.RESULT_OK) {
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			} else {
				Log.d("BlueTerm", "BT not enabled");

				mSerialService.finishDialogNoBluetooth(this);
			}
			break;
		}
	}

}
