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

/**
 * Shows control module voltage on a gauge and a text line, polling the adapter through the shared
 * serial service while this screen is in the foreground.
 */
public class LiveControlmoduleVoltage extends Activity {
	// Store the device name.
	private static String mConnectedDeviceName = null;
	// Indicate if we're enabling bluetooth. (To prevent repeat loop)
	private static boolean mEnablingBT;
	public GaugeView mGaugeView;
    TextView text1;
	int i = 0;
	/**
	 * Replaced by every sendCommands call, because a cancelled Timer can never schedule again.
	 */
	Timer t;

	// Bluetooth service stuff:
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controlvoltage_gauge);
          mapping();
          
	}

	void mapping()
	{
		mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
		// The gauge reads zero until the first usable reply arrives.
		mGaugeView.setTargetValue(Float.parseFloat("0"));

		text1= (TextView) findViewById(R.id.text1);
		text1.setText("Control module voltage");
	}
	
	@Override
    protected void onPause() {
        super.onPause();
		   Log.e("Servive Unbinded","Servive Unbinded");
        // Stops polling when the screen leaves the foreground; polling resumes through a fresh
        // Timer from onResume or a state-3 message.
        if(t!=null)
        {
            t.cancel();		
        }
	}

	@Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
		// Try to connect to bluetooth service
		if (BluetoothServiceObject.obj == null) {
			// The first screen to resume creates the service and publishes it, so later screens
			// reuse the same connection.
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		}
		else {
			// Reusing the shared service means pointing its replies at this screen's handler;
			// otherwise data-read messages go to whichever screen set the handler last.
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}
		// State 3: already connected
		if(mSerialService!=null && 3==mSerialService.getState())
		{
			// When the service is already connected, polling starts here; otherwise it starts when
			// the handler sees state 3.
			sendCommands();
		}
		else
		{
			Log.e("msg",""+mSerialService.getState()+"      null");
		}


		Log.e("BlueTerm", "+ ON RESUME +");
		// Try to connect to bluetooth:

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
		}
		else {
			if (!mEnablingBT) { // If BT is not on, request that it be enabled.
				if (mBluetoothAdapter != null) {
					if (!mBluetoothAdapter.isEnabled()) {
						AlertDialog.Builder build = new AlertDialog.Builder(this);
						build.setMessage(R.string.alert_dialog_turn_on_bt)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.alert_dialog_warning_title)
								.setCancelable(false)
								.setPositiveButton(R.string.alert_dialog_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
																@SuppressWarnings("unused") final int id) {
												// Set before the enable request so resumes skip
												// the prompt and the service start until it returns.
												// The field is static, so every instance of this
												// class shares it.
												mEnablingBT = true;
												Intent enableIntent = new Intent(
														BluetoothAdapter.ACTION_REQUEST_ENABLE);
												startActivityForResult(enableIntent,
														2);
											}
										})
								.setNegativeButton(R.string.alert_dialog_no,
										new DialogInterface.OnClickListener() {
											public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
																@SuppressWarnings("unused") final int id) {
												mSerialService.finishDialogNoBluetooth(LiveControlmoduleVoltage.this);
											}
										});
						AlertDialog alert = build.create();
						alert.show();
					}
				}
				if (mSerialService != null) {
					// Only if the state is 0 (none), do we know that we haven't
					// started already
					if (mSerialService.getState() == 0) {
						Log.e("Start", "Null" + mEnablingBT);
						mSerialService.start();
						// The device picker opens here only if the adapter is already on;
						// otherwise it opens after request 2 returns OK.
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
	}

	void sendCommands() {

		// Polls every 100 ms, starting immediately, on the Timer's own thread; replies come back
		// through mHandlerBT.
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
	  * The reply is located by the token "42". Neither token of this command ("01", "421") equals
	  * it.
	  */
	 String message1 = "01 421";
	 /**
	  * arg1 is the count of valid bytes in obj. Tokens must be separated by single spaces.
	  */
	 void formmatResponse(Message messageBT) {
		 byte[] readBuf = (byte[]) messageBT.obj;
		 String readMessage = new String(readBuf, 0, messageBT.arg1);

		 String dataRecieved = readMessage;
		 dataRecieved = dataRecieved.trim();
		 dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		 String[] formatedArray = dataRecieved.split(" ");

		 int pos = 0;
		 for (int i = 0; i < formatedArray.length; i++) {
			 if (formatedArray[i].equals("42")) {
				 pos = i;
				 break;
			 }
		 }
		 // If no token is "42", pos stays 0 and this check fails, so the reply is ignored.
		 if (formatedArray[pos].equals("42") && pos + 2 < formatedArray.length) {
			 ArrayList<String> data = new ArrayList<String>();
			 float A = 0, B = 0;
			 // Takes the marker and the two tokens after it; a reply with fewer is passed over
			 // above.
			 for (int i = 0; i <= 2; i++) {
				 data.add(formatedArray[pos++]);
			 }
			 // Tokens are hex; a non-hex token throws NumberFormatException, which nothing here
			 // catches.
			 A = Integer.parseInt(data.get(1).trim(), 16);

			 B = Integer.parseInt(data.get(2).trim(), 16);


			 // voltage = (256 * A + B) / 1000
			 float voltage=(256*A)+B;

			 // Example: A=0x30 (48) and B=0x39 (57) give 12345, which shows as 12.345 V. FF FF
			 // gives the top value, 65.535 V.
			 voltage=voltage/1000;
			 mGaugeView.setTargetValue(voltage);
			 text1.setText(voltage+"V"+"\n"+"Control module voltage");
			 Log.e("DATATATATATATATATAT","Control module voltage " + A +" "
					 +voltage + data.toString() +" 0");
		 }
	 }
	
	
	public void getData(String message) {
		try {
			// The carriage return ends the command. Exceptions are swallowed because an exception
			// escaping a TimerTask would kill the Timer thread.
			byte[] buffer = (message + '\r').getBytes();
			mSerialService.sends(buffer);

		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);

		// Request 1 is the device picker and request 2 is the enable-Bluetooth prompt, matching
		// the startActivityForResult calls.
		switch (requestCode) {
		case 1: // device picked
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the device object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mSerialService.connect(device);
			}
			break;
		case 2:
			// When the request to enable Bluetooth returns
			mEnablingBT = false;
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so pick a device
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}
		}
	}

	// The Handler that gets information back from the BluetoothSerialService
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the main thread with the activity, so parsing code may
			// update views directly.
			switch (msg.what) {
				// Handle Messages sent from BluetoothSerialService.java:

				case 1: // state change
				    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				    switch (msg.arg1) {
					    case 3: // connected
						sendCommands();
						   Toast.makeText(
								   getApplicationContext(),
								   "2131296365 "
										   + mConnectedDeviceName,
								   50).show();
						break;
					    case 2: // connecting
						Toast.makeText(
								getApplicationContext(),
								"connecting",
								50).show();
						break;
				    }
				    break;
				case 2: // data read
					formmatResponse(msg);
				    break;
				case 4: // device name
				    // save the connected device name
				    mConnectedDeviceName = msg.getData().getString("device_name");
				    Toast.makeText(
						    getApplicationContext(),
						    getString(R.string.toast_connected_to)
								    + " "+
								    mConnectedDeviceName,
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

}
