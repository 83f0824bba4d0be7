/*
 * Polls a Bluetooth serial link with a fixed command every 100 ms and shows the reply as a seconds
 * count. onResume reuses the serial service held in BluetoothServiceObject.obj, or creates it, and
 * binds it to this activity's handler. It then asks the user to turn Bluetooth on and to pick a
 * device, as needed. Once the state is connected, a Timer writes message1 on each tick. mHandlerBT
 * sends each read to formmatResponse, which finds the "1F" token and decodes the next two hex
 * tokens. onPause cancels the timer.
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveRunTimeSinceEngineStarts extends Activity{
	TextView runtime;
	Timer t;
	/**
	 * Command written on every timer tick; getData appends a carriage return before sending it.
	 */
	String message1 = "01 1F1";
	    // Local Bluetooth adapter
	    private BluetoothAdapter mBluetoothAdapter = null;
	    // Member object for the chat services
	    BluetoothSerialService mSerialService = null;
	    // Name of the connected device
	    private static String mConnectedDeviceName = null;
	    
	        @Override
	    protected void onCreate(Bundle savedInstanceState) {
	                super.onCreate(savedInstanceState);
	                setContentView(R.layout.activity_live_run_time);
	                mapping();
	            }
	        /**
	         * Static, so it outlives this activity instance. It is set when the user agrees to
	         * turn Bluetooth on, so the resume after the system enable screen does not prompt
	         * again. onActivityResult clears it for REQUEST_ENABLE_BT.
	         */
	        private static boolean mEnablingBT;
	        void mapping()
	        {
	        	// Must run after setContentView has inflated the layout; formmatResponse writes
	        	// the decoded seconds into this view.
	        	runtime = (TextView) findViewById(R.id.milStatus);
	        }
	        @Override
	        public synchronized void onResume() {                               // It is requirement to get this things again when activity is resumed
	                super.onResume();
	                Config.setLang(this);
	                // The first activity creates the shared service with its own handler. Any
	                // later activity takes the existing one over through setNewHandler, so reads
	                // and state changes are delivered here instead.
	                if (BluetoothServiceObject.obj == null){
	                        mSerialService = new BluetoothSerialService(this, mHandlerBT);
	                        BluetoothServiceObject.obj = mSerialService;
	                }else if(mSerialService != BluetoothServiceObject.obj){
	            	           mSerialService = BluetoothServiceObject.obj;
	                	       mSerialService.setNewHandler(this, mHandlerBT);
	                }
	                // If already connected, polling starts at once; otherwise it starts when the
	                // handler sees state 3.
	                if(mSerialService != null && mSerialService.getState() == 3){   // 3: connected
	                	sendCommands();
	                }
	                else{
	                	Log.e("msg",mSerialService.getState()+"      null" );
	                }
					Log.e("BlueTerm", "+ ON RESUME +");
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter == null)                                  // Check if adapter exists
					        mSerialService.finishDialogNoBluetooth(this);   // none -> Error
					else if (!mEnablingBT) {                                    // Do not let this called twice if Enabling Bluetooth makes your activity onResume
						if(mBluetoothAdapter != null){                              // Check for enabled BT
							if(!mBluetoothAdapter.isEnabled()){                     // Check for disabled BT
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
						        builder.setMessage(R.string.alert_dialog_turn_on_bt)
						               .setIcon(android.R.drawable.ic_dialog_alert)
						               .setTitle(R.string.alert_dialog_warning_title)
						               .setCancelable(false)
						               .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						                   @Override
										public void onClick(DialogInterface dialog, int id) {
						                	   mEnablingBT = true;             // Turning on BT, do not repeat it if your activity gets Resumed via this dialog
											   Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							                   startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
						                   }
						               })
						               .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						                   @Override
										public void onClick(DialogInterface dialog, int id) {
						                        mSerialService.finishDialogNoBluetooth(LiveRunTimeSinceEngineStarts.this);
						                   }
						               });
						        AlertDialog alert = builder.create();
						        alert.show();
							}                                   
						}
						// State 0 means the service has not been started. It starts its listeners,
						// then, if the adapter is on, opens DeviceListActivity. The chosen device
						// comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
						if (mSerialService != null && mSerialService.getState() == 0) { 	// Only if the state is none (0), do we know that we haven't started already
							Log.e("Start","Null"+mEnablingBT);
							mSerialService.start();									// Start Bluetooth Services (Listeners for Incoming Connections)
							if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
								Intent serverIntent = new Intent(this, DeviceListActivity.class);   // User Selects Device to connect
								startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
							}
						}
						if (mBluetoothAdapter != null)                              // Always allow insecure connections
							mSerialService.setAllowInsecureConnections(true);                                
					}

				}
				
		                @Override
	                protected void onPause() {
	                super.onPause();
	                Log.e("Servive Unbinded", "Servive Unbinded");
	                // Stops writes while paused; a cancelled Timer cannot be rescheduled, which is
	                // why sendCommands always builds a new one.
	                if(t != null)
					 {
						 t.cancel();
					 }
				}

	         void sendCommands()
	         {
	        	              // Cancels any earlier timer, so calls from both onResume and the
	        	              // connected state change do not leave two timers sending.
	        	              if (t != null) t.cancel();
	        	              t = new Timer();
	        	     // Zero delay and a 100 ms period give about ten commands a second. run
	        	     // executes on the Timer's background thread, not the UI thread.
	        	     t.schedule(new TimerTask() {
						@Override
						public void run() {
							
							getData(message1);

						}
					}, 0, 100);
	         }
		void formmatResponse(Message msg)
		{
			  // arg1 carries the number of valid bytes in obj. A null buffer, or a count outside
			  // 0..length, is ignored.
			  byte[] readBuf = (byte[]) msg.obj;
			  if(readBuf == null || msg.arg1 < 0 || msg.arg1 > readBuf.length)
				  return;
			  String readMessage = new String(readBuf, 0, msg.arg1);
			  String dataRecieved	= readMessage;
			String[] formatedArray;
			  dataRecieved = dataRecieved.trim();
			  if(dataRecieved.length() < 1)
				  return;
			  // Drop the trailing prompt character before splitting into bytes
			  formatedArray= dataRecieved.substring(0,dataRecieved.length()-1).split(" ");
			  ArrayList<String> data  = new ArrayList<String>();
			  int pos=0;
			  // Keeps the index of the first "1F" token only, because the loop breaks on the first
			  // match.
			  for(int i=0;i<formatedArray.length;i++)
				   if(formatedArray[i].equals("1F"))
					   {
					   pos=i;
					   break;
					   }
			  // If no "1F" token exists, pos is still 0, so checking the token again stops the first
			  // token from being parsed as data. The reply must also hold two more tokens after
			  // 1F.
			  if(formatedArray[pos].equals("1F") && pos + 2 < formatedArray.length)
			  {
		   
			      // Copies exactly three tokens, "1F" then A then B; the pos + 2 check above keeps
			      // all three indexes in range.
			      for(int i=0;i<=2;i++)
				    {
				    	data.add(formatedArray[pos]);
				  	++pos;
				    }
			  try{
				  // Example: the raw reply "41 1F 01 2C>" is trimmed, loses its last character and
				  // splits to [41, 1F, 01, 2C]. That gives pos 1, A = 1, B = 44 and seconds =
				  // 256*1 + 44 = 300. A token that is not hex throws, the catch drops it, and the
				  // text stays unchanged.
				  int A = Integer.parseInt( data.get(1).trim(),16);
					 int B = Integer.parseInt( data.get(2).trim(),16);
			int seconds =256*A+B;
			Log.e("Values",A+"  "+B);
			// Runs inside handleMessage, on the looper of the thread that created mHandlerBT, so
			// the view is not touched from the Timer thread.
			runtime.setText(seconds+" seconds");
			  }catch(Exception e){}
			  }
			  
			          
		}
		
		public void getData(String message1)
	         {
	        	 try{
		        	 // The text becomes bytes in the platform default charset. Any exception from
		        	 // sends is dropped, so a failed tick is simply skipped and the next tick
		        	 // tries again.
		        	 byte[] send = (message1+"\r").getBytes();
		        	 mSerialService.sends(send);
		        
		         }catch(Exception e){}
	         }
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data){
		        Log.d("BlueTerm", "onActivityResult " + resultCode);
		        // Each case matches the request code given to startActivityForResult; other codes
		        // fall through and do nothing.
		        switch (requestCode) {
		                case REQUEST_CONNECT_DEVICE:
							if(resultCode == RESULT_OK){
		                                // The address comes from DeviceListActivity's result
		                                // extras. The connection outcome arrives later as a
		                                // state-change message on mHandlerBT.
		                                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		                                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);     // Get the device MAC address
		                                mSerialService.connect(device);                                         // Attempt to connect to the device
		                        }
		                        break;
		                case REQUEST_ENABLE_BT:
		                        // Clearing the flag lets a later resume prompt again. If the user
		                        // declines, finishDialogNoBluetooth handles the no-Bluetooth exit.
		                        mEnablingBT = false;
		                        if (resultCode == Activity.RESULT_OK) {
		                                Intent serverIntent = new Intent(this, DeviceListActivity.class);
						                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		                        } else {
		                                Log.d("BlueTerm", "BT not enabled");
		                                mSerialService.finishDialogNoBluetooth(this);
		                        }
		        }
		}
		 /**
		  * These two codes tell apart the device-picker result and the Bluetooth-enable result.
		  */
		 private static final int REQUEST_CONNECT_DEVICE = 1;
		         private static final int REQUEST_ENABLE_BT = 2;
				 /**
				  * msg.what codes handled here: 1 is a state change with the new state in arg1, 2
				  * is a read with the byte count in arg1 and the buffer in obj, 4 is the device
				  * name, and 5 is a toast text. Any other code is ignored.
				  */
				 private final Handler mHandlerBT = new Handler() {
			             @Override
					     public void handleMessage(Message msg) {
			                     switch (msg.what) {
			                             case 1:                                 // state change
			                                     Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
			                                     switch (msg.arg1) {
			                                     case 2:                         // connecting
			                                             Toast.makeText(getApplicationContext(), "connecting", 50).show();
			                                             break;
			                                     case 3:                         // connected
			                                         	  // Reaching the connected state starts polling;
			                                         	  // sendCommands cancels any timer left from before.
			                                         	  sendCommands();
			                                             Toast.makeText(getApplicationContext(), "2131296365 " + mConnectedDeviceName, 50).show();
			                                             break;
			                                     default:
			                                             break;
			                                     }
			                                     break;
			                             case 2:                                 // data read
			                            	           formmatResponse(msg);
			                                
			                                     break;
			                             case 4:                                 // device name
			                                  	// Stored in a static field so the name survives
			                                  	// across activity instances; the connected toast
			                                  	// above also shows it.
			                                  	mConnectedDeviceName = msg.getData().getString("device_name");
			                                     Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
			                                     break;
			                             case 5:                                 // toast
			                                     Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
			                                     break;
			                     }
			             }
			};
	    }
