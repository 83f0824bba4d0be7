/*
 * Polls a Bluetooth serial service for engine coolant temperature and plots each reading on a line
 * chart against a running index. onResume attaches to the one BluetoothSerialService held in
 * BluetoothServiceObject and routes its messages to mHandlerBT. If the service is already
 * connected, polling starts at once; otherwise the activity asks for Bluetooth to be enabled and a
 * device to be picked. When the service reports connected, the handler sends an init command
 * sequence through setATflags, which then hands over to sendCommands for periodic requests.
 * Replies arrive as data-read messages, and formmatResponse turns them into chart points. Every
 * timer is held in the field t, so each new schedule cancels the previous one and onPause cancels
 * whichever is live.
 */
package com.brilafen.Livedata;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.LineChartView;

public class LiveEngineCollantTempGauge extends Activity {

	/**
	 * Set from the device-name message and shown in the connected toast. It is static, so it
	 * carries across instances and stays null until that message arrives.
	 */
	private static String mConnectedDeviceName = null;
	// Variable
	Timer t;
	/**
	 * Static, so once the user accepts the enable dialog the flag stays set until the enable
	 * request returns. Resumes meanwhile skip the dialog, service start and device picker block.
	 */
	private static boolean mEnablingBT;
	int i = 0;
	// Instances
	BluetoothSerialService mSerialService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The request sent on every poll tick; getData appends a carriage return before sending.
	 */
	String message1 = "01 051";
	String[] data;

	/**
	 * The number of full passes setATflags makes over its command list. It is counted down and
	 * never reset, so on a later connection in the same instance setATflags skips the commands and
	 * calls sendCommands on its first tick.
	 */
	int RETRY_COUNT = 1;
	LineChartView graph1;


	 List<PointValue> values = new ArrayList<PointValue>();
	
	LineChartData linedata = new LineChartData();
	
