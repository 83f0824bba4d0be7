/*
 * Reads stored fault codes from a device over a Bluetooth serial link and lists each one with a
 * description from a local database. onResume opens the database and attaches the shared serial
 * service to this screen's handler. When the link is already in state 3 it sends the "03" command
 * through getData; otherwise it asks for Bluetooth to be enabled or a device to be picked, and
 * onActivityResult connects to the chosen device. Replies reach the handler as message 2 and go to
 * formmatResponse, which turns each pair of hex bytes into a five-character code and fills the
 * list. The static mEnablingBT flag stops an enable request from being repeated while one is
 * pending.
 */
package com.brilafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DataBaseHelper;
import extras.DeviceListActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadFaultCode extends Activity
{

	/**
	 * Static, so it is shared by all instances: set when an enable request starts and cleared when
	 * its result returns, and onResume skips the Bluetooth checks while it is set.
	 */
	private static boolean mEnablingBT;
	/**
	 * Filled from message 4 and shown in the state-3 toast; being static, it keeps the last device
	 * name across instances.
	 */
	private static String mConnectedDeviceName = null;

	/**
	 * Refers to the same object as BluetoothServiceObject.obj once onResume has run, and is null
	 * before that.
	 */
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	Timer t;

	ListView faultlist;
	 /**
	  * Messages from the serial service: what 1 carries a state in arg1, what 2 a reply buffer,
	  * what 4 the device name under "device_name" and what 5 a toast text under "toast".
	  */
	 private final Handler mHandlerBT = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
		 switch (msg.what) {
		 case 1:
		 Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
		 switch (msg.arg1) {
		 case 2:
  		 Toast.makeText(getApplicationContext(),"connecting",50).show();        
		 break;
		 case 3:
		 // Reaching state 3 starts the fault read at once, so the user does nothing more after
		 // connecting.
		 getData("03");

		 Toast.makeText(getApplicationContext(), getString(R.string.title_connecting) + " " + mConnectedDeviceName,50).show();
		 break;
		 }
		 break;
		 case 2:
		 // arg1 is the count of valid bytes in msg.obj, and formmatResponse decodes only that
		 // many.
		 formmatResponse(msg);
		 break;
		 case 4:
		 // save the connected device's name
		 mConnectedDeviceName = msg.getData()
		 .getString("device_name");
		 Toast.makeText(getApplicationContext(),getString(R.string.toast_connected_to)+ " "
		 + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
		  
		 break;
		 case 5:
		 Toast.makeText(getApplicationContext(),
		 msg.getData().getString("toast"), Toast.LENGTH_SHORT)
		 .show();
		 break;
		 }
		 }
		 };
		 
		 
		 @Override
			protected void onPause() {
				super.onPause();
				Log.e("Servive Unbinded","Servive Unbinded");

				if (t != null)
					t.cancel();
			}
		 
		 @Override
			public synchronized void onResume() {
				super.onResume();
			// A new helper is made on every resume. An IOException from createDataBase aborts with
			// an Error, and an SQLException from openDataBase is rethrown unchanged.
			myDbHelper = new DataBaseHelper(this);
				 
					try {
						myDbHelper.createDataBase();
			 
					} catch (IOException ioe) {
			 
						throw new Error("Unable to create database");
			 
					}
			 
					try {
			 
						myDbHelper.openDataBase();
			 
					}catch(SQLException sqle){
			 
						throw sqle;
			 
					}

				// initilize Serial Bluetooth Service
				if (BluetoothServiceObject.obj == null) {
					mSerialService = new BluetoothSerialService(ReadFaultCode.this, mHandlerBT);
					// add Serial service in static object
					BluetoothServiceObject.obj = mSerialService;
				} else if (mSerialService != BluetoothServiceObject.obj) {
					mSerialService = BluetoothServiceObject.obj;
					mSerialService.setNewHandler(ReadFaultCode.this, mHandlerBT);
				}

				// Already linked in state 3, so faults are read right away with no device picker.
				if (mSerialService != null && mSerialService.getState()==3) {
					 getData("03");

				}
				else
				{
					Log.e("msg",mSerialService.getState()+"      null");

				}
				
				

				Log.e("BlueTerm", "+ ON RESUME +");


				// Get local Bluetooth adapter
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// If the adapter is null, then Bluetooth is not supported
				if (mBluetoothAdapter == null) {
					// With no adapter, the screen is closed through the service's no-Bluetooth
					// dialog.
					mSerialService.finishDialogNoBluetooth(ReadFaultCode.this);
				}


				else if (!mEnablingBT) {

					// If BT is not on, request that it be enabled.
					if (mBluetoothAdapter != null) {
						// The dialog cannot be cancelled, so the user must answer. Yes sets
						// mEnablingBT and starts the system enable request with code 2; no closes
						// the screen.
						if (!mBluetoothAdapter.isEnabled()) 
						{
							
							   AlertDialog.Builder builder = new AlertDialog.Builder(ReadFaultCode.this);
							   builder.setMessage(R.string.alert_dialog_turn_on_bt)
							          .setIcon(android.R.drawable.ic_dialog_alert)
							          .setTitle(R.string.alert_dialog_warning_title)

							          .setCancelable(false)

							          .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   Config.playBeep(ReadFaultCode.this);

							            mEnablingBT=true;
										Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent, 2);  
							            }
							       })
							          .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   Config.playBeep(ReadFaultCode.this);
							            mSerialService.finishDialogNoBluetooth(ReadFaultCode.this);
							            }
							       });
							   AlertDialog alert = builder.create();
							   alert.show();
						}
					}

					if (mSerialService != null) {
						// In state 0 the service is started. The picker (code 1) opens here only
						// if the adapter is already on; otherwise it opens from onActivityResult
						// after enabling.
						if (mSerialService.getState()==0) {
							Log.e("Start","Null"+mEnablingBT);


							// Start the Bluetooth services to establish the
							// connection
							mSerialService.start();
							

							if (mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON) {
								// Launch the DeviceListActivity
								Intent serverIntent = new Intent(ReadFaultCode.this,
								DeviceListActivity.class);
								startActivityForResult(serverIntent,
								1);
								}
						} 
					} 

					// Set on each pass through this branch, before any connect made from
					// onActivityResult.
					if (mBluetoothAdapter != null)
						mSerialService.setAllowInsecureConnections(true);
				}

			}

	DataBaseHelper myDbHelper;
	/**
	 * Converts a binary string to upper-case hex with no padding, e.g. "0001" gives "1" and "1010"
	 * gives "A"; a string with other digits throws NumberFormatException.
	 */
	String binToHex(String strBin)
	{
		String strHex = Integer.toString(Integer.parseInt(strBin, 2), 16).toUpperCase();
		System.out.println("Result " + strHex);
		return strHex;
	}
	
	/**
	 * Cleans one reply chunk and renders it. "NO DATA" shows a message in place of the list. Any
	 * other text is split on spaces; the first two tokens are skipped (three if a colon appears
	 * anywhere), tokens containing a colon are dropped, and the rest are decoded in byte pairs.
	 */
	void formmatResponse(Message msg)
	{
    	byte[] readBuf = (byte[]) msg.obj;
		// construct a string from the valid bytes in the buffer
		String readMessage = new String(readBuf, 0, msg.arg1);
		String recievedData = readMessage;
		 
		 recievedData = recievedData.trim();
		
		 // After trimming, the last character is cut before "SEARCHING..." is removed; Math.max
		 // keeps an empty string from giving a negative end index.
		 recievedData = recievedData.substring(0, Math.max(0, recievedData.length()-1)).toString().replaceAll("SEARCHING...", "");
			// Every whitespace character, line breaks included, becomes a space so that the split
			// below sees one flat token list.
			recievedData = recievedData.replaceAll("\\s", " ");
			recievedData = recievedData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)","");
			// A chunk with no reply in it (a line break, the prompt) leaves the screen as it is
			if(recievedData.trim().length()==0) return;
			
			
			

	        String regex = "(^.+$)+";
			Matcher m = Pattern.compile(regex,Pattern.MULTILINE).matcher(recievedData);
			
			while(m.find()){
				
				System.out.println("whole group "+m.group());
		
			}

		
		
		if(recievedData.trim().equals("NO DATA"))
		{
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.textView2).setVisibility(View.GONE);
			findViewById(R.id.textView1).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textView1)).setText("No Faults Available to Display.");
		}
		else
		{
		String fulldata[]=recievedData.split(" ");
		ArrayList<String> tempArr=new ArrayList<String>();
		 String FaultCode="";
		 // Example: "43 01 01 33" splits into four tokens, pos 2 skips "43" and "01", and the pair
		 // "01","33" is left.
		 int pos=2;
		if(recievedData.contains(":"))
		{
			Log.e("IN" , "IN");
			pos=3;
		}
		
		for(int i=pos;i<fulldata.length;i++)
		{
			if(!fulldata[i].toString().contains(":"))
			{
				if(fulldata[i].trim().length()!=0)
				tempArr.add(fulldata[i]);
			}	
		}
		
		
		 int cnt=tempArr.size()/2;
		try
		{
			ArrayList<String> faultArr=new ArrayList<String>();
			// Steps through pairs. An odd token count makes get(k+1) throw, and a non-hex token
			// makes hexToBin throw; both land in the catch, which shows the raw text.
			for(int k=0;k<tempArr.size();)
			{
				Log.e("DATA", tempArr.get(k).trim());
				tempArr.get(k).trim();
				String first,second;
			first =hexToBin(tempArr.get(k).trim());
			second =hexToBin(tempArr.get(k+1).trim());
				Log.e("ARR" , tempArr.size()+" "+k);

				// Example for "01","33": first is 00000001 and second is 00110011. Bits 0-1 "00"
				// pick P, bits 2-3 "00" give 0, bits 4-7 "0001" give 1, and the two halves of the
				// second byte give 3 and 3, so the code is P0133.
				String firstChar = first.substring(0, 2);
				String secondChar = first.substring(2, 4);
			
				String thirdChar = first.substring(4, 8);
	
				String fourthChar = second.substring(0, 4);
				String fifthChar = second.substring(4, 8);
		
				String letter="";
				// Two bits can only give "0" to "3", so one of the four letters is always chosen.
				if(binToHex(firstChar).equals("0"))
				{
					letter="P";
				}
				else if(binToHex(firstChar).equals("1"))
				{
					letter="C";
				}
				else if(binToHex(firstChar).equals("2"))
				{
					letter="B";
				}
				else if(binToHex(firstChar).equals("3"))
				{
					letter="U";
				}
				 FaultCode=letter+binToHex(secondChar)+binToHex(thirdChar)+binToHex(fourthChar)+binToHex(fifthChar);
				Log.e("RESULT " ,"\nFault Code  : "+FaultCode+"\nDescription : "+myDbHelper.getAllDataFromDB(FaultCode,this)+"\n ");
				// A pair is left out only when both bytes are "00"; "00 01" is still listed.
				if(!tempArr.get(k).trim().equals("00")||!tempArr.get(k+1).trim().equals("00"))
				{
					faultArr.add(("\nFault Code  : "+FaultCode+"\nDescription : "+myDbHelper.getAllDataFromDB(FaultCode,this)+"\n "));
				}
				k=k+2;
			}	
			// The helper is closed after each decoded reply, and onResume opens a fresh one.
			myDbHelper.close();
			
			
			Log.e("RESULT " +faultArr.size(),faultArr.toString());
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.textView2).setVisibility(View.GONE);
			faultlist.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,faultArr);
			faultlist.setAdapter(adapter);

		}
		catch (Exception e) {
			// On any failure the progress bar is hidden and textView2 shows the cleaned reply
			// instead of the list.
			Log.e("Error","Error");
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textView2)).setText(recievedData.trim());

			e.printStackTrace();

		}
	
		}		
	}
	
	 /**
	  * Parses hex and left-pads the binary to at least 8 digits, e.g. "3" gives "11" and then
	  * "00000011"; longer results are not cut.
	  */
	 static String hexToBin(String hex) {

		String preBin = new BigInteger(hex, 16).toString(2);
		
		
		// The length is read once, so the loop adds exactly 8 minus the original length zeros.
		Integer length = preBin.length();
		if (length<8) {
		
		for (int x = 0; x<(8-length); x++)
		{
		preBin = "0"+preBin;

		}
		}
		
		return preBin;
		}
	
	String command = "";
	
	/**
	 * Sends cmd followed by a carriage return only when Bluetooth is on and the service is in
	 * state 3. Otherwise it starts the enable request (code 2), or shows a toast and the device
	 * picker (code 1). Any exception is caught and dropped, so the user sees nothing.
	 */
	public void getData(String cmd) 
	{
		try {
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
					mEnablingBT=true;
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent,
							2);
				} 
				else if(mSerialService.getState()!=3)
				{
					Toast.makeText(this, "Please Connect Device", Toast.LENGTH_SHORT).show();
					Intent serverIntent = new Intent(ReadFaultCode.this,
					DeviceListActivity.class);
					startActivityForResult(serverIntent,
					1);
				}
				else {

					byte[] send = (cmd + "\r").getBytes();
					
					
					mSerialService.sends(send);
				}
		}
		 catch (Exception e) {
		}
		}

	/**
	 * Code 1 returns a picked device address to connect to, and the state messages from that
	 * connect then reach mHandlerBT. Code 2 clears mEnablingBT and opens the picker if Bluetooth
	 * was turned on; a refusal closes the screen through the no-Bluetooth dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BlueTerm", "onActivityResult " + resultCode);
		switch (requestCode) {
		case 1:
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
		case 2:
			mEnablingBT=false;
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				
				Intent serverIntent = new Intent(ReadFaultCode.this,
				DeviceListActivity.class);
				startActivityForResult(serverIntent,
				1);
				
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("BlueTerm", "BT not enabled");
				mSerialService.finishDialogNoBluetooth(ReadFaultCode.this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_fault_code);
		Config.setLang(this);	
		faultlist=(ListView)findViewById(R.id.listView1);
	}
	
}
