/*
 * Shows four fuel-trim percentages, each in its own TextView, by polling a Bluetooth serial link.
 * Setup follows the same path as the tank-level screen: onResume reuses or creates the shared
 * service in BluetoothServiceObject.obj, binds mHandlerBT to it, and drives enabling Bluetooth and
 * device choice through onActivityResult. Once connected, sendCommands cycles through the four
 * strings in commands, writing one every 100 ms, so each is repeated every 400 ms. Replies arrive
 * on mHandlerBT, and formmatResponse routes each to a view by the code token it finds, not by
 * which command was sent last.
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

public class LiveFualTrim extends Activity {

    /**
     * Polling timer; replaced in sendCommands and cancelled in onPause, so at most one runs for
     * this instance.
     */
    Timer t;

    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so it survives across instances and feeds the connected toast.
     */
    private static String mConnectedDeviceName = null;
    private static boolean mEnablingBT;

    TextView shortbank1, shortbank2, longbank1, longbank2;
    /**
     * Index into commands. Only the timer thread changes it, stepping 0, 1, 2, 3 and back to 0.
     */
    int loopCount = 0;

    /**
     * Written round-robin by the timer, each with a carriage return appended in getData.
     * formmatResponse matches replies by the tokens 06 to 09.
     */
    String[] commands = {"01 061", "01 071", "01 081", "01 091"};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_fual_trim);

        mapping();
    }

    /**
     * The views keep their layout text until a matching reply is parsed.
     */
    void mapping() {
        shortbank1 = (TextView) findViewById(R.id.shortbank1);
        shortbank2 = (TextView) findViewById(R.id.shortbank2);
        longbank1 = (TextView) findViewById(R.id.longbank1);
        longbank2 = (TextView) findViewById(R.id.longbank2);

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);

        // Shares the service across screens; setNewHandler hands it this activity's mHandlerBT so
        // state changes and replies are delivered here.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else {
            if (mSerialService != BluetoothServiceObject.obj) {
                mSerialService = BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);
            }
        }

        if (mSerialService != null) {
            // 3: connected
            if (mSerialService.getState() == 3) {
                sendCommands();
            } else {
                Log.e("msg", mSerialService.getState() + "      null");
            }
        }

        Log.e("BlueTerm", "+ ON RESUME +");

        // Init the bluetooth connection
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        } else {

            // mEnablingBT is static: once the user accepts the enable prompt, resumes skip this
            // whole block until onActivityResult gets the enable result and resets it.
            if (!mEnablingBT) {

                if (mBluetoothAdapter != null) {
                    // Adapter switched off: Yes sets mEnablingBT and requests enable with code 2,
                    // handled in onActivityResult; No shows the no-Bluetooth dialog.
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
                                                mEnablingBT = true;
                                                Intent enableIntent = new Intent(
                                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                // 2: enable Bluetooth request
                                                startActivityForResult(enableIntent, 2);
                                            }
                                        })
                                .setNegativeButton(R.string.alert_dialog_no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                mSerialService.finishDialogNoBluetooth(LiveFualTrim.this);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                if (mSerialService != null) {
                    // Only if the state is STATE_NONE, do we know that we
                    // haven't started already
                    if (mSerialService.getState() == 0) {
                        // Start the Bluetooth services
                        Log.e("Start", "Null" + mEnablingBT);
                        // Reached only from state 0; the picker opens now if the adapter is on,
                        // otherwise later from the enable result.
                        mSerialService.start();


                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            // 1: device selection request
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
     * Cancelling stops the rotation, but loopCount keeps its value, so polling later resumes at
     * the next command in the cycle rather than at index 0.
     */
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        if (t != null) {
            t.cancel();
        }

    }

    /**
     * Any previous timer is cancelled first, because both onResume and the connected state message
     * call this. The task sends commands[loopCount] and then advances, so ticks at 0, 100, 200,
     * 300 and 400 ms send indexes 0, 1, 2, 3 and 0.
     */
    void sendCommands() {
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                getData(commands[loopCount]);
                loopCount++;
                // Wrapping at 4, the length of commands, keeps the index in 0..3.
                if (loopCount == 4) {
                    loopCount = 0;
                }

            }

        }, 0, 100);
    }


    /**
     * Bound to the main looper because it is created during construction, so handleMessage may
     * touch views. msg.what: 1 state change (arg1 3 starts polling), 4 device name, 2 received
     * bytes, 5 text to show.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            sendCommands();
                            Toast.makeText(getApplicationContext(), "2131296365 " + mConnectedDeviceName,
                                    50).show();
                            break;
                        case 2: // connecting
                            Toast.makeText(getApplicationContext(), "connecting",
                                    50).show();
                            break;
                    }
                    break;
                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(
                            "device_name");

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_connected_to) + " "
                                    + mConnectedDeviceName, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2: // data read
                    // obj holds the read buffer and arg1 the number of valid bytes in it.
                    formmatResponse(msg);
                    break;
                case 5: // toast
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Updates at most one of the four views per reply. After trimming, dropping the last character
     * and splitting on spaces, the first token equal to 06, 07, 08 or 09 picks the view, and the
     * token after it is hex byte A. Example: trimmed "41 07 60 >" gives [41, 07, 60]; 07 is found
     * at index 1, A = 0x60 = 96, and longbank1 shows (96-128)*100/128 = -25.0%.
     */
    void formmatResponse(Message msg) {

        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1); //convert byte array to string

        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // A whitespace-only reply is dropped; otherwise the substring below would be asked for end
        // index -1.
        if (dataRecieved.isEmpty()) {
            return;
        }
        String finalData = dataRecieved.substring(0, dataRecieved.length() - 1);
        String[] formatedArray = finalData.split(" ");

        // Stays 0 when no code token is found; tokens 0 and 1 are then copied, and since token 0
        // is not a code, no branch below matches and no view changes.
        int postion = 0;


        try {
            for (int i = 0; i < formatedArray.length; i++) {
                if (formatedArray[i].equals("06") || formatedArray[i].equals("07") || formatedArray[i].equals("08") || formatedArray[i].equals("09")) {
                    Log.e("LOOP CAUTE", "-----> " + formatedArray[i] + " at " + i);
                    postion = i;
                    break;
                }
            }
            Log.e("FOUND", "FOUND " + formatedArray[postion] + postion);
            ArrayList<String> data = new ArrayList<>();
            // Copies the code token and the one after it. If the code is the last token, indexing
            // past the end throws and the catch below drops the reply.
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[postion]);
                postion++;
            }
            Log.e("DATA GAIN", data.toString());

            float resData;
            // The trim is (A-128)*100/128 %, so "80" shows 0% and "A0" 25%. Only one branch can
            // match, since data.get(0) is a single token.
            if (data.get(0).equals("06")) {
                // The subtraction and the multiply by 100 are int arithmetic and only the division
                // by 128f is float, so FF gives 127*100/128 = 99.21875 and 00 gives -100.0.
                resData = (Integer.parseInt(data.get(1).trim(), 16) - 128) * 100 / 128f; // parse hex to int

                shortbank1.setText("Short term fuel trim — Bank 1\n" + resData + "%");
            }
            if (data.get(0).equals("07")) {
                resData = (Integer.parseInt(data.get(1).trim(), 16) - 128) * 100 / 128f; // parse hex to int
                longbank1.setText("Long term fuel trim—Bank 1\n" + resData + "%");
            }
            if (data.get(0).equals("08")) {
                resData = (Integer.parseInt(data.get(1).trim(), 16) - 128) * 100 / 128f; // parse hex to int
                shortbank2.setText("Short term fuel trim — Bank 2\n" + resData + "%");
            }
            if (data.get(0).equals("09")) {
                resData = (Integer.parseInt(data.get(1).trim(), 16) - 128) * 100 / 128f; // parse hex to int
                longbank2.setText("Long term fuel trim—Bank 2\n" + resData + "%");
            }


        } catch (Exception e) {
            // A parse or index failure only prints a stack trace; every view keeps its last value.
            e.printStackTrace();
        }

    }

    /**
     * Runs on the timer thread; the text is encoded with the default charset plus a carriage
     * return, and any exception from sends is swallowed, so that tick's command is skipped and the
     * cycle moves on.
     */
    public void getData(String message1) {
        try {
            byte[] send = (message1 + "\r").getBytes();
            mSerialService.sends(send);
        } catch (Exception e) {
        }

    }

    /**
     * Code 2 is the enable result: mEnablingBT is cleared so the next resume runs the checks
     * again, and success opens the device picker. Code 1 is the picker result: the address extra
     * becomes a BluetoothDevice passed to connect, whose state 3 message to mHandlerBT then starts
     * the command cycle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);

        switch (requestCode) {
            case 2:
                mEnablingBT = false;
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);
                } else {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent,
                            1);
                }
                break;
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    BluetoothDevice device = mBluetoothAdapter
                            .getRemoteDevice(address);

                    mSerialService.connect(device);
                }
                break;
        }
    }

}
