/*
 * Shows a list of diagnosis options and runs a Bluetooth serial link to a vehicle adapter.
 * onResume attaches to the one BluetoothSerialService kept in BluetoothServiceObject.obj, asks for
 * Bluetooth to be enabled if it is off, and opens DeviceListActivity so the user can pick a
 * device; onActivityResult then connects to the chosen one. Messages from the service arrive in
 * mHandlerBT, which sends commands through getData once connected and parses replies in
 * formmatResponse. The list rows come from modellist, which mapping fills and listadapter draws.
 */
package com.brilafen.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.LiveData;
import com.brilafen.LongCoding;
import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.Timer;

public class AdvanceDiagnosis extends Activity {

	ListView list;
	
	Timer t;

	/**
	 * Rows of the list in display order; listadapter and the click handler both index it by
	 * position.
	 */
	ArrayList<model>modellist=new ArrayList<model>();
	
	// Name of the connected device
	private static String mConnectedDeviceName = null;
	BluetoothSerialService mSerialService = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Static, so it survives the activity being recreated; it is true while an enable-Bluetooth
	 * request (request code 2) is pending, which keeps onResume from prompting again until
	 * onActivityResult resets it.
	 */
	private static boolean mEnablingBT;
	/**
	 * Sent by getData when the handler reports the connected state.
	 */
	String command="";

	
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");
		// The null check keeps a pause from failing when no timer was set.
		if (t != null)
			t.cancel();
	}
	
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		// One service object is shared through BluetoothServiceObject.obj: it is created here on
		// first use, and otherwise adopted and given this activity's handler so that its messages
		// reach mHandlerBT rather than the previous screen's handler.
		if (BluetoothServiceObject.obj == null) {
			mSerialService = new BluetoothSerialService(this, mHandlerBT);
			BluetoothServiceObject.obj = mSerialService;
		} else if (mSerialService != BluetoothServiceObject.obj) {
			mSerialService = BluetoothServiceObject.obj;
			mSerialService.setNewHandler(this, mHandlerBT);
		}
		// State 3: connected
		if (mSerialService == null || mSerialService.getState() != 3) {
			Log.e("msg", mSerialService.getState() + "      null");
		}
		Log.e("BlueTerm", "+ ON RESUME +");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mSerialService.finishDialogNoBluetooth(this);
		}
		else if(!mEnablingBT)
		{
		// Only runs when no enable request is pending: a disabled adapter gets a confirm dialog,
		// where Yes asks the system to enable it under request code 2 and No ends the screen
		// through finishDialogNoBluetooth.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_dialog_turn_on_bt).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_dialog_warning_title).setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Config.playBeep(AdvanceDiagnosis.this);
							mEnablingBT = true;
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						}
					}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Config.playBeep(AdvanceDiagnosis.this);
							mSerialService.finishDialogNoBluetooth(AdvanceDiagnosis.this);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// State 0: idle
		if (mSerialService != null && (mSerialService.getState() == 0)) {
			Log.e("Start", "Null" + mEnablingBT);
			mSerialService.start();
			if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			}
		}
		if (mBluetoothAdapter != null)
			mSerialService.setAllowInsecureConnections(true);			
		}
	}
	
	
	
	
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what values: 1 is a state change (arg1 2 means connecting, 3 means connected), 2
			// is bytes read, 4 is the device name and 5 is toast text.
			switch (msg.what) {
			case 1:
				Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 2:
					Toast.makeText(getApplicationContext(), "connecting", 50).show();
					break;
				case 3:
					// Once connected, the current command is sent at once, so the first request
					// goes out without a further tap.
					getData(command);
					Toast.makeText(getApplicationContext(), getString(R.string.connected_to) + " " + mConnectedDeviceName, 50).show();
					break;
				}
				break;
			case 2:
				formmatResponse(msg);
				break;
			case 4:
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	void formmatResponse(Message msg) {
		byte[] readBuf = (byte[]) msg.obj;
		// Only the first arg1 bytes of the buffer hold this reply.
		String readMessage = new String(readBuf, 0, msg.arg1);
		
		final String dataRecieved = readMessage;
		{
			String formatedString = dataRecieved.trim();
			// Drops the last character after trimming, and Math.max keeps an empty reply from
			// giving a negative end index. Example: "41 01 83 07 >" becomes "41 01 83 07 ", which
			// splits into 41, 01, 83 and 07.
			formatedString = formatedString.substring(0, Math.max(0, formatedString.length() - 1));
			String[] formatedArray = formatedString.split(" ");
			int pos = 0;
			for (int i = 0; i < formatedArray.length; i++) {
				if (formatedArray[i].equals("01")) {
					pos = i;
					break;
				}
			}
			// pos stays 0 when no "01" token is found, so the equals check rejects that case; the
			// token after "01" must also exist.
			if (formatedArray[pos].equals("01") && pos + 1 < formatedArray.length) {
				ArrayList<String> data = new ArrayList<String>();
				for (int i = pos; i <= pos + 1; i++) {
					data.add(formatedArray[i]);
				}

				boolean milOn = false;
				int milBits;
				try {
					// The token after "01" is read as hex: bit 7 sets milOn and the low seven bits
					// give milBits. For 83, 0x83 & 0x80 is set, so milOn is true, and 0x83 & 0x7F
					// gives 3. A non-hex token lands in the empty catch.
					int mil = Integer.parseInt(data.get(1).trim(), 16);
					if ((mil & 0x80) == 0x80) {
						milOn = true;
					}
					milBits = mil & 0x7F;
				} catch (Exception e) {

				}
			}
		}
	}
	
	
	public void getData(String message) {
		try {
			// A disabled adapter triggers the enable request instead of a send; writing needs
			// state 3 (connected), and in any other state the device list opens under request code
			// 1.
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				mEnablingBT = true;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 2);
			} else {
				if (mSerialService.getState() != 3) {
					Toast.makeText(this, "Please Connect Device", Toast.LENGTH_SHORT).show();
					Intent serverIntent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				} else {
					// Each command ends in a carriage return, and every send is followed by "03"
					// plus a carriage return; the check below runs after the return is added, so
					// passing "04" shows the cleared message.
					message = message + "\r";
					byte[] send = message.getBytes();
					mSerialService.sends(send);
					String dtcRequest = "03\r";
					byte[] dtcRequestBytes = dtcRequest.getBytes();
					mSerialService.sends(dtcRequestBytes);
					if (message.equals("04\r"))
						Toast.makeText(this, "Success All DTC Cleared.", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		switch (requestCode) {
		// Request 1 returns from DeviceListActivity with the chosen address, which is turned into
		// a BluetoothDevice and handed to the service to connect.
		case 1:
			
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				mSerialService.connect(device);
			}
			break;
		case 2:
			// The pending enable request is over, so onResume may prompt again; on success the
			// device list opens, and on refusal the screen ends through finishDialogNoBluetooth.
			mEnablingBT = false;
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				 Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
				return;
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(this);
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language is set before super.onCreate and before mapping reads the labels from
		// resources.
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_group);
		
		mapping();
		
	}
	
	
	void mapping()
	{
		list=(ListView)findViewById(R.id.list);
		// Labels come from string resources, so the click handler's string comparisons use the
		// same language.
		modellist.add(new model(getResources().getString(R.string.EPB)));
		modellist.add(new model(getResources().getString(R.string.Oilservicereset)));
		modellist.add(new model(getResources().getString(R.string.coding)));
		
		
		listadapter adapter=new listadapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Config.playBeep(AdvanceDiagnosis.this);
				// Items are matched by their displayed text against resource strings, so a label
				// only acts when it equals one of these strings in the current language. Each
				// branch but Coding sends its "atsh" command before opening the next screen.
				if(modellist.get(position).getText().equals(getResources().getString(R.string.LiveData)))
				{
					getData("atsh7e0");
					startActivity(new Intent(AdvanceDiagnosis.this,LiveData.class));
				}else if(modellist.get(position).getText().equals(getResources().getString(R.string.Engine)))
				{
					getData("atsh7e0");
					startActivity(new Intent(AdvanceDiagnosis.this,FaultOption.class));
				}
				
				else if(modellist.get(position).getText().equals(getResources().getString(R.string.ABS)))
				{
					getData("atsh7e1");
					startActivity(new Intent(AdvanceDiagnosis.this,FaultOption.class));
				}
				else if(modellist.get(position).getText().equals(getResources().getString(R.string.Airbag)))
				{
					getData("atsh7e0");
					startActivity(new Intent(AdvanceDiagnosis.this,FaultOption.class));
				}
				else if(modellist.get(position).getText().equals(getResources().getString(R.string.Autotransmission)))
				{
					getData("atsh7e0");
					startActivity(new Intent(AdvanceDiagnosis.this,FaultOption.class));
				}
				else if(modellist.get(position).getText().equals(getResources().getString(R.string.coding)))
				{
					startActivity(new Intent(AdvanceDiagnosis.this,LongCoding.class));
				}

			
				
				
				
			}
		});
		
		
		
		
		}
	
	

	/**
	 * Holds one row's label; getText is what both the adapter and the click matcher read.
	 */
	public class model
	{
		public String text;
		
		
	public model(String text)
	{
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
		
	}
	class listadapter extends BaseAdapter
	{

		/**
		 * Fetched once when the adapter is built and reused for every inflated row.
		 */
		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@Override
		public int getCount() {
			return modellist.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns null here and 0 below; the click handler reads modellist by position and
			// does not go through these.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Viewholder holder;
			// A new row is inflated only when no recycled view is offered; its TextView is cached
			// in a Viewholder tag so that reused rows skip findViewById.
			if(convertView==null)
			{
				convertView=inflater.inflate(R.layout.systemgroup_raw, null);
				holder=new Viewholder();
				holder.text=(TextView)convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else
				holder=(Viewholder)convertView.getTag();

			holder.text.setText(modellist.get(position).getText());
			return convertView;
		}
		
	}
	
	class Viewholder
	{
		TextView text;
	}
	
}
