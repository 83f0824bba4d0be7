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

public class LiveEGRGuage extends Activity {

	private static String mConnectedDeviceName = null;
	// Object
	public GaugeView mGaugeView;
	// TextControls
	TextView text1;
	// Variable
	Timer t;
	/**
	 * Static, so once the user accepts the enable dialog the flag stays set until the enable
	 * request returns. Meanwhile the dialog, service start and device picker block is skipped.
	 */
	private static boolean mEnablingBT;
	int i = 0;
	// Instances
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	String message1 = "01 2C1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enginedata_gauge);
		mapping();
	}

	void mapping() {
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		mGaugeView.setTargetValue(Float.parseFloat("0"));
		text1 = (TextView) findViewById(R.id.text1);
		text1.setText("Commanded EGR");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");

		// Stops polling while hidden. onResume or a state-3 message starts a new timer.
		if (t != null) {
			t.cancel();
		}

	}
	// On Resume

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);
		// One BluetoothSerialService is shared through BluetoothServiceObject.obj. When another
		// screen created it, setNewHandler points its callbacks at this activity's mHandlerBT so
		// reads reach formmatResponse.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;

		} else if (mSerialService != BluetoothServiceObject.obj) {
			mSerialService = BluetoothServiceObject.obj;
			mSerialService.setNewHandler(this, mHandlerBT);

		}
		// 3 = connected
		if (mSerialService != null
				&& mSerialService.getState() == 3) {
			sendCommands();

		} else {
			Log.e("msg", mSerialService.getState() + "      null");

		}

		Log.e("BlueTerm", "+ ON RESUME +");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
		}
		// If BT is not on, request that it be enabled.
		else if (!mEnablingBT) { // If user didn't turn on BT
									// in the dialog, don't
									// flag it again.
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.alert_dialog_turn_on_bt)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning_title)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										mEnablingBT = true;
										Intent enableIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent,
												2);
									}
								})
						.setNegativeButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										mSerialService
												.finishDialogNoBluetooth(LiveEGRGuage.this);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// 0 = no connection
			if (mSerialService != null
					&& mSerialService.getState() == 0) {
				Log.e("Start", "Null" + mEnablingBT);

				mSerialService.start();

				// The device picker answers under request code 1, which onActivityResult turns
				// into connect().
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent,
							1);
				}
			}
			if (mBluetoothAdapter != null) {

				mSerialService.setAllowInsecureConnections(true);// Make all
																	// connections
																	// insecure!
			}
		}

	}

	/** The Handler that gets information back from the BluetoothSerialService */
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // state change

				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {

				case 3: // connected
					sendCommands();

					Toast.makeText(getApplicationContext(),
							getString(R.string.title_connected_to) + " "
									+ mConnectedDeviceName, 50)
							.show();
					break;
				case 2: // connecting
					Toast.makeText(getApplicationContext(), "connecting",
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
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.toast_connected_to) + " "
								+ mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	void sendCommands() {
		// Each call cancels the timer held in t before replacing it, and onPause cancels t.
		if (t != null) t.cancel();
		t = new Timer();

		// The first request goes out at once, then every 100 ms on the timer thread.
		t.schedule(new TimerTask() {

			@Override
			public void run() {

				getData(message1);

			}

		}, 0, 100);

	}

	void formmatResponse(Message msg) {
		byte[] readBuf = (byte[]) msg.obj;
		// Only the first msg.arg1 bytes of the buffer belong to this read.
		String readMessage = new String(readBuf, 0, msg.arg1);

		String dataRecieved = readMessage;

		dataRecieved = dataRecieved.trim();
		// Drops the last character left after trimming, if there is one.
		dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		String[] formatedArray = dataRecieved.split(" ");

		int i, pos = 0;

		for (i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("2C")) {
				pos = i;
				break;
			}
		}
		// pos stays 0 when no token equals "2C", so this re-tests the first token, and a reply
		// without "2C" leaves the gauge unchanged.
		if (formatedArray[pos].equals("2C") && pos + 1 < formatedArray.length) {
			ArrayList<String> data = new ArrayList<String>();
			// Takes the "2C" token and the one byte after it; a "2C" in last place is passed over
			// above.
			for (i = 0; i <= 1; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}
			// Only the byte right after "2C" is used, read as hex: A*100/255 %, so "7F" gives 49.8.
			int A = Integer.parseInt(data.get(1).trim(), 16);
			float EGR = (float) A * 100 / 255;
			mGaugeView.setTargetValue(EGR);
			text1.setText(EGR + "%\nCommanded EGR");
			Log.e("DATATATATATATATATAT", "RPM " + EGR + data.toString());
		}

	}

	public void getData(String message1) {
		try {
			// Each command ends with a carriage return. Send errors are swallowed, so the timer
			// keeps running.
			byte[] send = (message1 + "\r").getBytes();
			mSerialService.sends(send);
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		switch (requestCode) {
		case 1: // device chosen
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);

				mSerialService.connect(device);

			}
			break;
		case 2: // Bluetooth enable request
			mEnablingBT = false;
			if (resultCode == Activity.RESULT_OK) {

				// Once Bluetooth is on, the user picks a device next, again under request code 1.
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent,
						1);
			} else {
				// User did not enable Bluetooth or an error occured
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}
			break;
		}
	}

}
