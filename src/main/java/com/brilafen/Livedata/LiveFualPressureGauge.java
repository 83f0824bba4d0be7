/*
 * Drives two gauge views from live OBD-II readings fetched over a Bluetooth serial link. onResume
 * creates or takes over the shared BluetoothSerialService held in BluetoothServiceObject.obj and
 * points its messages at mHandlerBT. If the link is not up yet, it walks the user through enabling
 * Bluetooth and picking a device, finishing in onActivityResult. When the handler reports state 3,
 * setATflags sends the adapter's AT setup commands and then hands over to sendCommands, which,
 * like the timer in onResume, keeps sending the message1 and message2 requests through getData.
 * Each reply reaches formmatResponse, which parses hex bytes and moves a gauge when the reply's
 * PID matches sp1Selcted or sp2Selected, the values the two spinners set. All timers share the
 * single field t, so starting one cancels the one before it.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.Graph_live_data;
import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveFualPressureGauge extends Activity {
    /**
     * PID of the value the first gauge follows, set by spinner1; formmatResponse compares it with
     * the PID of each reply. It starts at 0x0C, but the 0A branch at the top of formmatResponse
     * sets the first gauge whatever this holds.
     */
    int sp1Selcted = 0x0C;
    /**
     * First gauge, paired with spinner1 and text1.
     */
    public GaugeView mGaugeView;

    /**
     * Second gauge, paired with spinner2 and text2.
     */
    public GaugeView gauge_view1;
    Spinner spinner1, spinner2;
    TextView text1, text2;
    String[] data;
    Button graph1, graph2;
    /**
     * Single timer slot shared by onResume, setATflags and sendCommands; each cancels the timer
     * held here before storing a new one, and onPause cancels it.
     */
    Timer t;
    /**
     * Static, so the last device name outlives this activity instance and is used by the toast
     * shown on state 3.
     */
    private static String mConnectedDeviceName = null;
    /**
     * Static flag that is true while a Bluetooth enable request is pending; onResume skips its
     * Bluetooth prompts while it is set.
     */
    private static boolean mEnablingBT;

    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Receives the serial service's messages on the looper of the thread that built the activity,
     * so the view updates made from formmatResponse run there and not on a timer thread. Codes
     * used here: 1 state change with the state in arg1, 4 device name, 5 toast text, 2 received
     * bytes.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // State 3 is the connected state the timers test for; it starts the AT
                        // setup sequence, which replaces any running timer.
                        case 3:
                            setATflags();
                            Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " "
                                    + mConnectedDeviceName, 50).show();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();
                            break;
                    }
                    break;
                case 4:
                    // Kept in the static field for the toast shown when the state reaches 3.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_connected_to) + " " + mConnectedDeviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:

                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    // msg.obj carries the received bytes and arg1 how many of them are valid.
                    formmatResponse(msg);
                    break;
            }

        }

    };


    int sp2Selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fual_pressure);
        // Must run after setContentView, since it looks up the views in that layout.
        mapping();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Only the timer currently stored in t runs: each new one cancels the one before it.
        if (t != null) {
            t.cancel();
        }
    }

    void mapping() {
        mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
        gauge_view1 = (GaugeView) findViewById(R.id.gauge_view1);
        graph1 = (Button) findViewById(R.id.graph1);
        graph2 = (Button) findViewById(R.id.graph2);
        // Both gauges start at 0 until a reply moves them.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        gauge_view1.setTargetValue(Float.parseFloat("0"));
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        // One array backs both spinners, and the listeners index it by position to read the chosen
        // label.
        data = getResources().getStringArray(R.array.option);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, data);
        spinner1.setAdapter(adapter);
        spinner2.setAdapter(adapter);
        // Both buttons open the same graph screen, with no extras.
        graph1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(), Graph_live_data.class));
            }
        });
        graph2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(), Graph_live_data.class));
            }
        });
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // A label that matches none of the four cases leaves message1 and sp1Selcted as
                // they were.
                if (data[position].equals("RPM")) {
                    text1.setText("RPM");
                    // The first entry is this screen's own value, the fuel pressure (PID 0A).
                    message1 = "01 0A1\r";
                    sp1Selcted = 0x0C;


                } else if (data[position].equals("Tempreture")) {
                    text1.setText("Tempreture");
                    message1 = "01 0F\r";
                    sp1Selcted = 0x0F;
                } else if (data[position].equals("Injection Quality")) {
                    text1.setText("Injection Quality");
                    message1 = "01 5D\r";
                    sp1Selcted = 0x5d;
                } else if (data[position].equals("Pressure")) {
                    text1.setText("Pressure");
                    message1 = "01 0A\r";
                    sp1Selcted = 0x0a;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Only the label changes; the request and the selected PID stay as they were.
                text1.setText("RPM");

            }
        });
        // Same label mapping as spinner1, except that RPM here requests PID 0C.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                if (data[position].equals("RPM")) {
                    text2.setText("RPM");
                    message2 = "01 0C\r";
                    sp2Selected = 0x0C;
                } else if (data[position].equals("Tempreture")) {
                    text2.setText("Tempreture");
                    message2 = "01 0F\r";
                    sp2Selected = 0x0F;
                } else if (data[position].equals("Injection Quality")) {
                    text2.setText("Injection Quality");
                    message2 = "01 5D\r";
                    sp2Selected = 0x5d;
                } else if (data[position].equals("Pressure")) {
                    text2.setText("Pressure");
                    message2 = "01 0A\r";
                    sp2Selected = 0x0a;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                text2.setText("Tempreture");

            }
        });
        // text1 is overwritten again with a kPa reading whenever a 0A reply arrives.
        text1.setText("Fual Pressure");
    }

    /**
     * Request for the first spinner's value; getData trims it and adds one carriage return before
     * each send.
     */
    String message1 = "01 0A1";

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service lives in a static holder so screens share one connection; the first screen
        // to resume creates it.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else {
            // When another screen set it up, the handler is pointed back here so replies reach
            // this activity's formmatResponse.
            if (mSerialService != BluetoothServiceObject.obj) {
                mSerialService = BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);
            }
        }
        // Already connected: poll every 100 ms straight away, without rerunning the AT setup.
        if (mSerialService != null && mSerialService.getState() == 3) {
            if (t != null) t.cancel();
            t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The state is checked on every tick, since the link can drop while the timer
                    // runs.
                    if (mSerialService.getState() == 3) {
                        getData(message1, message2);
                    } else {
                        // On a dropped link this task stops and onResume runs again on the UI
                        // thread; that starts a new timer only if the state is back to 3,
                        // otherwise it goes through the Bluetooth checks below.
                        cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onResume();
                            }
                        });
                    }
                }
            }, 0, 100);
        } else {
            Log.e("msg", mSerialService.getState() + "      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            this.mSerialService.finishDialogNoBluetooth(this);
        } else if (!this.mEnablingBT) {
            if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_dialog_turn_on_bt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This is set before the enable request so that an
                                        // onResume while it is pending does not show the prompt
                                        // again. onActivityResult resets it.
                                        mEnablingBT = true;
                                        Intent enableIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableIntent, 2);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mSerialService.finishDialogNoBluetooth(LiveFualPressureGauge.this);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // In state 0 the service is started; if Bluetooth is already on, the device picker
            // opens now with request code 1, otherwise it opens from onActivityResult after the
            // enable request succeeds.
            if ((mSerialService != null)
                    && (mSerialService.getState() == 0)) {
                // Start the Bluetooth services
                Log.e("Start", "Null" + this.mEnablingBT);
                mSerialService.start();

                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
            }
            if (mBluetoothAdapter != null) {
                // mBluetoothAdapter is non-null in this branch, so this runs whenever no enable
                // request is pending.
                mSerialService.setAllowInsecureConnections(true);
            }
        }

    }

    /**
     * Steady polling after the AT setup: both requests go out every 1500 ms, slower than the 100
     * ms timer onResume starts when it finds the link already up.
     */
    synchronized void sendCommands() {
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                getData(message1, message2);

            }
        }, 0, 1500);
    }

    /**
     * Passes left through the AT command list. Nothing resets it, so once it reaches 0 any later
     * setATflags call goes straight to sendCommands on its first tick.
     */
    int RETRY_COUNT = 1;

    void setATflags() {
        // Spaces stay on (AT S1): replies are split on them.
        String[] commands = {"ATD", "ATZ", "AT E0", "AT L0", "AT S1", "AT H0", "AT SP 0"};
        // Stops any polling timer so no request goes out between the setup commands.
        if (t != null) t.cancel();
        t = new Timer();
        // Traced from i = 0 and RETRY_COUNT = 1: ticks 0 to 6 send the seven commands, tick 7
        // resets i and drops the count to 0, and tick 8, about 4 s after the call, starts polling.
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                // RETRY_COUNT starts at 1. With a nonzero count, one AT command goes out every
                // 500 ms, and after the last one the list restarts and the count drops by one. At 0
                // the tick cancels this timer and hands over to sendCommands.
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
     * Index into the AT command list. Only setATflags uses it, because the loops in
     * formmatResponse declare their own i.
     */
    int i = 0;

    /**
     * Parses one reply from the adapter. The 0C/0A block, the 5D block and the chain of pattern
     * matches after them are checked independently, so one reply can set a gauge more than once.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;
        // arg1 is the number of valid bytes in the buffer; they are decoded with the platform
        // default charset.
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // Drops the last character after trimming; an empty reply stays empty.
        dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
        // An empty reply splits into one empty token, and a non-empty one starts with a non-space
        // character after the trim, so the array always has at least one element and
        // formatedArray[pos] below exists.
        String formatedArray[] = dataRecieved.split(" ");
        int pos = 0;
        // pos stays 0 when no token equals "0A", "0D" or "0C", so the checks below then look at
        // the first token.
        for (int i = 0; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("0A") || formatedArray[i].equals("0D") || formatedArray[i].equals("0C")) {
                pos = i;
                break;
            }
        }
        // Example: a raw reply 41 0C 1A F8> loses the > and splits into four tokens; pos is 1, 3 <
        // 4, and (26 * 256 + 248) / 4 gives 1726. A 0D token moves pos, but neither branch handles
        // it.
        if (formatedArray[pos].equals("0C") && pos + 2 < formatedArray.length) {
            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i <= 2; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }
            int A = Integer.parseInt(data.get(1).trim(), 16);
            int B = Integer.parseInt(data.get(2).trim(), 16);
            // The sum is divided as an int before it becomes a float, so fractions are cut off:
            // A=0x0B, B=0x02 gives (2816 + 2) / 4 = 704, not 704.5.
            float RPM = ((A * 256) + B) / 4;
            // RPM, the second spinner's choice, goes to the second gauge; the first gauge shows
            // the fuel pressure.
            if (sp2Selected == 0x0C) {
                gauge_view1.setTargetValue(RPM);

            }

            Log.e("DATATATATATATATATAT", "RPM " + RPM + data.toString());
        } else if (formatedArray[pos].equals("0A") && pos + 1 < formatedArray.length) {
            // Example: 41 0A 2D> becomes 41 0A 2D, pos is 1, and 0x2D = 45 times 3 gives 135 kPa
            // on the first gauge whatever spinner1 holds.
            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }
            // A holds the scaled pressure, not the raw byte.
            int A = (Integer.parseInt(data.get(1).trim(), 16) * 3);
            mGaugeView.setTargetValue(A);

            // This replaces the label spinner1 set on text1.
            text1.setText(A + " kPa\nFuel pressure");
            Log.e("DATATATATATATATATAT", data.toString());
        }
        int PID = 0;
        int value = 0;
        int value2 = 0;
        Log.e("DATA RECIVED", dataRecieved);

        // this pattern matches the dataRecieved against a string describing a number of hex digits separated
        // by spaces (\s represents whitespace characters)
        if (dataRecieved != null && dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1)).matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {
            Log.e("MATCHED", "MATCHED");
            // Fuel injection timing, PID 5D: (A*256+B)/128 - 210 degrees.
            if (formatedArray[1].equals("5D")) {
                // With 6A 40: (106 * 256 + 64) / 128 = 212.5, minus 210 gives 2.5.
                float timing = (Integer.parseInt(formatedArray[2], 16) * 256 + Integer.parseInt(formatedArray[3], 16)) / 128f - 210;
                if (sp1Selcted == 0x5d) {
                    mGaugeView.setTargetValue(timing);
                }
                if (sp2Selected == 0x5d) {
                    gauge_view1.setTargetValue(timing);
                }
            }
        }
        // Exactly two hex bytes, a PID and one data byte, such as 0C 1A once the trailing prompt
        // character is cut.
        if (dataRecieved != null && dataRecieved.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
            Log.e("DATA MATCHED 1", dataRecieved);
            dataRecieved = dataRecieved.trim();
            String[] bytes = dataRecieved.split(" ");
            // parse the hex array into 2 bytes

            if (bytes[0] != null && bytes[1] != null) {
                PID = Integer.parseInt(bytes[0].trim(), 16);
                value = Integer.parseInt(bytes[1].trim(), 16);
            }

            switch (PID) {
                case 0x0C:
                    // engine RPM
                    String displayRPM = String.valueOf((value * 256) / 4);
                    Log.e("RPM1", displayRPM);
                    try {
                        if (sp1Selcted == 0x0C) {
                            mGaugeView.setTargetValue(Float.parseFloat(displayRPM));
                        }
                        if (sp2Selected == 0x0C) {
                            gauge_view1.setTargetValue(Float.parseFloat(displayRPM));

                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    break;
                case 0x0F:
                    // intake air temperature
                    String displayIntakeTemp = String.valueOf(value - 40);
                    Log.e("intake Temp", displayIntakeTemp);
                    try {
                        // For example 0x46 (70) shows as 30.
                        if (sp1Selcted == 0x0F) {
                            mGaugeView.setTargetValue(Float.parseFloat(displayIntakeTemp));
                        }
                        if (sp2Selected == 0x0F) {
                            gauge_view1.setTargetValue(Float.parseFloat(displayIntakeTemp));

                        }
                    } catch (Exception e) {

                    }
                    break;
                case 0x04:
                    // Returns calculated engine load value in %.
                    String engineLoad = String.valueOf(value);
                    Log.e("engineLoad", engineLoad);
                    try {
                        // Neither spinner sets 0x04, so neither gauge takes this value; it only
                        // reaches the log.
                        if (sp1Selcted == 0x04) {
                            mGaugeView.setTargetValue(Float.parseFloat(engineLoad));
                        }
                        if (sp2Selected == 0x04) {
                            gauge_view1.setTargetValue(Float.parseFloat(engineLoad));

                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    break;
                case 0x0D:
                    // vehicle speed
                    String displayMPH = String.valueOf(value);
                    Log.e("MPH", displayMPH + "");
                    try {
                        // Speed goes to both gauges whatever the spinners hold; each call has its
                        // own try, so a failure on one still lets the other update.
                        mGaugeView.setTargetValue(Float.parseFloat(displayMPH));
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    try {
                        gauge_view1.setTargetValue(Float.parseFloat(displayMPH));
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }

                    break;
                case 0x05:
                    // Returns the temperature of the engine coolant in
                    // Celsius degrees.
                    String coolantTemperature = String.valueOf(value);
                    Log.e("coolantTemperature", coolantTemperature);
                    try {
                        // Both gauges again, whatever the spinners hold, with the byte shown as it
                        // arrived.
                        mGaugeView.setTargetValue(Float.parseFloat(coolantTemperature));
                        gauge_view1.setTargetValue(Float.parseFloat(coolantTemperature));
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    break;
            }
        } else if (dataRecieved != null && dataRecieved.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {

            // Three bytes. 41 0A 2D matches here as well as in the 0A block above: the PID is
            // 0x41, value is 0x0A and value2 is 45.
            Log.e("DATA MATCHED 2", dataRecieved);
            dataRecieved = dataRecieved.trim();
            String[] bytes = dataRecieved.split(" ");
            // parse the hex array into 3 bytes

            if (bytes[0] != null && bytes[1] != null && bytes[2] != null) {
                PID = Integer.parseInt(bytes[0].trim(), 16);
                value = Integer.parseInt(bytes[1].trim(), 16);
                value2 = Integer.parseInt(bytes[2].trim(), 16);
            }

            // Example: 0C 1A F8 gives (26 * 256 + 248) / 4 = 1726; the 0C block above has already
            // handled the same reply for the second gauge.
            if (PID == 0x0C) {
                String displayRPM = String.valueOf(((value * 256) + value2) / 4);
                Log.e("RPM at 416", displayRPM);
                try {
                    if (sp1Selcted == 0x0C) {
                        mGaugeView.setTargetValue(Float.parseFloat(displayRPM));
                    }
                    if (sp2Selected == 0x0C) {
                        gauge_view1.setTargetValue(Float.parseFloat(displayRPM));
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } // end if
            else if (PID == 0x01 || PID == 0x41) {
                // response came back from a mode 01 request
                switch (value) {
                    case 0x05:
                        String coolantTemperature = String.valueOf(value2);
                        Log.e("coolantTemperature", coolantTemperature);
                        break;
                    case 0x0D:
                        String displayMPH = String.valueOf(value2);
                        Log.e("MPH", displayMPH);
                        break;
                    case 0x0F:
                        String intakeTemperature = String.valueOf(value2 - 40);
                        Log.e("intakeTemperature", intakeTemperature);
                        try {
                            if (sp1Selcted == 0x0F) {
                                mGaugeView.setTargetValue(Float.parseFloat(intakeTemperature));
                            }
                            if (sp2Selected == 0x0F) {
                                gauge_view1.setTargetValue(Float.parseFloat(intakeTemperature));
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 0x0A:
                        // fuel pressure, 3 kPa a count
                        String fuelPressure = String.valueOf(value2 * 3);
                        Log.e("fuelPressure", fuelPressure);
                        // With 41 0A 2D, value2 is 45 and the reading is 135.
                        if (sp1Selcted == 0x0a) {
                            mGaugeView.setTargetValue(Float.parseFloat(fuelPressure));
                        }
                        if (sp2Selected == 0x0a) {
                            gauge_view1.setTargetValue(Float.parseFloat(fuelPressure));
                        }
                        break;
                    case 0x04:
                        String engineLoad = String.valueOf(value2);
                        Log.e("engineLoad1", engineLoad);
                        try {
                            if (sp1Selcted == 0x04) {
                                mGaugeView.setTargetValue(Float.parseFloat(engineLoad));
                            }
                            if (sp2Selected == 0x04) {
                                gauge_view1.setTargetValue(Float.parseFloat(engineLoad));
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        break;
                }
            } // end else if
        } else if (dataRecieved != null && dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")) {
            // voltage
            Log.e("DATA MATCHED 3", dataRecieved);
            // A voltage reply such as 12.6V is only logged; no gauge shows it.
            dataRecieved = dataRecieved.trim();
            Log.e("voltage", dataRecieved);
        } else if (dataRecieved != null && dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*")) {
            // voltage
            Log.e("DATA MATCHED 4", dataRecieved);
            // Only logged, like the single voltage reply.
            dataRecieved = dataRecieved.trim();
            Log.e("voltage", dataRecieved);
        } else if (dataRecieved != null && dataRecieved.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*")) {
            // Any other text made only of these characters that still ends in > after the cut
            // sends both requests again at once, in addition to the timer's sends.
            getData(message1, message2);
        }
    }

    /**
     * Starts equal to message1, so until spinner2 picks an entry both requests are the same.
     */
    String message2 = "01 0A1";

    /**
     * Both requests end in one carriage return here: the one the spinner messages carry is
     * trimmed, as a second, bare one makes the adapter repeat the command. Any exception while
     * sending, including a null service, is swallowed, so a timer tick never throws from this call.
     */
    public void getData(String message1, String message2) {
        try {
            message1 = message1.trim() + "\r";
            message2 = message2.trim() + "\r";
            // The two requests go out back to back, without waiting for the first reply.
            byte[] send = message1.getBytes();
            mSerialService.sends(send);
            byte[] send1 = message2.getBytes();
            mSerialService.sends(send1);
        } catch (Exception e) {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            // Result of the enable request made from the prompt; the pending flag is cleared
            // whatever the outcome.
            case 2:
                mEnablingBT = false;
                if (resultCode == Activity.RESULT_OK) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                } else {
                    Log.d("BlueTerm", "BT not enabled");
                    this.mSerialService.finishDialogNoBluetooth(this);
                }

                break;

            // Result of the device picker. The service connects to the chosen address, and the
            // handler's state messages then start setATflags once the state reaches 3.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mSerialService.connect(device);
                }
                break;
        }
    }
}
