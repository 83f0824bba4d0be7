/*
 * Shows a live reading for one oxygen sensor on a gauge and a text label, fed over a Bluetooth
 * serial link that is shared with other screens. onResume adopts or creates the serial service
 * held in BluetoothServiceObject.obj and points its messages at mHandlerBT. If the link is already
 * connected, polling starts at once; otherwise the Bluetooth enable prompt and the device picker
 * may be shown. Polling is a Timer that sends message1 every 100 ms. Messages with what 2 reach
 * the handler and are parsed by formmatResponse into volts, and onActivityResult carries the
 * enable and pick results on to connect.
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

public class LiveOxygenSensor1 extends Activity {
    /**
     * Static, so the name from the last what-4 message outlives this instance and is reused in the
     * state-3 toast; it is null until such a message arrives.
     */
    private static String mConnectedDeviceName = null;
    public  GaugeView mGaugeView;
    TextView text1;
    int i =0;
    BluetoothSerialService mSerialService = null;
    private static boolean mEnablingBT;
    private BluetoothAdapter mBluetoothAdapter = null;
    Timer t;
    /**
     * Command text written on every Timer tick; getData appends a carriage return before sending
     * it.
     */
    String message1 = "01 141";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygen);
        mapping();
    }
    void mapping()
    {
        mGaugeView = (GaugeView)findViewById(R.id.gauge_view);
        // The needle sits at zero until the first reply is parsed.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        text1=(TextView)findViewById(R.id.text1);
        text1.setText("Oxygen Sensor 1");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded","Servive Unbinded");
        if (t!= null)
        {
            t.cancel();
        }
    }
    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service lives in the static BluetoothServiceObject.obj. If none exists, one is built
        // with this handler and stored there. If one exists but is not the one held here, it is
        // adopted and setNewHandler sends its messages to this activity. If it already equals
        // mSerialService, nothing is rebound.
        if(BluetoothServiceObject.obj == null){
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        }
        else if(mSerialService != BluetoothServiceObject.obj){
            mSerialService = BluetoothServiceObject.obj;
            mSerialService.setNewHandler(this, mHandlerBT);
        }
        // 3 = connected
        if(mSerialService != null && mSerialService.getState() == 3){
            sendCommands();

        }
        else{
            // Reached when the state is anything but 3; only the current state is logged.
            Log.e("msg", mSerialService.getState()+"      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");
        // getDefaultAdapter returns null on hardware without Bluetooth, and then
        // finishDialogNoBluetooth is called and every other step is skipped.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        }
        else if (!mEnablingBT)
        {
            // This block runs only while mEnablingBT is false. That flag is static; it is set when
            // Yes is tapped and cleared when the enable request returns, and meanwhile the prompt
            // and the start-and-pick steps are skipped.
            if ( (mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled()) )
            {
                // setCancelable(false) means the dialog must be answered with Yes or No. show()
                // does not block, so the start step below still runs in the same resume while the
                // dialog is open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_dialog_turn_on_bt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title)
                        .setCancelable( false )
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mEnablingBT = true; // Turn on BT - Bluetooth
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent,2);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSerialService.finishDialogNoBluetooth(LiveOxygenSensor1.this);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            if (mSerialService != null)
            {
                // Only if the state is none (0), do we know that we
                // haven't started already
                if (mSerialService.getState() == 0)
                {
                    Log.e("Start", "Null"+mEnablingBT);
                    // Start the Bluetooth service
                    mSerialService.start();
                    // The device list opens here only when the adapter is already on. With
                    // Bluetooth off, the list is opened instead from the request-code-2 result in
                    // onActivityResult.
                    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        Intent serverIntent = new Intent(
                                this,
                                DeviceListActivity.class);
                        startActivityForResult(serverIntent,
                                1);
                    }
                }
            }
            if (mBluetoothAdapter != null) {
                // Set on each resume that reaches this branch, so it is in place before
                // onActivityResult calls connect.
                mSerialService.setAllowInsecureConnections(true);
            }
        }
    }
    void sendCommands()
    {
        // Each call cancels the Timer in t and makes a new one that fires at 0 ms and then every
        // 100 ms. Both onResume and state 3 in the handler call this, and onPause cancels t.
        if (t != null) t.cancel();
        t=new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {

                // Runs on the Timer's own background thread. It only writes the command, and the
                // reply is handled later through mHandlerBT.
                getData(message1);
            }
        }, 0, 100);
    }

    // Looks for the PID byte "14" in the reply and shows A / 200 as volts
    void formmatResponse(Message msg)
    {
        // arg1 holds the count of valid bytes in obj, and only that many are decoded with the
        // platform default charset.
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved= readMessage;
        // A reply containing NO DATA only changes the label; the gauge keeps its last value.
        if (!(dataRecieved.contains("NO DATA"))) {
            dataRecieved=dataRecieved.trim();
            // Drops the last character after trimming, so "41 14 80 FF>" becomes "41 14 80 FF".
            dataRecieved=dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
            String []formatedArray=dataRecieved.split(" ");
            // Only the first "14" token is used. If none is found, pos stays 0 and the check below
            // fails, because token 0 was already compared and did not match.
            int pos = 0;
            for(int i=0; i<formatedArray.length;i++)
            {
                if(formatedArray[i].equals("14"))
                {
                    pos=i;
                    break;
                }
            }
            // For "41 14 80 FF" the tokens are [41, 14, 80, FF], pos is 1, and 1 + 2 < 4 holds, so
            // data becomes [14, 80, FF].
            if(formatedArray[pos].equals("14") && pos + 2 < formatedArray.length)
            {
                ArrayList<String> data = new ArrayList<String>();
                // Takes the PID token and the two after it; a reply cut shorter is passed over
                // above.
                for(int i=0;i<=2;i++)
                {

                    data.add(formatedArray[pos]);
                    pos++;
                }
                // Hex byte after the PID: "80" gives A = 128. A non-hex token is logged and the
                // reading skipped.
                try {
                    float A=(float)Integer.parseInt(data.get(1).trim(),16);
                    // B is parsed and logged but never enters the value; a non-hex B still throws
                    // and skips the reading.
                    float B=(float)Integer.parseInt(data.get(2).trim(),16);
                    // With A = 128 this gives 0.64 V. A from 0 to 255 spans 0 to 1.275 V.
                    float voltage =  A/200;
                    mGaugeView.setTargetValue(voltage);
                    text1.setText(voltage+" Volts\nOxygen Sensor 1");
                    Log.e("DATATATATATATATATAT", "Control module voltage "+A+" "+B+" == "+voltage+data.toString()+" "+(100/128f));
                } catch (NumberFormatException e) {
                    Log.e("BlueTerm", "Not a hex byte: " + data);
                }
            }
        }
        else
        {
            text1.setText("DATA NOT AVAILABLE");
        }

    }
    /**
     * Adds a carriage return and writes the bytes through the shared service. Any exception,
     * including one from a null service, is caught and ignored, so that tick sends nothing and the
     * Timer goes on.
     */
    public void getData(String message1) {
        try
        {
            String message = message1 + "\r";
            byte[] send = message.getBytes();
            mSerialService.sends(send);
        }
        catch (Exception e) {

        }
    }
    // what: 1 = state change, 2 = read, 4 = device name, 5 = toast
    private final Handler mHandlerBT = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3:
                            // Restarts polling, so a connection made after the device pick begins
                            // sending readings without another resume.
                            sendCommands();
                            Toast.makeText(LiveOxygenSensor1.this.getApplicationContext(), "2131296365 " + mConnectedDeviceName,50).show();
                            break;
                        case 2:
                            Toast.makeText(LiveOxygenSensor1.this.getApplicationContext(), "connecting",50).show();
                            break;
                    }
                    break;

                case 2:
                    formmatResponse(msg);
                    break;
                case 4:
                    // Kept in the static field, so later state-3 toasts repeat this name.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(LiveOxygenSensor1.this.getApplicationContext(), getString(R.string.toast_connected_to)+ " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(LiveOxygenSensor1.this.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    // requestCode: 1 = connect device, 2 = enable Bluetooth
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked device's address comes back in the result extras. getRemoteDevice
                    // turns it into a device for connect, and the resulting state-3 message then
                    // starts polling.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mSerialService.connect(device);
                }
                break;
            case 2:
                // Cleared on either outcome, so the next resume runs the prompt and start steps
                // again. A refusal goes to finishDialogNoBluetooth, and success opens the device
                // list with request code 1.
                mEnablingBT = false;
                if (resultCode != Activity.RESULT_OK)
                {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);
                }
                else
                {
                    Intent serverIntent = new Intent(
                            this,
                            DeviceListActivity.class);
                    startActivityForResult(serverIntent,
                            1);
                }
                break;
        }
    }

}
