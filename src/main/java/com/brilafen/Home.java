/*
 * Runs the main dashboard screen and drives a Bluetooth serial link to an adapter that answers
 * text commands. onResume reuses one BluetoothSerialService kept in BluetoothServiceObject.obj and
 * points its callbacks at mHandlerBT. If there is no link, it asks the user to enable Bluetooth
 * and opens DeviceListActivity, and the result of that screen in onActivityResult starts the
 * connection. When mHandlerBT reports the connected state, initObdAdapter sends a fixed list of
 * setup commands on a timer and then the speed request, while onResume also polls that request
 * every 1500 ms. Replies return through mHandlerBT to formmatResponse, which shows or hides an
 * over-speed alert against the maxSpeed preference.
 */
package com.brilafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brilafen.activites.FaultOption;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends Activity {

    // Name of the connected device
    private static String mConnectedDeviceName = null;
    /**
     * Non-cancelable progress dialog. It is dismissed when the link state drops to listening or
     * none, and when initObdAdapter has sent every setup command.
     */
    ProgressDialog asyncDialog;
    BluetoothSerialService mSerialService = null;
    static Handler handler;
    static Handler handler2;
    /**
     * Built with the default constructor during activity construction, so it runs on the main
     * thread's looper and can show Toasts and dialogs directly. The what codes it handles are 2
     * for a reply (arg1 bytes in obj), 4 for the device name, 5 for a toast text and 1 for a state
     * change carried in arg1.
     */
    private final Handler mHandlerBT = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2: {
                    // data read from the adapter
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes of the buffer are valid. formmatResponse decodes
                    // the same message again by itself.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.e("Response", readMessage.trim());
                    formmatResponse(msg);
                    break;
                }
                case 4: {
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_connected_to) + " " + mConnectedDeviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 5:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1: {
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            Toast.makeText(getApplicationContext(), "connected", Toast.LENGTH_SHORT).show();
                            // Each entry into the connected state restarts the setup sequence from
                            // its first command.
                            initObdAdapter();
                            break;

                        case 2: // connecting
                            Toast.makeText(getApplicationContext(), "connecting", Toast.LENGTH_SHORT).show();

                            break;

                        // Listening falls through to none, so in both states the progress dialog
                        // is closed if it is open.
                        case 1: // listening

                        case 0: // none
                            if (asyncDialog.isShowing()) {
                                asyncDialog.dismiss();
                            }

                            break;
                    }
                }

            }

        }

    };
    String MODE = "01";
    /**
     * Plain string joining: "01" + " 0D" + 1 gives "01 0D1". getData then appends a carriage
     * return before sending it.
     */
    String speedRequest = MODE + " 0D" + 1;
    /**
     * Speed polling timer created in onResume. It is cancelled in onPause and replaced each time
     * onResume sets polling up again.
     */
    Timer t;
    // The setup timer initObdAdapter starts, kept so onPause can cancel it
    Timer initTimer;
    private BluetoothAdapter mBluetoothAdapter = null;
    SharedPreferences preferences;
    /**
     * Static, so its value carries over to a new Home instance. It is set true just before the
     * enable-Bluetooth request, so the onResume that follows that system screen neither prompts
     * again nor starts a scan. It is cleared when request code 2 returns.
     */
    private static boolean mEnablingBT;
    String regId;
    /**
     * Index into the setup command list in initObdAdapter. It is a field, so its value carries
     * over between timer ticks; each call of initObdAdapter starts it again at the first command.
     */
    int commandIndex = 0;

    /**
     * Over-speed alert, built once in onCreate and then shown or hidden by formmatResponse.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActionBar().setTitle("Home");

        AlertDialog.Builder builder;
        // On Lollipop and later the alert uses the Material alert theme; older versions get the
        // default builder theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(Home.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(Home.this);
        }
        builder.setTitle("Over Speed")
                .setMessage("Please Slow Down...")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.stat_sys_warning);
        dialog = builder.create();
        // The speed limit itself is not read from this "OBDPref" file: formmatResponse takes
        // maxSpeed from the default shared preferences.
        preferences = getSharedPreferences("OBDPref", MODE_PRIVATE);
        Config.setLang(this);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_dashboard_new);
        mapping();
        // mHandlerBT and initObdAdapter call isShowing on this dialog directly, so it has to exist
        // before onResume wires up the Bluetooth service.
        asyncDialog = new ProgressDialog(Home.this);
        asyncDialog.setCancelable(false);


    }

    /**
     * Each button plays the Config beep and then opens its screen. This runs from onCreate and
     * again from onResume; setOnClickListener replaces an earlier listener, so repeated calls do
     * not stack handlers.
     */
    void mapping() {

        findViewById(R.id.btnroute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.playBeep(Home.this);
                startActivity(new Intent(Home.this,UserProfile.class));
            }
        });
        findViewById(R.id.btnstarttrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.playBeep(Home.this);
                startActivity(new Intent(Home.this, LiveData.class));
            }
        });
        findViewById(R.id.btnroute2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.playBeep(Home.this);
                startActivity(new Intent(Home.this, Settings.class));
            }
        });
        findViewById(R.id.btncurrenttrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.playBeep(Home.this);
                startActivity(new Intent(Home.this, FaultOption.class));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts both timers again while the link is connected
        if (t != null) t.cancel();
        if (initTimer != null) initTimer.cancel();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        mapping();
        // The service is shared through the static BluetoothServiceObject.obj so one connection
        // outlives this activity. The first Home creates it, and a later instance adopts it and
        // redirects its messages to its own mHandlerBT through setNewHandler.
        if (BluetoothServiceObject.obj == null) {
            // Initialize the BluetoothSerialService to perform bluetooth connections
            mSerialService = new BluetoothSerialService(this, mHandlerBT);

            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            mSerialService = BluetoothServiceObject.obj;

            mSerialService.setNewHandler(this, mHandlerBT);
        }
        // State 3 is the connected state, as in mHandlerBT. Only with an open link does this rerun
        // the adapter setup and start polling the speed request, once at once and then every 1500
        // ms.
        if (mSerialService != null && mSerialService.getState() == 3) {
            if (mSerialService.getState() == 3) {

                initObdAdapter();
            }

            if (t != null) t.cancel();
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When the link is lost, the task cancels itself and reruns onResume on the UI
                    // thread. That call sets the service up again and then either restarts polling
                    // or goes on to the enable and scan steps below.
                    if (mSerialService.getState() == 3) {
                        getData(speedRequest);
                    } else {

                        cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onResume();
                            }
                        });
                    }
                }
            }, 0, 1500);


        } else {
            Log.e("msg", mSerialService.getState() + "      null");


        }
        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // No Bluetooth adapter on this device
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(Home.this);
        } else {
            // While the system enable screen from request code 2 is pending, mEnablingBT skips the
            // prompt and the scan.
            if (!mEnablingBT) { // when enabling BT don't do this
                                // again!


                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_warning_title)
                                .setCancelable(false)
                                .setMessage("Bluetooth is required for functioning application, Please enable it!")
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // Request code 2 marks the enable request.
                                                // onActivityResult clears mEnablingBT and, on
                                                // success, opens the device list.
                                                mEnablingBT = true;
                                                Intent enableIntent = new Intent(
                                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(
                                                        enableIntent,
                                                        2);
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                mSerialService
                                                        .finishDialogNoBluetooth(Home.this);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }


                if (mSerialService != null) {
                    // Only if the state is none do we know that we
                    // haven't started already
                    if (mSerialService.getState() == 0) {
                        Log.e("Start", "Null" + mEnablingBT);
                        // Start the Bluetooth services
                        mSerialService.start();
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            // Launch the DeviceListActivity to see devices and do
                            // scan
                            Intent serverIntent = new Intent(Home.this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);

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
     * Parses a speed reply. Example: "41 0D 3C>" is trimmed, and its last character is dropped. It
     * then splits into ["41","0D","3C"], which gives a speed of 0x3C = 60. A blank reply splits
     * into [""] and is ignored.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // Math.max keeps the end index at 0 for an empty trimmed reply, so substring never gets a
        // negative index.
        dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
        String[] formatedArray = dataRecieved.split(" ");

        // pos stays 0 when no token is "0D". The check below then fails unless the first token is
        // itself "0D", so such replies are skipped.
        int pos = 0;
        for (int i = 0; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("0D")) {
                pos = i;
                break;
            }
        }
        if (formatedArray[pos].equals("0D") && pos + 1 < formatedArray.length) {// check speed PID
            ArrayList<String> data = new ArrayList<String>();
            // Copies "0D" and the token after it, so data.get(1) is the speed byte in hex. A reply
            // that ends at "0D" is ignored.
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }

            // The catch covers both a speed token that is not hex, such as "NO" in "0D NO", and a
            // maxSpeed preference that is not a whole number.
            try {
                int speed = Integer
                        .parseInt(data.get(1).trim(), 16);
                // maxSpeed is stored as a string with a default of "120". A speed of 0x3C = 60
                // stays under it and hides the alert, while 0x80 = 128 exceeds it and shows the
                // alert.
                int maxSpeed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Home.this).getString("maxSpeed", "120"));
                if (speed > maxSpeed) {
                    // The isShowing checks stop repeated replies from showing the alert twice or
                    // dismissing an alert that is already closed.
                    if (!dialog.isShowing())
                        dialog.show();
                } else {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
                Log.e("Speed", "Speed " + speed + "km/h" + " Max Speed" + maxSpeed);
            } catch (NumberFormatException e) {
                Log.e("Speed", "Not a speed reply: " + dataRecieved);
            }

        }
    }

    /**
     * Sends one setup command per timer run, each followed by a carriage return and a 1000 ms
     * sleep inside that run. Timer runs its tasks one at a time on one thread, so the sleep spaces
     * the commands at least a second apart even though the period is 300 ms. Once all seven are
     * sent, every later run closes the progress dialog and sends the speed request, about every
     * 300 ms, until a new call or onPause cancels initTimer.
     */
    void initObdAdapter() {
        String[] commands = {"ATD", "ATZ", "AT E0", "AT L0", "AT H0", "AT SP 0", "atsh7e0"};
        // Reset so a repeated call, for example on reconnect, starts again from the first command.
        commandIndex = 0;


        // Cancelling the previous timer stops two setup sequences from sending over the same link
        // at once.
        if (initTimer != null) initTimer.cancel();
        initTimer = new Timer();


        initTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (commandIndex < commands.length) {
                    String command = commands[commandIndex] + "\r";
                    byte[] send = command.getBytes();
                    mSerialService.sends(send);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    commandIndex++;
                } else {
                    if (asyncDialog.isShowing()) {
                        asyncDialog.dismiss();
                    }
                    getData(speedRequest);
                }
            }

        }, 0, 300);


    }

    /**
     * Appends a carriage return as the command terminator and sends the bytes in the platform
     * default charset. Any exception, including one caused by a null mSerialService, is caught and
     * dropped, so a failed send leaves no trace.
     */
    public void getData(String command) {
        try {

            String s = command + "\r";
            Log.e("Sending", s);
            byte[] send = s.getBytes();
            mSerialService.sends(send);
        } catch (Exception e) {

        }
    }

    /**
     * Request code 1 returns from DeviceListActivity with the chosen address in its extras.
     * Request code 2 returns from the system enable-Bluetooth screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1:

                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Only the dialog text is set here. Progress of the connection then arrives as
                    // state-change messages in mHandlerBT.
                    asyncDialog.setMessage("Initializing ODD 2 Adapter..");
                    asyncDialog.setTitle("Please Wait");
                    // Get the device MAC address
                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mSerialService.connect(device);
                }
                break;

            case 2: {
                // Cleared on either result, so the next onResume checks Bluetooth again.
                mEnablingBT = false;
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Launch the DeviceListActivity to see devices and do scan
                    Intent serverIntent = new Intent(this,
                            DeviceListActivity.class);

                    startActivityForResult(serverIntent,
                            1);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("BlueTerm", "BT not enabled");

                    mSerialService.finishDialogNoBluetooth(Home.this);
                }
            }
        }
    }
}