	/**
	 * The next x position. mapping uses 0 and leaves it at 1, so the first reading lands at x=1.
	 */
	int index1 = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intektemp);
		mapping();
	}

	void mapping() {

		TextView heading = ((TextView) findViewById(R.id.textView1));
		heading.setText("Engine Collant Temperature");

		graph1 = (LineChartView) findViewById(R.id.chart);


		data = getResources().getStringArray(R.array.option);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data);
	

		List<Line> lines = new ArrayList<Line>();
		// The chart starts with two points at (0,0): this one, and the one added at 420 while
		// index1 is still 0.
		values.add(new PointValue(0, 0));
		
		// The line is made from the values list, which formmatResponse appends to before setting
		// the chart data again.
		Line line = new Line(values);
		line.setColor(Color.parseColor("#686868"));
		line.setStrokeWidth(1);
		line.setShape(ValueShape.SQUARE);
		line.setCubic(false);
		line.setFilled(false);
		line.setHasLabels(false);
		line.setHasLabelsOnlyForSelected(true);
		line.setHasLines(true);
		line.setHasPoints(false);

		lines.add(line);
		

		linedata.setLines(lines);
		
		Axis axisX = new Axis();
		Axis axisY = new Axis();


		axisX.setName("Time");
		axisY.setName("Engine Collant Temperature");
		
		linedata.setAxisXBottom(axisX);
		linedata.setAxisYLeft(axisY);
		linedata.setBaseValue(Float.NaN);
		graph1 = (LineChartView) findViewById(R.id.chart);
		values.add(new PointValue(index1++, 0));

		graph1.setLineChartData(linedata);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("Servive Unbinded", "Servive Unbinded");

		if (t != null) {
			t.cancel();
		}

	}
	// On Resume

	@Override
	public synchronized void onResume() {
		super.onResume();
		Config.setLang(this);
		// The first activity to resume creates the shared service. Later ones adopt it and point
		// its messages at their own mHandlerBT.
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
			// Polls every 100 ms while the shared service reports state 3. A tick in any other
			// state stops this timer and runs onResume once on the UI thread.
			if (t != null) t.cancel();
			t = new Timer();

			t.schedule(new TimerTask() {

				@Override
				public void run() {
					if(mSerialService.getState() == 3){
					getData(message1);
					}else{
						cancel(); runOnUiThread(new Runnable() { public void run() { onResume(); } });
					}

				}

			}, 0, 100);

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
												.finishDialogNoBluetooth(LiveEngineCollantTempGauge.this);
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
					// A connection runs the init sequence rather than polling directly. setATflags
					// cancels whatever timer is in t, including a polling timer started by
					// onResume.
					setATflags();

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

	synchronized void sendCommands() {
		// This timer is held in field t, so onPause cancels it.
		// Requests go out every 1500 ms.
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
	 * Sends one command per 500 ms tick, starting from the field i. With RETRY_COUNT at 1, ticks 0
	 * to 6 send the seven commands, tick 7 resets i to 0 and lowers RETRY_COUNT to 0, and tick 8
	 * cancels and calls sendCommands. Polling therefore starts about 4 seconds after connecting.
	 */
	void setATflags() {
		// Spaces stay on (AT S1): replies are split on them.
		final String commands[] = { "ATD", "ATZ", "AT E0", "AT L0", "AT S1",
				"AT H0", "AT SP 0" };
		if (t != null) t.cancel();
		t = new Timer();

		t.schedule(new TimerTask() {

			@Override
			public void run() {
				// RETRY_COUNT counts full passes over commands (one). Once it is 0, the tick cancels
				// this timer and starts polling through sendCommands.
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
	 * Decodes msg.arg1 bytes from the buffer in msg.obj with the platform charset, then splits the
	 * text on single spaces into hex tokens.
	 */
	void formmatResponse(Message msg) {
		byte[] readBuf = (byte[]) msg.obj;
		String readMessage = new String(readBuf, 0, msg.arg1);

		String dataRecieved = readMessage;

		dataRecieved = dataRecieved.trim();
		// Drops the last character left after trimming, if there is one.
		dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
		String[] formatedArray = dataRecieved.split(" ");

		// If no token is "05" or "0D", pos stays 0 and the first token is tested below. An empty
		// reply splits into one empty token, which matches neither branch.
		int i, pos = 0;

		for (i = 0; i < formatedArray.length; i++) {
			if (formatedArray[i].equals("05") || formatedArray[i].equals("0D")) {
				pos = i;
				break;
			}
		}
		// The three-token branch reads A and B after the marker and computes (A*256+B)/4 in
		// integer arithmetic. For example, "1A F8" gives 6904/4 = 1726.
		if (formatedArray[pos].equals("0C") && pos + 2 < formatedArray.length) {
			ArrayList<String> data = new ArrayList<String>();
			for (i = 0; i <= 2; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}

			int A = Integer.parseInt(data.get(1).trim(), 16);
			int B = Integer.parseInt(data.get(2).trim(), 16);
			float RPM = ((A * 256) + B) / 4;
			values.add(new PointValue(index1++, RPM));

			graph1.setLineChartData(linedata);
			
			
			Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());

		}

		else if (formatedArray[pos].equals("05") && pos + 1 < formatedArray.length) {

			ArrayList<String> data = new ArrayList<String>();
			// Takes "05" and the one byte after it; a "05" in last place is passed over above.
			for (i = 0; i <= 1; i++) {
				data.add(formatedArray[pos]);
				pos++;
			}

			// The coolant reading is the byte after "05", read as hex, minus 40. For example, "5A"
			// is 90, which gives 50. The point is placed at x=index1, which then advances.
			int A = Integer.parseInt(data.get(1).trim(), 16);
			A = A - 40;

			
			values.add(new PointValue(index1++, A));

			graph1.setLineChartData(linedata);
			
			Log.e("data of 05", data.toString());
		}

		Log.e("DATA RECIVED", dataRecieved);

	}

	/**
	 * Adds the carriage return the request needs and sends the bytes through the shared service.
	 * Any exception from sends is caught and dropped, so a failed send does not end the timer
	 * thread.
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
		switch (requestCode) {
		// The picker returns the chosen address in EXTRA_DEVICE_ADDRESS. connect starts the link,
		// and its progress comes back as state-change messages to mHandlerBT.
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
			// Clearing the static flag lets the next onResume show the enable dialog again. On
			// success, the picker opens directly.
			mEnablingBT = false;
			if (resultCode == Activity.RESULT_OK) {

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
