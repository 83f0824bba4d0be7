/*
 * Shows one live value on a gauge by polling a Bluetooth serial link. On resume it reuses the
 * service held in BluetoothServiceObject.obj, or creates and stores one, and points that service's
 * callbacks at mHandlerBT. It also walks the user through enabling Bluetooth and picking a device,
 * with the results handled in onActivityResult. Once the link reports state 3, sendCommands starts
 * a Timer that writes message1 every 100 ms from the timer thread. Replies come back through
 * mHandlerBT as message 2, and formmatResponse turns the byte after the 2F token into a percentage
 * on the gauge and label, while onPause cancels the timer so no polling runs while the screen is
 * hidden.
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

public class LiveFualTankLevelInput extends Activity {
    /**
     * Polling timer: sendCommands cancels any previous one before replacing it, and onPause
     * cancels it, so this screen never has two running at once.
     */
    Timer t;
    public GaugeView mGaugeView;
    TextView text1;

    int i = 0;
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so the name from the last device-name message is kept across instances of this
     * activity and reused in the connected toast.
     */
    private static String mConnectedDeviceName = null;
    private static boolean mEnablingBT;
    /**
     * Request text written on every timer tick; getData appends a carriage return before sending
     * it.
     */
    String message1 = "01 2F1";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enginedata_gauge);

        mapping();
    }

    void mapping() {
        mGaugeView = (GaugeView) findViewById(R.id.gauge_view);
        // Starts the needle at 0 until the first reply is parsed.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        text1 = (TextView) findViewById(R.id.text1);
        text1.setText("Fuel Tank Level Input");

    }

    /**
     * Stops the polling timer so no requests are written while paused; onResume or a later
     * connected message restarts it through sendCommands. The shared service itself is not stopped
     * here.
     */
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        if (t != null) {
            t.cancel();
        }

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);

        // The service is shared across screens through BluetoothServiceObject.obj, so an existing
        // connection is reused rather than rebuilt; setNewHandler hands it this activity's
        // mHandlerBT so state changes and replies are delivered here.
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
        // getDefaultAdapter returns null when the device has no Bluetooth hardware; the service's
        // no-Bluetooth dialog is shown instead of any setup.
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        } else {

            // mEnablingBT is static: once the user accepts the enable prompt, resumes skip this
            // whole block until onActivityResult gets the enable result and resets it.
            if (!mEnablingBT) {

                if (mBluetoothAdapter != null) {
                    // Adapter switched off: ask before requesting enable. Yes sets mEnablingBT and
                    // launches the system enable request with code 2, handled in onActivityResult;
                    // No shows the no-Bluetooth dialog.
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
                                                mSerialService.finishDialogNoBluetooth(LiveFualTankLevelInput.this);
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
                        // Reached only from state 0. If the adapter is already on, the device
                        // picker opens straight away with request code 1; otherwise it is opened
                        // later from the enable result in onActivityResult.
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
     * Both onResume and the connected state message call this, so cancelling first keeps a second
     * timer from doubling the request rate. The first send is immediate (delay 0) and then repeats
     * every 100 ms; TimerTask.run executes on the Timer's background thread, not the UI thread.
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
     * Built with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to the main thread's looper and handleMessage may update views. msg.what picks the
     * kind: 1 state change (arg1 3 starts polling), 4 device name, 2 received bytes, 5 text to
     * show.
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
                    // Each data message carries the read buffer in obj and the count of valid
                    // bytes in arg1.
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
     * Only the first arg1 bytes of the buffer are decoded. The trimmed text loses its last
     * character, is split on single spaces, and the first 2F token is located; the token after it
     * is read as hex byte A and scaled. Example: trimmed "41 2F 80 >" becomes "41 2F 80 ", split
     * gives [41, 2F, 80] because trailing empty strings are dropped, A = 0x80 = 128 and level is
     * about 50.2.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // A whitespace-only reply is dropped here; otherwise the substring below would be asked
        // for end index -1.
        if (dataRecieved.isEmpty()) {
            return;
        }

        String finalData = dataRecieved.substring(0, dataRecieved.length() - 1);
        String[] formatedArray = finalData.split(" ");

        // Stays 0 when no token is 2F; the check below then rejects the reply, because token 0
        // would have matched if it were 2F.
        int postion = 0;
        for (int i = 0; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("2F")) {
                postion = i;
                break;
            }
        }

        // Needs the value byte after the marker. data becomes [marker, value byte].
        if (formatedArray[postion].equals("2F") && postion + 1 < formatedArray.length) {

            ArrayList<String> data = new ArrayList<>();
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[postion]);
                postion++;
            }
            float A;
            try {
                A = Integer.parseInt(data.get(1).trim(), 16);
            } catch (NumberFormatException e) {
                // A non-hex value token leaves the gauge and label unchanged.
                return;
            }
            // 0.39215686274509803 is 100/255, so 00 maps to 0% and FF to 100%.
            float level = (float) (A * 0.39215686274509803);

            mGaugeView.setTargetValue(level);
            text1.setText(level + "%\n" + "Fuel Tank Level Input");
            Log.e("DATATATATATATATATAT", "EGR " + A +" "+ level +data.toString()+" "+ 0);
        }

    }

    /**
     * Runs on the timer thread. The request is encoded with the platform default charset and ends
     * in a carriage return; any exception from sends is swallowed, so a failed write only loses
     * that tick and the next tick tries again.
     */
    public void getData(String message1) {
        try {
            byte[] send = (message1 + "\r").getBytes();
            mSerialService.sends(send);
        } catch (Exception e) {
        }

    }

    /**
     * Finishes the setup begun in onResume. Code 2 is the enable result: mEnablingBT is cleared so
     * the next resume runs the checks again, and success opens the device picker. Code 1 is the
     * picker result: its address extra becomes a BluetoothDevice passed to connect, whose progress
     * then reaches mHandlerBT, where state 3 starts polling.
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
