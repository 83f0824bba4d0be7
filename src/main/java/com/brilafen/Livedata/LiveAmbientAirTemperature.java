/*
 * Plots a live line chart of one value read over a shared Bluetooth serial link. onResume adopts
 * or creates the shared BluetoothSerialService, routes its messages to mHandlerBT, and walks the
 * user through enabling Bluetooth and picking a device. When the handler sees state 3, setATflags
 * sends a list of AT setup commands and then hands over to sendCommands, which keeps sending
 * message1. Each reply reaches formmatResponse, which turns one hex byte into a temperature and
 * appends it to values at x position index1. Every timer lives in the single field t, so starting
 * one cancels the last, and onPause stops whichever is current.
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

public class LiveAmbientAirTemperature extends Activity {

    LineChartView graph1;

    /**
     * Position in setATflags's command list. It is kept between timer ticks and set back to 0 once
     * the list has been sent; the loop variable of the same name in formmatResponse shadows it.
     */
    int i = 0;

    /**
     * Chart points, seeded in mapping and extended by formmatResponse; the Line built in mapping
     * is given this same list object.
     */
    List<PointValue> values = new ArrayList<PointValue>();
    LineChartData linedata = new LineChartData();

    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private static String mConnectedDeviceName = null;
    private static boolean mEnablingBT;

    /**
     * Request sent on every polling tick; getData appends a carriage return before sending it.
     */
    String message1 = "01 461";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intektemp);
        mapping();
    }

    void mapping() {

        TextView heading = (TextView) findViewById(R.id.textView1);
        heading.setText("Ambient air temperature");
        graph1 = (LineChartView) findViewById(R.id.chart);

        data = getResources().getStringArray(R.array.option);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, data);

        List<Line> lines = new ArrayList<Line>();
        {
            // Seeds a point at (0, 0) so the line starts with one value.
            values.add(new PointValue(0, 0));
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
        }

        linedata.setLines(lines);
        Axis axisX = new Axis();
        Axis axisY = new Axis();
        axisX.setName("Time");
        axisY.setName("Ambient air temperature");
        linedata.setAxisXBottom(axisX);
        linedata.setAxisYLeft(axisY);
        linedata.setBaseValue(Float.NaN);
        graph1 = (LineChartView) findViewById(R.id.chart);
        // index1 is 0 here, so this adds a second point at x 0 and leaves index1 at 1, where the
        // first reading will be plotted.
        values.add(new PointValue(index1++, 0));
        graph1.setLineChartData(linedata);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Only the timer held in t is cancelled, whether that is the onResume poll, the setup
        // sequence or the sendCommands poll; onPause does not stop the serial service.
        if (t != null)
            t.cancel();
    }


    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service sits in the static BluetoothServiceObject.obj so activities share one
        // connection. The first activity to resume creates it; later ones adopt it and call
        // setNewHandler so that state changes and replies reach this activity's mHandlerBT.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);
        }

        // If the link is already in state 3, polling starts here at once with a 100 ms period; the
        // setup commands in setATflags only run from the handler's state-3 message.
        if (mSerialService != null && mSerialService.getState() == 3)
        {
            if (t != null) t.cancel();
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each 100 ms tick sends the request. If the state has moved off 3, the tick
                    // stops this timer and runs onResume once on the UI thread instead.
                    if (mSerialService.getState() == 3) {
                        getData(message1);
                    } else {
                        cancel(); runOnUiThread(new Runnable() { public void run() { onResume(); } });
                    }
                }
            }, 0, 100);
        }
        else
        {
            Log.e("msg", mSerialService.getState() + "      null");
        }

        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no Bluetooth adapter on the device, the service's no-Bluetooth dialog is shown and
        // none of the setup below runs.
        if (mBluetoothAdapter == null) {

            mSerialService.finishDialogNoBluetooth(this);

        }
        else
        {
            // mEnablingBT is static. From the user agreeing until the enable request returns, the
            // enable prompt and the service start below are skipped.
            if(!mEnablingBT ) {
                if(mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.alert_dialog_turn_on_bt)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_warning_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Ask the system to turn Bluetooth on
                                            mEnablingBT = true;
                                            Intent enableIntent = new Intent(
                                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            // Request code 2 brings the answer back to
                                            // onActivityResult, which clears mEnablingBT and opens
                                            // the device list on success.
                                            startActivityForResult(enableIntent, 2);

                                        }
                                    })
                            .setNegativeButton(R.string.alert_dialog_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mSerialService.finishDialogNoBluetooth(LiveAmbientAirTemperature.this);

                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // In state 0 the service is started. If the adapter is already on, the device list
                // opens with request code 1, so the chosen address comes back to onActivityResult.
                if (mSerialService != null )
                    if (mSerialService.getState() == 0) {
                        Log.e("Start","Null"+mEnablingBT);
                        mSerialService.start();
                        if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);
                        }
                    }

                if (mBluetoothAdapter != null)
                    mSerialService.setAllowInsecureConnections(true);

            }}}

    /**
     * Created with the activity, so messages arrive on the main thread. what 1 carries a state in
     * arg1, what 2 a reply buffer in obj with its byte count in arg1, and what 4 and 5 a device
     * name and a toast text in the Bundle.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    switch (msg.arg1) {

                        case 3:
                            // Entering state 3 starts the setup sequence, which replaces any timer
                            // in t, including the 100 ms poll that onResume may have started.
                            setATflags();
                            Toast.makeText(getApplicationContext(),"2131296365 " + mConnectedDeviceName ,50).show();
                            break;

                        case 2:
                            Toast.makeText(getApplicationContext(),"connecting" ,50).show();

                            break;

                    }
                    break;

                case 2:
                    formmatResponse(msg);
                    break;

                case 4:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to)
                            + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;


            }
        }
    };

    /**
     * One timer slot shared by onResume, setATflags and sendCommands; each cancels the old timer
     * before storing a new one.
     */
    Timer t;
    String[] data;

    /**
     * Polls at a 1500 ms period after setup, slower than the 100 ms poll that onResume starts when
     * the link is already in state 3.
     */
    synchronized void sendCommands() {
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
     * How many more times setATflags sends its list. It is never reset, so after the first full
     * pass any later setATflags call goes straight to sendCommands on its first tick.
     */
    int  RETRY_COUNT = 1;

    /**
     * One command goes out per 500 ms tick, and the list is sent RETRY_COUNT times (once) before
     * the hand-over to sendCommands. The field i carries the position between ticks. Spaces stay
     * on (AT S1): replies are split on them.
     */
    void setATflags() {

        final String[] commands = {
                "ATD",
                "ATZ",
                "AT E0",
                "AT L0",
                "AT S1",
                "AT H0",
                "AT SP 0"
        };

        // Trace with 7 commands: ticks 0 to 6 (0 to 3 s) send them one by one, tick 7 finds i
        // equal to 7 and sets RETRY_COUNT to 0 and i to 0, and tick 8 (4 s) cancels this timer and
        // starts sendCommands.
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                if (RETRY_COUNT == 0) {
                    // Cancelling from inside the task stops this timer's later ticks; sendCommands
                    // then stores its own timer in t.
                    t.cancel();
                    sendCommands();
                } else {
                    if (i < commands.length) {
                        mSerialService.sendText(commands[i] + "\r");
                        i++;
                    } else {
                        if (RETRY_COUNT != 0) {
                            i = 0;
                            RETRY_COUNT--;
                        }
                    }

                }
            }
        }, 0, 500);
    }


    /**
     * Trims the reply, drops its last character, splits it on spaces and reads the token after the
     * first "46". A reply that trims to empty, or has a "46" in last place, is passed over.
     */
    void formmatResponse(Message msg) {

        // Only the first arg1 bytes of the buffer belong to this reply, decoded with the platform
        // default charset.
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0,msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved=dataRecieved.trim();
        // Math.max keeps the end index at 0 when the trimmed text is empty, so substring cannot
        // get a negative index.
        dataRecieved=dataRecieved.substring(0,Math.max(0, dataRecieved.length()-1));
        String[] formatedArray = dataRecieved.split(" ");
        int pos = 0;
        for(int i = 0 ; i < formatedArray.length ;i++){
            if(formatedArray[i].equals("46")){
                pos = i;
                break;
            }
        }
        // pos stays 0 when no "46" is found, so this check rejects such a reply unless its first
        // token is itself "46". Example: "41 46 3C>" becomes "41 46 3C", splits to [41, 46, 3C],
        // gives pos 1 and data [46, 3C], so A = 0x3C - 40 = 60 - 40 = 20.
        if(formatedArray[pos].equals("46") && pos + 1 < formatedArray.length){

            List<String> data = new ArrayList<String>();
            // Copies the "46" and the token after it, so data.get(1) is the value byte.
            for(int i=0;i<=1;i++){
                data.add(formatedArray[pos]);

                pos++;
            }

            // ambient temperature is reported with a +40 offset
            int A = Integer.parseInt(data.get(1).trim(), 16) -40;

            // Each accepted reply takes the next x value from index1, so the x axis counts
            // readings; the chart data is then handed to graph1 again.
            values.add(new PointValue(index1++, A));
            graph1.setLineChartData(linedata);
            Log.e("data of 05",data.toString());
        }
        Log.e("DATA RECIVED",dataRecieved);
    }

    /**
     * Next x position on the chart; mapping leaves it at 1 before any reading arrives.
     */
    int index1 = 0;

    /**
     * Called from Timer threads. Any exception thrown while building or sending the bytes, a null
     * service included, is caught and dropped, so the calling timer keeps ticking.
     */
    public void getData(String message1) {
        try {
            byte[] send = (message1 + "\r").getBytes();
            mSerialService.sends(send);

        } catch (Exception e) {

        }
    }


    /**
     * Request 1 is the device list returning an address to connect to; request 2 is the system
     * prompt to turn Bluetooth on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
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
                // Cleared for any result, so the next onResume may prompt again.
                mEnablingBT = false;
                if(resultCode != Activity.RESULT_OK) {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);
                }
                else {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
                break;
        }
    }
}
