/*
 * Shows a menu of seven diagnostic functions and keeps a Bluetooth serial link ready for them. On
 * each resume it shares one BluetoothSerialService through the static BluetoothServiceObject.obj
 * and gives it this screen's handler. If Bluetooth is off it asks to turn it on. It then starts
 * the service and opens the device list, and onActivityResult connects to the chosen address.
 * Tapping a row starts another screen, except the erase row, which asks for confirmation and sends
 * a command through getData. Messages from the service reach mHandlerBT, which parses read data in
 * formmatResponse and shows toasts for connection changes.
 */
package com.brilafen;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.Timer;

public class FunctionMenu extends Activity {
    ListView list;
    /**
     * Rows of the menu in display order. The adapter reads them by position, and the click
     * listener tells them apart by comparing their text with string resources.
     */
    ArrayList<model> modellist = new ArrayList<model>();
    /**
     * Set in onResume from the shared holder, so it is non-null once the first resume has run; the
     * handler, getData and onActivityResult depend on that.
     */
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so it outlives this instance. While it is true, resumes of any FunctionMenu skip the
     * enable prompt and the start and device-list step; the enable result (code 2) sets it back to
     * false.
     */
    private static boolean mEnablingBT;
    /**
     * Static, so the name from the last device-name message is still there for the connected toast
     * on a later instance of this screen.
     */
    private static String mConnectedDeviceName = null;
    Timer t;

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
        if (t != null)
            t.cancel();
    }

    /**
     * Called when the activity is about to start interacting with the user.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // The service is kept in a static holder so the link outlives this activity; the first
        // screen to resume creates it with this screen's handler.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else if (mSerialService != BluetoothServiceObject.obj) {
            // Another screen created or last rebound the service, so this screen takes it over and
            // passes itself and mHandlerBT to setNewHandler.
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);
        }
        // state 3: connected
        if ((mSerialService != null) && (mSerialService.getState() == 3)) {

        } else
            Log.e("msg", mSerialService.getState() + "      null");

        Log.e("BlueTerm", "+ ON RESUME +");

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // No adapter on the device: finishDialogNoBluetooth is called with this screen and
            // nothing else in this method runs.
            mSerialService.finishDialogNoBluetooth(this);
        } else if (!mEnablingBT) {
            // The dialog cannot be cancelled, so the user must choose. Yes sets mEnablingBT and
            // asks the system to enable Bluetooth under request code 2, whose result
            // onActivityResult handles.
            if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_dialog_turn_on_bt).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title).setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Config.playBeep(FunctionMenu.this);
                                mEnablingBT = true;
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Config.playBeep(FunctionMenu.this);
                                // No is treated like a device without Bluetooth.
                                mSerialService.finishDialogNoBluetooth(FunctionMenu.this);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // state 0: no connection
            if ((mSerialService != null) && (mSerialService.getState() == 0)) {
                // Start the Bluetooth services
                Log.e("Start", "Null" + mEnablingBT);
                // start runs only in state 0, so resuming while connecting or connected leaves the
                // link as it is.
                mSerialService.start();

                // The device list opens here only if the adapter is already on; when the enable
                // dialog was just shown, the list is opened later from the code-2 result instead.
                if(mBluetoothAdapter.getState() == mBluetoothAdapter.STATE_ON) {
                    Intent serverIntent = new Intent(FunctionMenu.this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);

                }

            }

            // Reached on each resume where an adapter exists and no enable request is pending.
            if ((mBluetoothAdapter != null)) {
                mSerialService.setAllowInsecureConnections(true);

            }
        }
    }

    // The Handler that gets information back from the BluetoothSerialService
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.what picks the kind of message; arg1 carries the byte count for reads and the
            // new state for state changes.
            switch (msg.what) {
                case 2: // data read
                    formmatResponse(msg);

                    break;
                case 4: // device name
                    // Stored for the toast shown when the state reaches 3.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:

                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    switch (msg.arg1) {
                        case 3: // connected

                            // On reaching state 3 a pending command is sent. It is empty unless
                            // the erase dialog set "04" while not connected; then nothing is sent.
                            getData(command);
                            // Names the device from the last code-4 message, or null if none has
                            // come yet.
                            Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " " + mConnectedDeviceName, 50).show();
                            break;

                        case 2: // connecting
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();
                            break;
                    }
                    break;

                case 5: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Command chosen on this screen and not sent yet. It is sent on the next change to state 3.
     */
    String command = "";

    /**
     * Parses a reply of space-separated hex tokens. Example: "41 01 83 07 >" loses its last
     * character and splits into 41, 01, 83, 07. The first "01" is at 1, so data is ["01", "83"];
     * 0x83 has the 0x80 bit set, so milOn becomes true and mil becomes 3.
     */
    void formmatResponse(Message msg) {
        byte[] readBuf = (byte[]) msg.obj;

        // construct a string from the buffer
        String readMessage = new String(readBuf, 0, msg.arg1);
        readMessage = readMessage.trim();
        // Math.max keeps an empty reply from giving a negative end index.
        readMessage = readMessage.substring(0, Math.max(0, readMessage.length() - 1));
        String[] formatedArray = readMessage.split(" ");
        // pos stays 0 when no token is "01", and the check below then fails because token 0 is not
        // "01".
        int pos = 0;
        for (int j = 0; j < formatedArray.length; j++) {
            if (formatedArray[j].equals("01")) {
                pos = j;
                break;
            }
        }
        // A token must follow the "01" so that the two-step copy below stays in bounds.
        if (formatedArray[pos].equals("01") && pos + 1 < formatedArray.length) {
            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i <= 1; i++) {
                data.add(formatedArray[pos]);
                pos++;
            }

            boolean milOn = false;
            // A token that is not hex makes parseInt throw; the catch ignores it and milOn stays
            // false.
            try {
                int mil = Integer.parseInt(data.get(1).trim(), 16);
                if ((mil & 0x80) == 0x80)
                    milOn = true;
                mil &= 0x7f;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Sends request only in state 3. If the adapter is off it asks to enable it (code 2). If the
     * adapter is on but not connected it opens the device list (code 1).
     */
    public void getData(String request) {
        // A bare "\r" would make the adapter repeat its last command, such as a clear
        if (request.isEmpty()) return;
        // If sends throws, the catch skips clearing command, so the request is sent again on the
        // next change to state 3.
        try {
            if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
                // Set before the request so that onResume, which runs when the system dialog
                // returns, skips its own prompt.
                mEnablingBT = true;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                startActivityForResult(enableIntent, 2);
            } else if (mSerialService.getState() != 3) {
                Toast.makeText(this, "Please Connect Device", Toast.LENGTH_SHORT).show();
                // When called with command, the request stays there and goes out once the chosen
                // device's connection reaches state 3.
                Intent serverIntent = new Intent(FunctionMenu.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, 1);
            } else {
                // Each request gets a trailing carriage return: "04" goes out as the three bytes
                // '0', '4', '\r'.
                String message = request + "\r";

                byte[] send = message.getBytes();
                mSerialService.sends(send);
                // Cleared only after sends returns, so the state-3 handler does not send the same
                // request twice.
                command = "";

                Toast.makeText(this, "Success All DTC Cleared.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * One menu row. Its text is also what the click listener uses to pick an action.
     */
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
     * Kept in each row view's tag so getView can reach the TextView without another lookup.
     */
    class Viewholder {
        TextView text;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mSerialService.connect(device);
                }
                break;
            case 2:
                // Cleared whatever the result, so a later resume prompts again if Bluetooth is
                // still off.
                mEnablingBT = false;
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Intent serverIntent = new Intent(FunctionMenu.this, DeviceListActivity.class);
                    // Bluetooth is now on, so the user goes straight on to picking a device, whose
                    // result comes back as code 1.
                    startActivityForResult(serverIntent, 1);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("BlueTerm", "BT not enabled");
                    // Refused or failed: handled like a device without Bluetooth.
                    mSerialService.finishDialogNoBluetooth(this);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the layout is inflated and before mapping reads its strings.
        Config.setLang(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_menu);
        mapping();
    }

    /**
     * Adds the rows from string resources in the order they appear and binds the adapter. Each
     * click is routed by comparing the row text with the same resources, so a row that matches
     * none does nothing.
     */
    void mapping() {
        list = (ListView) findViewById(R.id.list);
        modellist.add(new model(getResources().getString(R.string.readcode)));
        modellist.add(new model(getResources().getString(R.string.FreezeFrameData)));

        modellist.add(new model(getResources().getString(R.string.EraseCodes)));

        modellist.add(new model(getResources().getString(R.string.LiveData)));
        modellist.add(new model(getResources().getString(R.string.ActiveTest)));
        modellist.add(new model(getResources().getString(R.string.LongCoding)));
        modellist.add(new model(getResources().getString(R.string.OxygenSensors)));

        listadapter adapter = new listadapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                Config.playBeep(FunctionMenu.this);
                // Matching by text means the adds above can be reordered without changing this
                // chain. If two resources had the same text, the earlier branch would always win.
                if (modellist.get(position).getText().equals(getResources().getString(R.string.LiveData))) {
                    startActivity(new Intent(FunctionMenu.this, LiveData.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.ActiveTest))) {
                    startActivity(new Intent(FunctionMenu.this, ActiveTest.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.LongCoding))) {
                    startActivity(new Intent(FunctionMenu.this, LongCoding.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.EraseCodes))) {
                    showEraseDialog();
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.readcode))) {
                    startActivity(new Intent(FunctionMenu.this, ReadFaultCode.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.FreezeFrameData))) {
                    startActivity(new Intent(FunctionMenu.this, FreezFrame.class));
                } else if (modellist.get(position).getText().equals(getResources().getString(R.string.OxygenSensors))) {
                    startActivity(new Intent(FunctionMenu.this, OxygenSensorList.class));
                }
            }
        });

    }

    /**
     * Asks for confirmation before erasing. The dialog cannot be cancelled, so No is the only way
     * to close it without sending.
     */
    void showEraseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FunctionMenu.this);
        builder.setMessage(getResources().getString(R.string.EraseDialogMsg)).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.EraseDialogTitle)).setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept in command until it is sent, so a connection reaching state 3
                        // sends it if it could not go out now.
                        command = "04";
                        getData(command);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Draws modellist rows. getItem and getItemId return null and 0 for every row, so only the
     * position carries meaning.
     */
    class listadapter extends BaseAdapter {
        /**
         * Taken when the adapter is created, which mapping does after setContentView.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return modellist.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Viewholder holder;
            // Only a new row is inflated and given a holder; a recycled row gets its holder back
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R
                        .layout.systemgroup_raw, null);
                holder = new Viewholder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);

            } else {
                holder = (Viewholder) convertView.getTag();
            }
            // Set on every call, because a recycled row still shows the text of the row it showed
            // before.
            holder.text.setText(modellist.get(position).getText());


            return convertView;
        }

    }

}
