/*
 * Polls a second oxygen sensor over the shared Bluetooth serial link and shows its voltage on a
 * gauge and label. On each resume, the service stored in BluetoothServiceObject.obj is created or
 * adopted and given this activity's handler. Polling starts straight away if the link reports
 * state 3; otherwise Bluetooth enabling and device picking run through onActivityResult until a
 * connect leads to state 3. A Timer writes message1 every 100 ms, and formmatResponse turns each
 * what-2 reply into volts. onPause stops the Timer.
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

public class LiveOxygenSensor2 extends Activity {
    public  GaugeView mGaugeView;
    TextView text1;
    int i =0;
    /**
     * Static, so the name from the last what-4 message is shared across instances and used again
     * in the state-3 toast; it stays null until one arrives.
     */
    private static String mConnectedDeviceName = null;
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private static boolean mEnablingBT;
    Timer t;
    /**
     * Sent on each Timer tick with a carriage return added by getData.
     */
    String message1 = "01 151";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygen);
        mapping();
    }
    void mapping()
    {
        mGaugeView = (GaugeView)findViewById(R.id.gauge_view);
        // The gauge reads zero until the first valid reply.
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        text1=(TextView)findViewById(R.id.text1);
        text1.setText("Oxygen Sensor 2");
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
        // With no stored service, a new one is made with this handler and published to the static
        // slot. If a different stored instance exists, it is taken over and setNewHandler routes
        // its messages here. If it is already the held instance, no rebinding happens.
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
            // Any state other than 3 just logs the current value.
            Log.e("msg", mSerialService.getState()+"      null");
        }
        Log.e("BlueTerm", "+ ON RESUME +");
        // A null default adapter means the device has no Bluetooth, so finishDialogNoBluetooth is
        // called and the rest is skipped.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        }
        else if (!mEnablingBT)
        {
            // Guarded by the static mEnablingBT, set when Yes is chosen and cleared when the enable
            // request returns; meanwhile resumes skip the prompt and the start-and-pick steps.
            if ( (mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled()) )
            {
                // The dialog cannot be dismissed without a choice. Because show() returns at once,
                // the start step below still runs on this resume.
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
                                mSerialService.finishDialogNoBluetooth(LiveOxygenSensor2.this);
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
                    // With the adapter still off, the picker is not opened here; the enable result
                    // in onActivityResult opens it once Bluetooth is on.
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
                // Applied on every resume through this branch, ahead of any connect made from the
                // picker result.
                mSerialService.setAllowInsecureConnections(true);
            }
        }
    }
    void sendCommands()
    {
        // A new Timer per call, firing immediately and then every 100 ms. Both onResume and
        // handler state 3 call this, so the Timer already in t is cancelled first; onPause
        // cancels t.
        if (t != null) t.cancel();
        t=new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Executes on the Timer thread. It sends only, and replies come back separately
                // through mHandlerBT.
                getData(message1);
            }
        }, 0, 100);
    }

    // Looks for the PID byte "15" in the reply and shows A / 200 as volts
    void formmatResponse(Message msg)
    {
        byte[] readBuf = (byte[]) msg.obj;
        // Only the first arg1 bytes of obj are valid and decoded, using the default charset.
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved= readMessage;
        // Trimmed before the NO DATA test here, so surrounding whitespace is gone before the last
        // character is dropped.
        dataRecieved=dataRecieved.trim();
        if (!(dataRecieved.contains("NO DATA"))) {
            // Removes the last character, if there is one, so "41 15 80 FF>" becomes "41 15 80 FF".
            dataRecieved=dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1));
            String []formatedArray=dataRecieved.split(" ");
            int pos = 0;
            // Stops at the first "15". With no match, pos remains 0, and the test below rejects
            // the reply because token 0 already failed to match.
            for(int i=0; i<formatedArray.length;i++)
            {
                if(formatedArray[i].equals("15"))
                {
                    pos=i;
                    break;
                }
            }
            // "41 15 80 FF" splits into four tokens with "15" at 1, and 1 + 2 < 4, so data holds
            // [15, 80, FF].
            if(formatedArray[pos].equals("15") && pos + 2 < formatedArray.length)
            {
                ArrayList<String> data = new ArrayList<String>();
                // Needs two tokens after "15"; a reply with fewer is passed over above.
                for(int i=0;i<=2;i++)
                {

                    data.add(formatedArray[pos]);
                    pos++;
                }
                // "80" parses to A = 128. A non-hex token is logged and the reading skipped.
                try {
                    float A=(float)Integer.parseInt(data.get(1).trim(),16);
                    // B is only logged; if it is not hex, the throw still discards the whole
                    // reading.
                    float B=(float)Integer.parseInt(data.get(2).trim(),16);
                    // A = 128 gives 0.64 V, and the full byte range maps to 0 to 1.275 V.
                    float voltage =  A/200;
                    mGaugeView.setTargetValue(voltage);
                    text1.setText(voltage+" Volts\nOxygen Sensor 2");
                    Log.e("DATATATATATATATATAT", "Control module voltage "+A+" "+B+" == "+voltage+data.toString()+" "+(100/128f));
                } catch (NumberFormatException e) {
                    Log.e("BlueTerm", "Not a hex byte: " + data);
                }
            }
        }
        else
        {
            // The label changes but the gauge keeps its previous target.
            text1.setText("DATA NOT AVAILABLE");
        }

    }
    /**
     * Appends a carriage return and writes the bytes to the shared service. Every exception, a
     * null service included, is caught and discarded, so a failing tick sends nothing and polling
     * continues.
     */
    public void getData(String message1) {
        try
        {
            String message =message1 + "\r";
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
                            // Begins polling as soon as a connection completes, even while this
                            // screen stays in front.
                            sendCommands();
                            Toast.makeText(LiveOxygenSensor2.this.getApplicationContext(), "2131296365 " + mConnectedDeviceName,50).show();
                            break;
                        case 2:
                            Toast.makeText(LiveOxygenSensor2.this.getApplicationContext(), "connecting",50).show();
                            break;
                    }
                    break;

                case 2:
                    formmatResponse(msg);
                    break;
                case 4:
                    // Saved statically so later connected toasts include it.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(LiveOxygenSensor2.this.getApplicationContext(), getString(R.string.toast_connected_to)+ " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(LiveOxygenSensor2.this.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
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
                    // The address returned in the picker extras becomes a device through
                    // getRemoteDevice and is handed to connect; its state-3 message then starts
                    // the Timer.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mSerialService.connect(device);
                }
                break;
            case 2:
                // Reset whether or not Bluetooth was enabled, so the next resume runs the guarded
                // steps again. A refusal ends via finishDialogNoBluetooth, and success opens the
                // picker with request code 1.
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
