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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the distance value from polling the adapter through the shared serial service.
 */
public class LiveDistanceTraveledMalfunctionOn extends Activity {
	// Store the device name.
	private static String mConnectedDeviceName = null;
	// Indicate if we're enabling bluetooth. (To prevent repeat loop)
	private static boolean mEnablingBT;
	TextView distance;
	/**
	 * Rebuilt in sendCommands because a cancelled Timer cannot be reused.
	 */
	Timer t;

	// Bluetooth service stuff:
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_travel_malefunction);
          mapping();
          
	}

	void mapping()
	{
		// This field is bound to the milStatus view of this layout.
		distance=(TextView) findViewById(R.id.milStatus);
	}
	
	@Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
		// Try to connect to bluetooth service
		if (BluetoothServiceObject.obj == null) {
			// The first screen to resume owns creating the shared service; the rest reuse
			// BluetoothServiceObject.obj.
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		}
		else {
			// Rebinding makes this screen's handler receive the data-read messages.
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}
		// State 3: already connected
		if(mSerialService!=null && 3==mSerialService.getState())
		{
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
												// Static and shared by instances of this class.
												// While set, onResume skips the prompt, the service
												// start and the insecure-connection setting.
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
												mSerialService.finishDialogNoBluetooth(LiveDistanceTraveledMalfunctionOn.this);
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
						// Without the adapter on, the picker opens later from onActivityResult on
						// an OK result for request 2.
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
	
	@Override
    protected void onPause() {
        super.onPause();
			   Log.e("Servive Unbinded","Servive Unbinded");
            // Polling must stop when hidden; the next resume or state-3 message starts a new
            // Timer.
            if(t!=null)
            {
                t.cancel();
				
            }
        }

	void sendCommands() {

		// Polls immediately and then every 100 ms, off the main thread; parsing happens in
		// mHandlerBT.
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
	  * The reply is located by the token "21", which neither token of this command ("01", "211")
	  * equals.
	  */
	 String message1 = "01 211";
	 
	 void formmatResponse(Message messageBT) {
		 byte[] readBuf = (byte[]) messageBT.obj;
		 String readMessage = new String(readBuf, 0, messageBT.arg1);

		 String dataRecieved = readMessage;
		 dataRecieved = dataRecieved.trim();
		 // Drops the last character of the trimmed reply, if there is one.
		 dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		 String[] formatedArray = dataRecieved.split(" ");

		 int pos = 0;
		 for (int i = 0; i < formatedArray.length; i++) {
			 if (formatedArray[i].equals("21")) {
				 pos = i;
				 break;
			 }
		 }
		 // No "21" token leaves pos at 0, so this check fails and the reply is dropped.
		 if (formatedArray[pos].equals("21") && pos + 2 < formatedArray.length) {
			 ArrayList<String> data = new ArrayList<String>();

			 // Two tokens follow the marker; a reply with fewer is passed over above.
			 for (int i = 0; i <= 2; i++) {
				 data.add(formatedArray[pos++]);
			 }
			 // Non-hex tokens are caught and leave the text unchanged.
			 try {
				 int A = Integer.parseInt(data.get(1).trim(), 16);
				 int B = Integer.parseInt(data.get(2).trim(), 16);
				 // distance = A * 256 + B
				 int km=( (A*256)+B );
				 
				 Log.e("Values",A+"  "+B);
				 // Example: A=0x01 and B=0x2C give 256 + 44 = 300 km. The range is 0 to 65535,
				 // which fits in int.
				 distance.setText(km+" km");
			 } catch (Exception e) {
			 }
		 }
	 }


	public void getData(String message) {
		try {
			// The carriage return terminates the command. Swallowing exceptions keeps the Timer
			// thread alive after a failed send.
			byte[] buffer = (message + '\r').getBytes();
			mSerialService.sends(buffer);
		
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);

		// 1 returns from the device picker and 2 from the enable-Bluetooth prompt.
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
			// This handler runs on the main thread, so formmatResponse may set the TextView
			// directly.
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
