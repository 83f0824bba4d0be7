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

/**
 * Live gauge for one oxygen sensor. It polls the adapter over the shared Bluetooth serial service
 * and shows each reply as volts.
 */
public class LiveOxygenSensor3 extends Activity {


	@SuppressLint("HandlerLeak")
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // state change
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3: // connected
					// Polling starts here only after a state change to connected (3).
					sendCommands();

					Toast.makeText(
							getApplicationContext(),
							getString(R.string.title_connected_to) + " "
									+ mConnectedDeviceName, 50).show();
					break;
				case 2: // connecting
					Toast.makeText(getApplicationContext(), "connecting", 50)
							.show();
					break;
				}
				break;
			case 2: // data read from the adapter
				formmatResponse(msg);
				break;

			case 4: // device name
				mConnectedDeviceName = msg.getData()
						.getString("device_name");
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_connected_to) + " "
								+ mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	int i = 0;

	private static String mConnectedDeviceName = null;
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	String message1="01 161";

	public GaugeView mGaugeView;
	TextView text1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oxygen);
		mapping();


	}

	void mapping()
	{
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		mGaugeView.setTargetValue(Float.parseFloat("0"));
		text1= (TextView) findViewById(R.id.text1);
		text1.setText("Oxygen Sensor 3");
	}

	Timer t;
	@Override
	protected void onPause() {
		super.onPause();

		Log.e("Servive Unbinded", "Servive Unbinded");
		if(t!=null){
			t.cancel();
		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);

		// The service is kept in BluetoothServiceObject.obj and shared across screens. Reusing it
		// means pointing its handler at this activity so replies and state changes arrive here.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		} else if (mSerialService != BluetoothServiceObject.obj) {
			mSerialService = BluetoothServiceObject.obj;
			mSerialService.setNewHandler(this, mHandlerBT);
		}
		// If the service is already connected, polling starts at once. Otherwise the handler
		// starts it when state 3 arrives.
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
		} else if (!mEnablingBT) {
			// If Bluetooth is off, ask the user to enable it.
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LiveOxygenSensor3.this);
				builder.setMessage(R.string.alert_dialog_turn_on_bt)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning_title)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// This flag is static, so resumes of this screen skip
										// the prompt until the enable request returns.
										mEnablingBT=true;
										Intent enableIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent, 2);

									}
								})
						.setNegativeButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										mSerialService.finishDialogNoBluetooth(LiveOxygenSensor3.this);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			if (mSerialService != null) {
				// Only if the state is STATE_NONE, do we know that we haven't
				// started already
				if (mSerialService.getState() == 0) {

					Log.e("Start","Null"+mEnablingBT);
					// Start the Bluetooth services
					mSerialService.start();
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

						// Launch the DeviceListActivity to pick a device
						Intent serverIntent = new Intent(this, DeviceListActivity.class);
						startActivityForResult(serverIntent, 1);


					}
				}
			}
			if (mBluetoothAdapter != null) {
				mSerialService.setAllowInsecureConnections(true);
			}
		}

	}

	void sendCommands()
	{
		if (t != null) t.cancel();
		t= new Timer();
		// Sends the request at once and then every 100 ms until onPause cancels t. Each call cancels
		// the previous Timer before it makes a new one and replaces t.
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				getData(message1);

			}
		}, 0, 100);
	}
	void formmatResponse(Message msg)
	{
		byte[] readBuf = (byte[]) msg.obj;
		String readMessage = new String(readBuf, 0, msg.arg1);
		String dataRecieved = readMessage;
		dataRecieved = dataRecieved.trim();
		if(!dataRecieved.contains("NO DATA")) {
			// Drops the final character of the trimmed reply before splitting it on spaces.
			String formateddata = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
			String[] formatedArray = formateddata.split(" ");

			ArrayList<String> data = new ArrayList<String>();


			// If no token equals "16", pos stays 0. The check below then fails unless the first
			// token is "16", and the display is left unchanged.
			int pos = 0;
			for (int i = 0; i < formatedArray.length; i++) {
				if (formatedArray[i].equals("16")) {
					pos = i;
					break;
				}

			}
			if (formatedArray[pos].equals("16") && pos + 2 < formatedArray.length) {
				// Copies the marker and the two tokens after it, which the check above makes sure
				// are there.
				for (int k = 0; k <= 2; k++) {
					data.add(formatedArray[pos]);
					pos = pos + 1;
				}

				// Both bytes should be hex; if one is not (such as the prompt's line breaks), the
				// display is left unchanged. A is a float, so the division below keeps fractions.
				try {
					float A = Integer.parseInt(data.get(1).trim(), 16);
					float B = Integer.parseInt(data.get(2).trim(), 16);
					// Example: A = "5A" = 90 gives 90 / 200 = 0.45 volts. B is only logged.
					float voltage = A / 200 ;
					mGaugeView.setTargetValue(voltage);
					text1.setText(voltage + " Volts\nOxygen Sensor 3");
					Log.e("DATATATATATATATATAT", "Control module voltage " +A+ " " + B + " == " + voltage + data.toString() + " " + 100.0 / 128);
				} catch (NumberFormatException e) {
					Log.e("BlueTerm", "Not a hex byte: " + data);
				}

			}
		}
		else
		{
			text1.setText("DATA NOT AVAILABLE");
		}
	}

	public void getData(String message1)
	{
		try{
			// A carriage return ends each request. Any exception from building or sending is
			// discarded, so that tick's request is skipped.
			byte[] send = message1.concat("\r").getBytes();
			mSerialService.sends(send);}
		catch(Exception e)
		{

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		// Request code 1 is the device picker and 2 is the enable request. A granted enable leads
		// straight to the picker.
		switch (requestCode) {
		case 1: // device picked
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				mSerialService.connect(device);

			}
			break;
		case 2: // Bluetooth enable request
			mEnablingBT = false;
			if (resultCode == Activity.RESULT_OK) {
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}
		}
	}

	private static boolean mEnablingBT;
}
