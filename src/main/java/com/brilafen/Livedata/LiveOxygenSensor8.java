/*
 * Shows a live voltage reading for oxygen sensor 8 on a gauge by polling an OBD-II adapter over
 * Bluetooth. onResume attaches to the serial service held in BluetoothServiceObject.obj, or
 * creates it there, and routes its messages to mHandlerBT. It also offers to turn Bluetooth on and
 * opens DeviceListActivity when the service is idle. When the service reports state 3,
 * sendCommands starts a Timer that writes the PID 1B request every 100 ms through getData. Replies
 * reach mHandlerBT as message 2 and formmatResponse turns them into a gauge value and label;
 * onPause cancels the Timer.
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

public class LiveOxygenSensor8 extends Activity {

/**
 * Static, so the last device name survives across instances of this activity; message 4 sets it,
 * and the state 3 toast shows null if no name has come yet.
 */
private static String mConnectedDeviceName = null;
/**
 * Static flag that stays true while the enable-Bluetooth request is pending; onResume skips the
 * whole Bluetooth setup block while it is set, so resuming during the system prompt does not open
 * a second dialog.
 */
private static boolean mEnablingBT;
public GaugeView mGaugeView;
/**
 * Polling timer created by sendCommands; null until polling first starts, and cancelled in
 * onPause.
 */
