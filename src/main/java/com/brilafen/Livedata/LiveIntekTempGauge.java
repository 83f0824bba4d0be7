/*
 * Shows a live line chart of readings taken over a Bluetooth serial link. onResume reuses or
 * creates the shared serial service in BluetoothServiceObject.obj and points its messages at
 * mHandlerBT. It then either starts polling in state 3, or walks the user through enabling
 * Bluetooth and picking a device, with the results arriving in onActivityResult. When the handler
 * sees the connected state it runs setATflags, which sends setup commands and then hands off to
 * sendCommands for steady polling. Each reply returns through the handler to formmatResponse,
 * which appends a point to values and redraws graph1; the one Timer in t serves all three polling
 * paths and is cancelled in onPause.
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

/**
 * Class file which display current Intek Temp value.
 */
public class LiveIntekTempGauge extends Activity {

    /**
     * Holds the one active Timer; every place that schedules work cancels the previous timer
     * first, so at most one polling loop runs at a time.
     */
    Timer t;
    /**
     * Position in the setATflags command list, kept as a field so it survives between timer ticks
     * and is rewound to 0 after a pass.
     */
    int i = 0;
    /**
     * Points of the chart's only line; formmatResponse appends here and then sets linedata on
     * graph1 again to redraw.
     */
    List<PointValue> values = new ArrayList<PointValue>();
    LineChartData linedata = new LineChartData();
    /**
     * Static, so it survives activity recreation; true while the system enable-Bluetooth request
     * is open, which stops onResume from prompting again, and cleared when request code 2 returns.
     */
    private static boolean mEnablingBT;
    private static String mConnectedDeviceName = null;
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Sent on each poll; getData appends the carriage return.
     */
    String message1 = "01 0F1";
    /**
     * RETRY_COUNT is how many more passes setATflags makes over its command list; index1 is the x
     * value for the next plotted point.
     */
    int RETRY_COUNT = 1, index1 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intektemp);
        mapping();
    }

    String[] data;

    /**
     * Builds the chart: one grey line over values with no point markers, a Time axis below and a
     * named axis on the left.
     */
    void mapping() {
        ((TextView) findViewById(R.id.textView1)).setText("Intek Air Temprature");
        graph1 = (LineChartView) findViewById(R.id.chart);
        data = getResources().getStringArray(R.array.option);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LiveIntekTempGauge.this, android.R.layout.simple_list_item_1, data);
        List<Line> lines = new ArrayList<Line>();
        values.add(new PointValue(0, (float) 0));
        Line line = new Line(values);
        line.setColor(Color.parseColor("#686868"));
        line.setStrokeWidth(1);

        line.setShape(ValueShape.SQUARE);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false); //show values of the points
        line.setHasLabelsOnlyForSelected(true); // labels will only be displayed if the user taps the point
        line.setHasLines(true); // lines between the points (if set to false, a scatter diagram is produced)
        line.setHasPoints(false); // Show points (if set to false, only the lines are drawn)
        lines.add(line);
        linedata.setLines(lines);
        Axis axisX = new Axis();
        Axis axisY = new Axis();
        axisX.setName("Time");
        axisY.setName("Intek Air Temprature");
        linedata.setAxisXBottom(axisX);
        linedata.setAxisYLeft(axisY);
        linedata.setBaseValue(Float.NaN);
        graph1 = (LineChartView) findViewById(R.id.chart);
        // This second zero point also goes at x 0, since index1 is read before it is bumped to 1;
        // the first reading then plots at x 1.
        values.add(new PointValue(index1++, 0));
        graph1.setLineChartData(linedata);

    }

    LineChartView graph1;

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Stops whichever polling timer is running so nothing is sent while paused; onResume
        // schedules a new one if the link is connected.
        if (t != null)
            t.cancel();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service lives in the static BluetoothServiceObject.obj so a connection outlives this
        // activity; if another handler owned it, setNewHandler redirects its messages here.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;

        } else if (mSerialService != (BluetoothSerialService) BluetoothServiceObject.obj) {

            mSerialService = (BluetoothSerialService) BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);

        }
        // state 3: connected
        if (mSerialService != null && mSerialService.getState() == 3) {
            // Polling runs only while the service reports state 3. A tick that finds another state
            // stops the timer and runs onResume again on the UI thread. onPause cancels this timer.
            if (t != null) t.cancel();
            t = new Timer();
            t.schedule(new TimerTask() { // send the command every 100 ms
                public void run() {
                    if (mSerialService.getState() == 3)
                        getData(message1);
                    else {
                        cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onResume();
                            }
                        });
                    }


                }
            }, 0L, 100);
        } else
            Log.e("msg", mSerialService.getState() + "      null");
        Log.e("BlueTerm", "+ ON RESUME +");
        // From here the adapter is checked: with no adapter the activity ends through
        // finishDialogNoBluetooth, and a disabled adapter gets a dialog whose Yes sends request 2.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {

            mSerialService.finishDialogNoBluetooth(LiveIntekTempGauge.this);
        } else {
            // While an enable request is pending nothing else runs; its result arrives in
            // onActivityResult.
            if (mEnablingBT) {
            } else {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.alert_dialog_turn_on_bt)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_warning_title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.alert_dialog_yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Set before starting the request so the onResume
                                                // that follows the system dialog skips this block.
                                                mEnablingBT = true;
                                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(enableIntent, 2);
                                            }
                                        })
                                .setNegativeButton(R.string.alert_dialog_no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSerialService.finishDialogNoBluetooth(LiveIntekTempGauge.this);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                if (mSerialService != null) {
                    int BluetoothState = mSerialService.getState();
                    // state 0: no connection
                    if (BluetoothState == 0) {

                        Log.e("Start", "Null" + mEnablingBT);
                        // In state 0 the service is started and, if the radio is already on, the
                        // device list opens with request code 1; with the radio off the list is
                        // opened later from the request 2 result.
                        mSerialService.start();

                        int blueToothState = mBluetoothAdapter.getState();
                        if (blueToothState == BluetoothAdapter.STATE_ON) {
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);
                        }
                    }
                }

                if (mBluetoothAdapter != null)
                    mSerialService.setAllowInsecureConnections(true);
            }


        }
    }

    /**
     * Runs on the main thread, where the activity and this field are created. what 1 is a state
     * change in arg1, 2 a read with bytes in obj and their count in arg1, 4 carries the device
     * name and 5 a toast text.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected

                            // Reaching the connected state starts the setup sequence, which
                            // replaces any running timer.
                            setATflags();
                            Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " " + mConnectedDeviceName, 50).show();
                            break;
                        case 2: // connecting
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();
                            break;
                        default:

                            break;
                    }
                    break;

                case 2: // data read
                    formmatResponse(msg);

                    break;

                case 4: // device name

                    // Stored in a static so later connected toasts can name the device.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to)
                            + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    /**
     * This Timer is held in the field t, so the cancel in onPause stops it.
     */
    synchronized void sendCommands() {
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() { // send the command every 1.5 s
            public void run() {
                getData(message1);
            }
        }, 0L, 1500);

    }

    /**
     * While RETRY_COUNT is non-zero, each 500 ms tick sends the next commands entry. After a full pass
     * it rewinds the shared field i to 0 and decrements RETRY_COUNT, which starts at 1, so the list
     * goes out once. Once RETRY_COUNT is zero, the timer cancels itself and periodic polling
     * starts. Spaces stay on (AT S1): replies are split on them.
     */
    void setATflags() {
        final String[] commands = {"ATD", "ATZ", "AT E0", "AT L0", "AT S1", "AT H0", "AT SP 0"}; /* adapter initialisation commands */
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() { // send one command every 500 ms
            public void run() {

                // Trace with RETRY_COUNT 1: ticks 1 to 7 send the seven commands, tick 8 rewinds i
                // and drops RETRY_COUNT to 0, and tick 9 cancels and starts sendCommands, so
                // polling begins about 4 s after connecting.
                if (RETRY_COUNT != 0)
                    if (i < commands.length) {
                        mSerialService.sendText(commands[i] + "\r");
                        i++;
                    } else {
                        if (RETRY_COUNT != 0) {
                            i = 0;
                            // Nothing else resets RETRY_COUNT, so a later connected message skips
                            // the command list and starts polling on the first tick.
                            RETRY_COUNT--;
                        }
                    } else {
                    t.cancel();
                    sendCommands();
                }
            }
        }, 0L, 500);

    }

    /**
     * Parses one adapter reply and plots it. The last character of the trimmed reply is dropped
     * before splitting on single spaces.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;
        // Only the first arg1 bytes of the buffer belong to this reply.
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // Trace: "41 0F 5A >" is unchanged by trim, loses its last character to become "41 0F 5A
        // ", and split drops the trailing empty piece, leaving three tokens.
        dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
        String[] formatedArray = dataRecieved.split(" ");
        int i = 0, pos = 0;
        // Stops at the first token that is 0F or 0D; with neither, pos stays 0. If the first hit
        // is 0D, the 0F test below fails and nothing is plotted.
        for (i = 0; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("0F") || formatedArray[i].equals("0D")) {
                pos = i;
                break;
            }
        }
        // The length check makes sure a token follows 0F before it is read.
        if (formatedArray[pos].equals("0F") && pos + 1 < formatedArray.length) {
            ArrayList<String> data = new ArrayList<String>();
            for (i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }
            // The token after 0F is read as hex less 40: with tokens 41 0F 5A, 0x5A is 90 and the
            // point gets 50. A token that is not hex makes parseInt throw NumberFormatException.
            int A = Integer.parseInt(data.get(1).trim(), 16) - 40;
            // Each reading takes the next x from index1, so the x axis counts plotted replies
            // rather than clock time.
            values.add(new PointValue(index1++, (float) A));
            graph1.setLineChartData(linedata);
            Log.e("data of 05", data.toString());
        }

        Log.e("DATA RECIVED", dataRecieved);
    }

    public void getData(final String message1) {

        try {
            // getBytes uses the platform default charset.
            byte[] send = (message1 + "\r").getBytes();
            // Any exception is caught here, so a failed send does not end the Timer thread that
            // called it.
            mSerialService.sends(send);
        } catch (Exception e) {

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        // Request 1 is the device picker and request 2 the enable-Bluetooth prompt, both started
        // from onResume.
        switch (requestCode) {
            case 1: // connect device
                if (resultCode == Activity.RESULT_OK) {

                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                    // Connection progress then reaches mHandlerBT as state changes, and state 3
                    // starts setATflags.
                    mSerialService.connect(device);

                }
                break;

            case 2: // enable Bluetooth
                // Cleared for any result so the next onResume can prompt again; success goes on to
                // the device picker.
                mEnablingBT = false;
                if (resultCode != Activity.RESULT_OK) {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(LiveIntekTempGauge.this);
                } else {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
                break;


        }
    }

}
