/*
 * Shows a list of vehicle systems and, for each choice, sends a header command over the shared
 * Bluetooth serial link before opening LiveData or FaultOption. onResume creates the service held
 * in BluetoothServiceObject.obj or takes it over by giving it this activity's mHandlerBT, so the
 * service's events arrive here until another screen does the same. getData sends its request and
 * then "03" when the link is in state 3, and otherwise starts the Bluetooth enable or device-pick
 * flow, whose results come back through onActivityResult with request codes 2 and 1. The next
 * screen reuses the same service object, so the header sent here applies to the connection it
 * inherits.
 */
package com.brilafen.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.LiveData;
import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.Timer;

public class StandardDiagnosis extends Activity {
    ListView list;
    Timer t;

    /**
     * Rows of the list, filled once in mapping; the click listener matches rows by their text, not
     * by position.
     */
    ArrayList<model> modellist = new ArrayList<model>();

    // Name of the connected device
    private static String mConnectedDeviceName = null;

    // Member object for the services
    BluetoothSerialService mSerialService = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    // Are we attempting to enable Bluetooth
    private static boolean mEnablingBT;

    /**
     * Only ever holds the empty string here; the connect case of mHandlerBT passes it to getData,
     * which still sends a carriage return and then "03".
     */
    String command = "";

