/*
 * Polls one sensor over the shared Bluetooth serial link and shows the result as a voltage on a
 * gauge and a label. onResume reuses or creates the service held in BluetoothServiceObject, binds
 * this activity's handler to it, and, when unconnected, prompts to enable Bluetooth and opens the
 * device list. A connected state change starts a 100 ms timer that writes the command; replies
 * come through the handler to formmatResponse, which locates the echoed 19 token and converts the
 * following byte. The timer lives only between onResume and onPause.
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

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveOxygenSensor6 extends Activity {
    /**
     * Member fields
     *
     */
    int i = 0;
    /**
     * Filled from a case 4 message and used in the connected toast; static, so it is shared by
     * every instance of this class.
     */
    private static String mConnectedDeviceName = null;
    /**
     * Matches BluetoothServiceObject.obj once onResume has run; a mismatch there means another
     * screen owns the handler and it is taken back.
     */
    BluetoothSerialService mSerialService = null;
    private static boolean mEnablingBT;
    private BluetoothAdapter mBluetoothAdapter = null;
    public GaugeView mGaugeView;
    TextView text1;
    /**
     * Evaluates to "01 191"; getData appends a carriage return when sending.
     */
    String message1 = "01 19" + "1";
    /**
     * Cancelled in onPause and replaced in sendCommands, because a cancelled Timer cannot take new
     * tasks.
     */
    Timer t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_oxygen);

        mapping();


    }

    /************ Mapping of IDs of XML to Java code **********************/


    void mapping() {
        mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
        // The gauge reads zero until a reply is parsed.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        text1 = (TextView) findViewById(R.id.text1);
        text1.setText("Oxygen Sensor 6");    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Polling halts while the screen is hidden; onResume schedules a new timer if the service
        // is still connected.
        if (t != null)
            t.cancel();
    }

    /********* Resuming Bluetooth Services **********************/

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service is shared: created by whichever activity resumes first, and otherwise
        // adopted here with this handler attached, so replies reach this screen.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(
                    this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this,
                    mHandlerBT);
        }

        // Unconnected, polling waits for the connected state change in the handler.
        if (mSerialService != null
                && mSerialService.getState() == 3) // connected
            sendCommands();
        else {
            Log.e("msg", mSerialService.getState() + "      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            mSerialService.finishDialogNoBluetooth(this);
        } else {
            // mEnablingBT is static and is set once the user agrees to turn Bluetooth on, until the
            // enable request returns. While it is set, the enable prompt, the service start and the
            // device picker are all skipped.
            if (!mEnablingBT) { // If we are turning on the BT we cannot check
                // if it's enable
                if (mBluetoothAdapter != null) {
                    // If Bluetooth is off, a prompt that cannot be dismissed by back offers to
                    // enable it with request code 2 or to hand this activity to
                    // finishDialogNoBluetooth.
                    if (!mBluetoothAdapter.isEnabled()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.alert_dialog_turn_on_bt)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_warning_title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.alert_dialog_yes,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // Raised before the system request, so a resume that
                                                // happens during that prompt skips these checks;
                                                // onActivityResult lowers it.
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
                                                mSerialService.finishDialogNoBluetooth(LiveOxygenSensor6.this);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                if (mSerialService != null) {
                    // The service is started, and the device picker opens with request code 1 only
                    // when the adapter is already on; otherwise onActivityResult opens it after
                    // enabling.
                    if (mSerialService.getState() == 0) { // no connection
                        Log.e("Start", "Null" + mEnablingBT);
                        mSerialService.start();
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

    /**
     * Messages incoming from BluetoothSerialService
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler takes the looper of the thread that creates the activity, so these cases
            // run there and can change the views.
            switch (msg.what) {
                case 1: // state change
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: "
                            + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            // Every connect restarts polling; the old timer is cancelled inside
                            // sendCommands, so two never run together.
                            sendCommands();
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.title_connected_to) + " "
                                            + mConnectedDeviceName, 50).show();
                            break;
                        case 2: // connecting
                            Toast.makeText(getApplicationContext(),
                                    "connecting", 50).show();
                            break;
                    }
                    break;

                case 2: // data read
                    formmatResponse(msg);
                    break;

                case 4:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(
                            "device_name");
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.toast_connected_to) + " "
                                    + mConnectedDeviceName, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case 5: // toast from the service
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

/*******************Sending commands********************/

    void sendCommands() {

        // poll the sensor every 100 ms
        if (t != null) t.cancel();
        t = new Timer();
        // First send at once, then every 100 ms, on the timer's background thread.
        t.schedule(new TimerTask() {

            @Override
            public void run() {

                getData(message1);
            }


        }, 0, 100);

    }


    void formmatResponse(Message msg) {
        // msg.arg1 is the count of valid bytes in the buffer; decoding uses the platform default
        // charset.
        byte[] readBuf = (byte[]) msg.obj;
        // construct a string from the valid bytes in the buffer
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();

        // NO DATA sets a message in the label and leaves the gauge unchanged.
        if (!dataRecieved.contains("NO DATA")) {
            // drop the trailing character before splitting into bytes
            String formatedArray[] = dataRecieved.substring(0,
                    Math.max(0, dataRecieved.length() - 1)).split(" ");

            // When no token equals 19, pos remains 0 and the check below fails unless token 0 is
            // 19; an empty reply yields a single empty token and fails as well. For example, "41
            // 19 5A FF>" splits into 41, 19, 5A and FF, giving pos 1.
            int pos = 0;
            for (int i = 0; i < formatedArray.length; i++) {
                String s = formatedArray[i];
                if (s.equals("19")) // PID echoed in the response
                {
                    pos = i;
                    break;
                }
            }
            // The bound makes pos, pos + 1 and pos + 2 valid indexes for the copy; with pos 1 and
            // four tokens, 3 < 4 passes.
            if (formatedArray[pos].equals("19") && pos + 2 < formatedArray.length) {
                ArrayList<String> data = new ArrayList<String>();

                // Copies three tokens starting at the PID: the PID itself and the two data bytes
                // after it, which the check above makes sure are there.
                for (int i = 0; i <= 2; i++) {
                    String s = formatedArray[pos];
                    data.add(s);
                    pos++;
                }


                // First data byte, parsed as hex. The voltage is A / 200, so 5A (90) gives 0.45
                // volts, and the full range is 0 to 1.275 volts. A byte that is not hex (such as the
                // prompt's line breaks) leaves the display unchanged.
                try {
                    float A = Integer.parseInt(data.get(1).trim(),16);

                    // Second data byte. It is only logged.
                    float B = Integer.parseInt(data.get(2).trim(),16);
                    // A is a float, so the division keeps the fraction.
                    float voltage = A / 200;

                    mGaugeView.setTargetValue(voltage);

                    // The voltage prints in the float's default form, then the unit, then the
                    // sensor name on a new line.
                    text1.setText(voltage + " "+"Volts"+"\n"+"Oxygen Sensor 6");


                    Log.e("DATATATATATATATATAT", "Control module voltage " + A + " " + B + " == " + voltage + data.toString() + " " + (100/128f));
                } catch (NumberFormatException e) {
                    // The gauge and label stay at their previous reading.
                    Log.e("BlueTerm", "Not a hex byte: " + data);
                }
            }

        } else {
            text1.setText("DATA NOT AVAILABLE");


        }

    }

    public void getData(String message1) {
        try {

            // Ends the command with a carriage return and encodes it with the platform default
            // charset.
            byte[] send = (message1 + "\r").getBytes();
            // Exceptions from the write are swallowed, so a failed send only loses that poll.
            mSerialService.sends(send);

        } catch (Exception e) {
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        // Code 1 returns from the device picker and code 2 from the enable-Bluetooth prompt.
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
                    // The service's connected state change then reaches the handler, which starts
                    // polling.
                    mSerialService.connect(device);
                }
                break;
            case 2:
                // When the request to enable Bluetooth returns
                mEnablingBT = false;
                // With mEnablingBT lowered, later resumes check Bluetooth again; refusal goes to
                // finishDialogNoBluetooth, and success opens the picker with code 1.
                if (resultCode != Activity.RESULT_OK) {
                    // User did not enable Bluetooth or an error occured
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);
                } else {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
                break;
        }
    }

}