Timer t;
TextView text1;
int i = 0;
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    // OBD-II mode 01 request for PID 1B
    String message1 = "01 1B1";
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread and can
     * update the views, while requests are written from the Timer thread.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        // what 1 carries a state in arg1, 4 a device name, 5 a toast text and 2 a reply buffer in
        // obj with its length in arg1; other codes fall through.
        switch (msg.what) {

            case 1:
                Log.i("BlueTerm",
                        "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                    case 3:
                        // State 3 reached while this handler is attached starts polling; a
                        // connection made after the picker arrives this way.
                        sendCommands();
                        Toast.makeText(getApplicationContext(),
                                "2131296365 " + mConnectedDeviceName, 50).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "connecting",
                                50).show();
                        break;
                }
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

            case 5:
                Toast.makeText(getApplicationContext(),
                        msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;

            case 2:
                formmatResponse(msg);
                break;

        }
    }

    ;
};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygen);
        // findViewById only finds these views once setContentView has inflated the layout.
        mapping();
    }

    void mapping() {
        mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
        // The needle rests at 0 until a reply is parsed.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        text1 = (TextView) findViewById(R.id.text1);
        text1.setText("Oxygen Sensor 8");


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Polling stops whenever the activity goes to the background; the shared serial service is
        // not touched, so the next resume or another screen can reuse it.
        if (t != null) {
            t.cancel();
        }
    }

    @Override
    public synchronized void onResume() {

        super.onResume();

        Config.setLang(this);
        // The first activity to resume creates the service; later ones, or this one after another
        // screen took it over, reuse it and redirect its messages to mHandlerBT so replies update
        // this gauge.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else {
            if (mSerialService != BluetoothServiceObject.obj) {
                mSerialService = BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);
            }
        }
        // A service already in state 3 gets polling restarted here, since onPause cancelled the
        // old Timer and no fresh state 3 message will come.
        if (mSerialService != null
                && mSerialService.getState() == 3) {
            sendCommands();
        } else {
            Log.e("msg", mSerialService.getState() + "      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without any adapter, the service's finishDialogNoBluetooth handles the exit and the
        // setup below is skipped.
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        } else if (!mEnablingBT) {
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    // Bluetooth is off: the dialog is not cancellable, so the user must choose
                    // yes, which asks the system to enable it as request 2, or no, which calls
                    // finishDialogNoBluetooth.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.alert_dialog_turn_on_bt)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_warning_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // Set before the request, so resumes while it is
                                            // pending do not ask a second time. Request code 2
                                            // is handled in onActivityResult, which clears it.
                                            mEnablingBT = true;
                                            Intent enableIntent = new Intent(
                                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivityForResult(enableIntent,
                                                    2);
                                        }
                                    })
                            .setNegativeButton(R.string.alert_dialog_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            mSerialService
                                                    .finishDialogNoBluetooth(LiveOxygenSensor8.this);
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            // An idle service (state 0) is started, and if the adapter is on, the device picker
            // opens as request 1; when Bluetooth was off, onActivityResult opens the picker later
            // instead.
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
                // Applied on each resume that gets this far, so it is set before a picked device
                // is connected.
                mSerialService.setAllowInsecureConnections(true);
            }
        }

    }

    /**
     * Reached on state 3, from the handler or from onResume.
     */
    void sendCommands() {
        // Every call cancels the previous Timer before it makes a new one, so onPause cancels the
        // only one that runs. The first request goes out at once, then one every 100 ms on the
        // timer's own thread.
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                // Executes on the Timer thread, not the UI thread.
                getData(message1);
            }
        }, 0, 100);
    }

    /**
     * For example, "41 1B 5A FF>" is trimmed, loses its last character to "41 1B 5A FF", splits
     * into four tokens and finds 1B at index 1. Tokens 1B, 5A and FF are then copied, and 0.45
     * Volts is displayed.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;
        // Only the first arg1 bytes of the buffer form this reply; they are decoded with the
        // platform default charset.
        String readMessage = new String(readBuf, 0, msg.arg1);

        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        if (!dataRecieved.contains("NO DATA")) {
            // Drop the last character of the reply before splitting it into bytes
            String[] formatedArray = dataRecieved.
                    substring(0, Math.max(0, dataRecieved.length() - 1))
                    .split(" ");

            // Starting at 0 means that, when no token is 1B, the check below tests token 0, which
            // then cannot be 1B, and the reply is dropped; only the first 1B token is used.
            int pos = 0;
            for (int i = 0; i < formatedArray.length; i++) {
                if (formatedArray[i].equals("1B")) {
                    pos = i;
                    break;
                }
            }
            if (formatedArray[pos].equals("1B") && pos + 2 < formatedArray.length) {
                ArrayList<String> data = new ArrayList<>();
                // Copies the PID token and the two bytes after it. A reply with fewer than two
                // tokens after 1B is skipped by the check above.
                for (int i = 0; i <= 2; i++) {
                    data.add(formatedArray[pos]);
                    pos++;

                }
                // Both tokens after the PID should be hex; if one is not (such as the prompt's line
                // breaks), the display is left unchanged. In the example above, A = 0x5A = 90 and
                // B = 0xFF = 255.
                try {
                    // Tokens are parsed as base 16 and kept as floats so the division below is not
                    // integer division, which would give 0 for any A under 200.
                    float A = Integer.parseInt(data.get(1).trim(), 16);
                    float B = Integer.parseInt(data.get(2).trim(), 16);
                    // Sensor voltage is A / 200
                    float voltage = A / 200;

                    // A runs 0 to 255, so voltage runs 0 to 1.275 V; A = 90 gives 0.45 V.
                    mGaugeView.setTargetValue(voltage);
                    text1.setText(voltage + " Volts\nOxygen Sensor 8");

                    // B is parsed but only appears in this log line.
                    Log.e("DATATATATATATATATAT", "Control module voltage "+A+" "+B+" == " + voltage +data.toString()+" "+ 0.78125f);
                } catch (NumberFormatException e) {
                    Log.e("BlueTerm", "Not a hex byte: " + data);
                }
            }
        } else {
            // A reply containing NO DATA anywhere changes only the label; the gauge keeps its
            // previous value.
            text1.setText("DATA NOT AVAILABLE" );
        }

    }

    /**
     * A carriage return ends the command, and the default-charset bytes go through the shared
     * service. Any exception from the send is swallowed, keeping polling alive, since an uncaught
     * exception in a TimerTask ends its Timer.
     */
    public void getData(String message1) {
        try {
            String m = message1 + "\r";
            byte b[] = m.getBytes();
            mSerialService.sends(b);
        } catch (Exception e) {

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("BlueTerm", "onActivityResult " + resultCode);

        // Request 1 is the device picker, request 2 the enable-Bluetooth prompt; any other code is
        // ignored.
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
                    // The connect makes the service post state messages to mHandlerBT, and its
                    // state 3 message starts polling.
                    mSerialService.connect(device);
                }
                break;
            case 2:
                // When the request to enable Bluetooth returns
                mEnablingBT = false;
                // The flag was already cleared above on either outcome, so a later onResume can
                // show the dialog again.
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so pick a device
                    Intent serverIntent = new Intent(this,
                            DeviceListActivity.class);
                    startActivityForResult(serverIntent,
                            1);
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);

                }
        }
    }

}