    /**
     * Cancels the Timer t if one was set, so it stops firing while the activity is not in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        if (t != null) {
            t.cancel();
        }

    }

    /**
     * Binds to the shared serial service, then checks the adapter: no adapter ends via
     * finishDialogNoBluetooth; a disabled adapter prompts the user unless an enable request is
     * still open; an idle service is started and, if Bluetooth is on, the device list is opened.
     * Unlike FaultOption, nothing is sent on resume.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        // The first screen to resume creates the service; a returning screen calls setNewHandler
        // so the service reports to this activity again.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);
        }

        // state 3: connected
        if (mSerialService == null || mSerialService.getState() != 3) {
            Log.e("msg", mSerialService.getState() + "      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");
        // Reread on each resume because the adapter state can change while the activity is paused.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(StandardDiagnosis.this);
        } else if (!mEnablingBT) {
            // Only when we are not already asking the user to enable Bluetooth
            if (mBluetoothAdapter != null) {
                // Only a disabled adapter gets the dialog; the dialog cannot be cancelled, so the
                // user must pick yes or no.
                if (!mBluetoothAdapter.isEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StandardDiagnosis.this);
                    builder.setMessage(R.string.alert_dialog_turn_on_bt).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_dialog_warning_title).setCancelable(false)
                    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Config.playBeep(StandardDiagnosis.this);
                            // Set before the request so a resume that happens while the system
                            // enable prompt is open skips this block; onActivityResult case 2
                            // clears it.
                            mEnablingBT = true;
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 2);
                        }
                    }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Config.playBeep(StandardDiagnosis.this);
                            mSerialService.finishDialogNoBluetooth(StandardDiagnosis.this);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            // state 0: none
            if (mSerialService != null && mSerialService.getState() == 0) {
                // Start the Bluetooth service
                Log.e("Start", "Null" + mEnablingBT);
                // Starts the idle service, then opens the device picker only if the adapter is on;
                // otherwise the enable result opens it.
                mSerialService.start();
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }

            }

            if (mBluetoothAdapter != null) {
                // Allow insecure connections
                mSerialService.setAllowInsecureConnections(true);
            }
        }
    }

    // FormateResponce
    void formmatResponse(Message msg) {
        // msg.arg1 is the number of valid bytes in the buffer, so only that prefix becomes text.
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);

        String dataRecieved = readMessage;
        dataRecieved = dataRecieved.trim();
        // After trimming, the last character is dropped and the rest is split on spaces; "01 83
        // 07>" gives ["01", "83", "07"], and an empty reply gives [""], so index 0 always exists.
        String[] formatedArray = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1)).split(" ");

        // pos stays 0 when no token equals "01", and the check below then fails because
        // formatedArray[0] is not "01".
        int pos = 0;
        for (int i = 0; i < formatedArray.length; i++) {
            if (formatedArray[i].equals("01")) {
                pos = i;
                break;
            }
        }

        // Needs "01" plus at least one token after it, so reading the following token stays inside
        // the array.
        if (formatedArray[pos].equals("01") && pos + 1 < formatedArray.length) {
            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }
            boolean milOn = false;
            int numCodes = 0;

            try {
                // Parses the token after "01" as hex; "83" gives 131, so milOn is true and
                // numCodes is 3. A token that is not hex is caught and both keep their defaults.
                int mil = Integer.parseInt(data.get(1).trim(), 16);
                milOn = (mil & 0x80) == 128;
                numCodes = mil & 0x7f;
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Sends request plus a carriage return, then "03" plus a carriage return, when connected;
     * otherwise starts the enable or device-pick flow. Any exception is swallowed, so a failed
     * send shows nothing.
     */
    public void getData(String request) {
        try {
            // A disabled adapter takes priority: the enable prompt is raised with request code 2
            // and nothing is sent.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mEnablingBT = true;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 2);
            } else if (mSerialService.getState() == 3) {
                String message = request + "\r";
                byte[] send = message.getBytes();
                mSerialService.sends(send);

                // Sent after every request, so each click and each connect puts two commands on
                // the link, the request first.
                String dtcRequest = "03\r";
                byte[] dtcRequestBytes = dtcRequest.getBytes();
                mSerialService.sends(dtcRequestBytes);
                // The toast only depends on the text sent, not on any reply from the device.
                if (message.equals("04\r")) {
                    Toast.makeText(StandardDiagnosis.this, "Success All DTC Cleared.", Toast.LENGTH_LONG).show();
                }

            } else {
                // Not connected: the user is sent to the device picker with request code 1 and the
                // request is not kept for later.
                Toast.makeText(this, "Please Connect Device", Toast.LENGTH_SHORT).show();
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, 1);

            }
        } catch (Exception ex) {
        }
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.what selects the kind of event: 1 state change, 2 bytes read, 4 device name, 5
            // text to show.
            switch (msg.what) {
                // state change
                case 1:

                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 holds the new state; only connected (3) and connecting (2) are acted
                    // on.
                    switch (msg.arg1) {
                        // connected
                        case 3:
                            // Runs getData with the empty command, which sends a bare carriage
                            // return followed by "03".
                            getData(command);
                            Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " " + mConnectedDeviceName, 50).show();
                            break;
                        // connecting
                        case 2:
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();

                            break;
                    }
                    break;
                // data read
                case 2:
                    // Incoming bytes are parsed by formmatResponse; nothing else handles read data
                    // here.
                    formmatResponse(msg);
                    break;
                // device name
                case 4:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;

                // toast message from the service
                case 5:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();

                    break;

            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        // Request code 1 is the device picker and 2 is the Bluetooth enable prompt, matching the
        // startActivityForResult calls above.
        switch (requestCode) {

            // User chose a paired device to connect to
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

            // User enabled bluetooth or not
            case 2:
                // Cleared whatever the answer, so the next onResume may prompt again.
                mEnablingBT = false;
                if (resultCode == Activity.RESULT_OK) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                } else {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(StandardDiagnosis.this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the language is applied before the layout and strings
        // are loaded.
        Config.setLang(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_group);

        mapping();
    }

    /**
     * Caches the row's text view in the row's tag so recycled rows skip findViewById.
     */
    class Viewholder {
        TextView text;
    }

    public class model {
        public String text;

        public model(String text) {
            this.text = text;

        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }

    /**
     * Adds six rows in display order and routes clicks by comparing the clicked row's text with
     * the same string resources.
     */
    void mapping() {
        list = (ListView) findViewById(R.id.list);
        modellist.add(new model(getResources().getString(R.string.autoscan)));
        modellist.add(new model(getResources().getString(R.string.Engine)));
        modellist.add(new model(getResources().getString(R.string.ABS)));
        modellist.add(new model(getResources().getString(R.string.Airbag)));
        modellist.add(new model(getResources().getString(R.string.Autotransmission)));
        modellist.add(new model(getResources().getString(R.string.LiveData)));
        listadapter adapter = new listadapter();
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Config.playBeep(StandardDiagnosis.this);
                // Each branch sends its header string and then starts the next screen straight
                // away, even when getData could not send and opened the device picker instead; ABS
                // and Autotransmission use the header ending in 1, the others the one ending in 0.
                if (modellist.get(position).getText().equals(getResources().getString(R.string.LiveData))) {
                    getData("atsh7e0");
                    startActivity(new Intent(StandardDiagnosis.this, LiveData.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.Engine))) {
                    getData("atsh7e0");
                    startActivity(new Intent(StandardDiagnosis.this, FaultOption.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.ABS))) {
                    getData("atsh7e1");
                    startActivity(new Intent(StandardDiagnosis.this, FaultOption.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.Airbag))) {
                    getData("atsh7e0");
                    startActivity(new Intent(StandardDiagnosis.this, FaultOption.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.Autotransmission))) {
                    getData("atsh7e1");
                    startActivity(new Intent(StandardDiagnosis.this, FaultOption.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.autoscan))) {
                    getData("atsh7e0");
                    startActivity(new Intent(StandardDiagnosis.this, FaultOption.class));
                }

            }
        });
    }

    /**
     * Adapter over modellist; getItem and getItemId are placeholders because the click listener
     * reads modellist directly.
     */
    class listadapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return modellist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewholder holder;
            // A null convertView means no row to reuse, so one is inflated and its holder
            // attached; otherwise the stored holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.systemgroup_raw, null);
                holder = new Viewholder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }

            // Text is set on every bind, so a recycled row never shows the previous row's label.
            holder.text.setText(modellist.get(position).getText());

            return convertView;
        }

    }

}
