/*
 * Shows whether the malfunction lamp is on and how many stored codes there are, read over a shared
 * Bluetooth serial link. onResume adopts or creates the shared BluetoothSerialService, routes its
 * messages to mHandlerBT, prompts to enable Bluetooth and opens the device list. Whenever the link
 * is in state 3, whether already at resume or on the handler's state-3 message, sendCommands sends
 * message1 every 100 ms with no setup commands first. Each reply goes through formmatResponse into
 * the two text views, and onPause cancels the timer in t.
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

public class LiveCommandEGR extends Activity {

    private static boolean mEnablingBT;

    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private static String mConnectedDeviceName = null;

    /**
     * Set in onCreate before mapping, and sent on every tick by sendCommands.
     */
    String message1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_dtc_dount);
        message1 = "01 011";
        mapping();
    }

    /**
     * Filled by formmatResponse; mapping binds them in onCreate, before onResume can start
     * polling.
     */
    TextView milCodes,milStatus;

    void mapping(){

        milCodes=(TextView) findViewById(R.id.milCodes);
        milStatus=(TextView) findViewById(R.id.milStatus);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // Adopting the shared service and calling setNewHandler moves its messages to this
        // activity, away from whichever activity registered its handler before.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);
        }

        // Polling may also start from the state-3 message in mHandlerBT. sendCommands cancels any
        // earlier timer in t, so the two starts never leave two polls running side by side.
        if (mSerialService != null && mSerialService.getState() == 3) {
            sendCommands();
        } else {
            Log.e("msg", mSerialService.getState() + "      null");
        }

        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {

            // With no Bluetooth adapter, only the service's no-Bluetooth dialog is shown.
            mSerialService.finishDialogNoBluetooth(this);

        } else {
            // mEnablingBT is static. From the user accepting the prompt until the enable request
            // returns, resumes skip the prompt, the service start and the device picker.
            if (!mEnablingBT) {
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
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
                                            // Request code 2 returns to onActivityResult, which
                                            // clears mEnablingBT and opens the device list if
                                            // Bluetooth was enabled.
                                            startActivityForResult(enableIntent, 2);

                                        }
                                    })
                            .setNegativeButton(R.string.alert_dialog_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mSerialService.finishDialogNoBluetooth(LiveCommandEGR.this);

                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // In state 0 the service is started, and the device list opens at once if the
                // adapter is already on.
                if (mSerialService != null)
                    if (mSerialService.getState() == 0) {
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
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        // Stops polling while the screen is not shown; the next onResume restarts it if the link
        // is in state 3.
        if (t != null)
            t.cancel();
    }


    /**
     * Created with the activity, so formmatResponse and its text view updates run on the main
     * thread. what 1 carries a state in arg1, what 2 a reply buffer with its byte count in arg1,
     * and what 4 and 5 carry Bundle strings.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    switch (msg.arg1) {

                        case 3:
                            // Unlike the ambient temperature screen, no AT setup list is sent
                            // here; polling starts straight away.
                            sendCommands();
                            Toast.makeText(getApplicationContext(), "2131296365 " + mConnectedDeviceName, 50).show();
                            break;

                        case 2:
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();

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
     * Kept in a field so sendCommands can replace it and onPause can cancel it.
     */
    Timer t;

    /**
     * Sends message1 every 100 ms until cancelled, starting with no delay.
     */
    void sendCommands() {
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
     * Trims the reply, drops its final character, splits it on spaces and takes the token after
     * the "01" that follows the "41" reply byte, so an echoed command is passed over. A reply
     * with nothing after that "01" is ignored.
     */
    void formmatResponse(Message msg) {

        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
        String[] formatedArray = dataRecieved.split(" ");
        int pos = 0;
        // Starting at 1 lets i - 1 index the preceding token; endsWith also accepts a token with
        // other characters before the "41".
        for (int i = 1; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("01") && formatedArray[i - 1].endsWith("41")) {
                pos = i;
                break;
            }
        }
        // pos stays 0 when no such "01" is found, so this check rejects that reply.
        if (pos > 0 && formatedArray[pos].equals("01") && pos + 1 < formatedArray.length) {

            // data ends up holding the "01" and the byte after it.
            ArrayList<String> data = new ArrayList<>();
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);

                pos++;
            }

            int A = 0;
            boolean milOn = false;
            int codeCount = 0;
            try {

                // high bit is the MIL lamp, the low 7 bits the number of stored codes
                A = Integer.parseInt(data.get(1).trim(), 16);
                // Example: the reply "41 01 83 07 FF 00>" gives pos 1 and data [01, 83]. A is 0x83
                // = 131, bit 0x80 is set so the status shows "ON ", and 131 & 0x7F = 3 gives "3
                // codes".
                milOn = (A & 0x80) == 0x80;
                codeCount = A & 0x7F;

                String s = "OFF ";
                if (milOn) s = "ON ";
                milStatus.setText(s);
                milCodes.setText(codeCount + " codes");


            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on the Timer thread. Any exception from building or sending the bytes, a null service
     * included, is caught and dropped, so polling continues.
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
                // Cleared for any result, so later resumes can show the enable prompt again.
                mEnablingBT = false;
                if (resultCode != Activity.RESULT_OK) {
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
