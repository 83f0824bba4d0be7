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
 * Shows the MIL lamp state and the stored trouble-code count by polling the adapter through the
 * shared serial service.
 */
public class LiveDTCCount extends Activity {

	// Store the device name.
	private static String mConnectedDeviceName = null;
	// Indicate if we're enabling bluetooth. (To prevent repeat loop)
	private static boolean mEnablingBT;


	TextView milStatus,milCodes;

	/**
	 * A new Timer is built on each sendCommands call, since a cancelled one cannot be rescheduled.
	 */
	Timer t;

	// Bluetooth service stuff:
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_dtc_dount);
          mapping();
          
	}

	void mapping()
	{
		milCodes=(TextView)findViewById(R.id.milCodes);
		milStatus=(TextView)findViewById(R.id.milStatus);
	}
	
	@Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
		// Try to connect to bluetooth service
		if (BluetoothServiceObject.obj == null) {
			// Creates the connection once and shares it through BluetoothServiceObject so other
			// screens reuse it.
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		}
		else {
			// Redirects the shared service's messages to this screen's handler; without this,
			// replies would go to the previous screen.
			if (mSerialService != BluetoothServiceObject.obj) {
				mSerialService = BluetoothServiceObject.obj;
				mSerialService.setNewHandler(this, mHandlerBT);
			}
		}
		// State 3: already connected
		if(mSerialService!=null && 3==mSerialService.getState())
		{
			// Already connected: start polling now. Otherwise a state-3 message from the service
			// starts it.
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
												// Static, so it is shared by all instances of this
												// class. Until the enable request returns, resumes
												// skip both the prompt and the service start.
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
												mSerialService.finishDialogNoBluetooth(LiveDTCCount.this);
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
						// The picker opens immediately only when the adapter is on; otherwise it
						// waits for an OK result on request 2.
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
            // Cancelling stops the 100 ms polling while the screen is hidden.
            if(t!=null) {
                t.cancel();
            }
    }

	void sendCommands() {

		// The first poll runs immediately, then every 100 ms on the Timer thread.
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
	  * The reply is located by the "01" token that follows the "41" reply byte. This command's own
	  * first token is also "01", and the adapter echoes the command while its echo is on.
	  */
	 String message1 = "01 011";
	 void formmatResponse(Message messageBT) {
		 byte[] readBuf = (byte[]) messageBT.obj;
		 String readMessage = new String(readBuf, 0, messageBT.arg1);

		 String dataRecieved = readMessage;
		 dataRecieved = dataRecieved.trim();
		 // Removes the last character of the trimmed reply, if there is one.
		 dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		 String[] formatedArray = dataRecieved.split(" ");

		 int pos = 0;
		 for (int i = 1; i < formatedArray.length; i++) {
			 if (formatedArray[i].equals("01") && formatedArray[i - 1].endsWith("41")) {
				 pos = i;
				 break;
			 }
		 }
		 // With no such token, or no status byte after it, this check fails and nothing is shown.
		 if (pos > 0 && formatedArray[pos].equals("01") && pos + 1 < formatedArray.length) {
			 ArrayList<String> data = new ArrayList<String>();

			 // Takes the marker and the single status byte after it.
			 for (int i = 0; i <= 1; i++) {
				 data.add(formatedArray[pos++]);
			 }
			 try {
				 // A missing or non-hex token is caught below and leaves both views unchanged.
				 int	status=Integer.parseInt(data.get(1).trim(), 16);
				  // Top bit is the MIL lamp, the rest is the stored code count
				  boolean milOn= (status & 0x80) == 128? true:false;
		    	// Example: 0x83 gives MIL ON with 3 codes. 0x05 gives MIL OFF with 5 codes, and
		    	// the count never exceeds 127.
		    	int	numberDTCs = status & 0x7F;
				  String milStatuss= milOn? "ON ":"OFF ";
				  milStatus.setText(milStatuss);
				  milCodes.setText(
						  numberDTCs+ " codes");
			 } catch (Exception e) {
			 }
		 }
	 }


	public void getData(String message) {
		try {
			
		
			// The carriage return ends each command. Exceptions are swallowed so one failed send
			// does not kill the Timer thread.
			byte[] buffer = (message + '\r').getBytes();
			mSerialService.sends(buffer);
			
		
		} catch (Exception e) {
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);

		// Request codes: 1 is the device picker and 2 is the enable-Bluetooth prompt.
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
			switch (msg.what) {
				// Handle Messages sent from BluetoothSerialService.java:

				case 1: // state change
				    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				    switch (msg.arg1) {
					    case 3: // connected
						// Every state-3 message schedules a new polling Timer.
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
