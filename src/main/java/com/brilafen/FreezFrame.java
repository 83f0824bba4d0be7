/*
 * Shows four freeze-frame values read over a Bluetooth serial link. onResume creates or adopts the
 * service held in BluetoothServiceObject.obj and points its messages at mHandlerBT; once the link
 * reports state 3, sendCommands starts a timer that writes one request every 1.5 s. Each reply
 * comes back as a handler message with what 2, and formmatResponse finds the PID pair in it,
 * decodes the bytes that follow and writes the text into the matching TextView. onPause stops the
 * timer, and onActivityResult connects to the device chosen in DeviceListActivity or handles the
 * enable-Bluetooth result.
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
import android.widget.TextView;
import android.widget.Toast;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FreezFrame extends Activity{


    /**
     * Static, so the name outlives one activity instance; it is set by the what 4 message and
     * shown in the state 3 toast.
     */
    private static String mConnectedDeviceName = null;
    TextView shortbank1;
    TextView shortbank2;
    TextView longbank1;
    TextView longbank2;

    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Index into requests, advanced only on the Timer thread inside sendCommands.
     */
    int loopCount=0;
    /**
     * Replaced on each sendCommands call and cancelled in onPause, so at most one polling timer
     * runs per activity.
     */
    Timer t;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freez_frame);
        mapping();

    }
    /**
     * Binds the four views and fills them with NODATA placeholders, which stay until a matching
     * reply is decoded.
     */
    void mapping(){
        shortbank1=(TextView)findViewById(R.id.shortbank1);
        shortbank2=(TextView)findViewById(R.id.shortbank2);
        longbank1=(TextView)findViewById(R.id.longbank1);
        longbank2=(TextView)findViewById(R.id.longbank2);
        shortbank1.setText(getResources().getString(R.string.DTCthatcauseFreezFrame)+getResources().getString(R.string.NODATA));
        longbank1.setText(getResources().getString(R.string.EngineCoolantTemperature)+getResources().getString(R.string.NODATA));
        shortbank2.setText("Engine RPM"+getResources().getString(R.string.NODATA));
        longbank2.setText("Vehicle Speed Sensor"+getResources().getString(R.string.NODATA));
    }
    /**
     * Each entry is "02 <PID> 00"; formmatResponse looks for the "<PID> 00" pair in replies, and
     * the wrap in sendCommands depends on there being four entries.
     */
    String requests[]={"02 02 00","02 05 00","02 0C 00","02 0D 00"};
    /**
     * Dispatches service messages on msg.what: 1 is a state change with the state in arg1, 4
     * carries the device name, 5 a toast text, and 2 the received bytes.
     */
    private final Handler mHandlerBT = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 2:
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();
                            break;
                        case 3:
                            // State 3 means connected, so polling starts here if the link came up
                            // after onResume.
                            sendCommands();
                            Toast.makeText(getApplicationContext(), "2131296365 " + mConnectedDeviceName, 50).show();
                            break;
                    }
                    break;
                case 4:
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(),msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                //FOR RECEIVE DATA
                case 2:
                    formmatResponse(msg);
                    break;
            }

        }
    };
    @Override
    public synchronized void onResume() {
        super.onResume();
        Config.setLang(this);
        // The service is kept in a static holder, so a new one is made only when none exists yet.
        if(  BluetoothServiceObject.obj==null) {

            mSerialService = new BluetoothSerialService(FreezFrame.this, mHandlerBT);

            BluetoothServiceObject.obj=mSerialService;

        }
        else{
            // Adopting another activity's service needs the handler swapped, or replies would keep
            // going to the old handler.
            if(mSerialService!=BluetoothServiceObject.obj){
                mSerialService=BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);


            }

        }
        // If the link is already up, polling starts at once; otherwise it waits for the state 3
        // message in mHandlerBT.
        if(mSerialService!=null && mSerialService.getState()==3)
        {
            sendCommands();
        }
        else{

            Log.e("msg",mSerialService.getState()+"      null");
        }

        Log.e("BlueTerm", "+ ON RESUME +");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);
        } else {
            // mEnablingBT is static; "yes" sets it and the enable result (REQUEST_ENABLE_BT) clears
            // it, so only resumes while that request is pending skip the prompt and the block below.
            if (!mEnablingBT) {

                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.alert_dialog_turn_on_bt)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_warning_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mEnablingBT = true;
                                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableIntent, 2);
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mSerialService.finishDialogNoBluetooth(FreezFrame.this);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }


                // State 0 means idle: the service is started, and the device picker opens only
                // when the adapter is already on; otherwise the REQUEST_ENABLE_BT result opens it.
                if (mSerialService != null && mSerialService.getState() == 0) {
                    Log.e("Start", "Null" + mEnablingBT);
                    mSerialService.start();
                    if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON){
                        Intent serverIntent = new Intent(this,DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    }
                }
                if (mBluetoothAdapter != null) {

                    mSerialService.setAllowInsecureConnections(true);

                }
            }
        }
    }

    private static boolean mEnablingBT;

    private static final int REQUEST_CONNECT_DEVICE = 1;

    private static final int REQUEST_ENABLE_BT = 2;
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded", "Servive Unbinded");
       if (t != null) {
            t.cancel();
        }
    }
    /**
     * Each call sends one request every 1.5 s, cycling through requests. loopCount is kept across
     * pauses, so the cycle resumes where it stopped.
     */
    void sendCommands(){
        if (t != null) t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                getData(requests[loopCount]);
                loopCount++;
                // Wraps at 4 to match the length of requests.
                if (loopCount == 4) loopCount = 0;
            }
        }, 0, 1500);
    }
    /**
     * Decodes one reply. Example: tokens "42 05 00 7B" give a match at index 1, data becomes [05,
     * 00, 7B], and the coolant branch shows 123 - 40 = 83°C.
     */
    void formmatResponse(Message msg){
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved=readMessage;
        dataRecieved=dataRecieved.trim();
        // Drops the final character of the trimmed text; Math.max keeps the end index at 0 for an
        // empty reply.
        dataRecieved=dataRecieved.substring(0, Math.max(0, dataRecieved.length()-1));
        String formatedArray[]=dataRecieved.split(" ");
        try{
            //AVENDO FORMATEDARRAY COM O TAMANHO DA RESPOSTA. É CRIADO UM LOOP PARA PERCORRER O FORMATEDARRAY E VERIFICAR SE ENCONTRA ALDUM RESULTA COM O PID 00
            //POR ESEMPIO: 02 02 00 DTC AS SEGUINDES,  05 00 PARA ENGINE COOLANT TEMPERATURE ES SO COMPARR CADA STRING E CONCATENAR EL SIGUINTE ELEMENTO COM 00. SE ENCONTROU APONTAR O INDEX
            int pos = 0;
            for(int i=0;i<formatedArray.length;i++){
                // The i+1 check stops the pair lookup from reading past the array; if nothing
                // matches, pos stays 0 and the data starts at the first token.
                if (i+1 < formatedArray.length && ((formatedArray[i] + " " + formatedArray[i + 1]).equals("02 00") ||
                        (formatedArray[i] + " " + formatedArray[i + 1]).equals("05 00") ||
                        (formatedArray[i] + " " + formatedArray[i + 1]).equals("0C 00") ||
                        (formatedArray[i] + " " + formatedArray[i + 1]).equals("0D 00"))) {
                    Log.e("LOOP CAUTE", "-----> " + formatedArray[i] + " " + formatedArray[i + 1] + " at " + i);
                    pos=i;

                    break;
                }
            }
            // With fewer than two tokens this line throws; the catch below then leaves all views
            // unchanged.
            Log.e("FOUND","FOUND "+formatedArray[pos]+" "+formatedArray[pos+1]+" Position "+pos);
            ArrayList<String> data=new ArrayList<String>();
            // data holds the matched PID, the frame byte and the value bytes, so the values are
            // always at indexes 2 and 3.
            for(int i=pos;i<formatedArray.length;i++){
                data.add(formatedArray[i]);
            }
            Log.e("DATA GAIN",data.toString());
            //PEGAR O VALOR NO 3º LUGAR NO ARRYLIST
            //02 00	DTC that causes the required freeze frame data storage
            // os 2 primeiros bits do 3º palavra dão a letra (0 = P, 1 = C, 2 = B, 3 = U), os bits restantes viram os digitos hexadecimais do DTC
            if(data.get(0).equals("02")){
                // Example: bytes 01 and 33 give 00000001 and 00110011; the fields 00, 00, 0001,
                // 0011 and 0011 become P, 0, 1, 3 and 3, giving P0133.
                String first=hexToBin(data.get(2).trim());
                String second=hexToBin(data.get(3).trim());
                Log.e("BINARY ",data.get(2).trim()+": "+first +"  "+first.length()+" | "+data.get(3).trim()+": "+second+" "+second.length());
                String firstChar=first.substring(0,2);
                String secondChar=first.substring(2,4);
                String thirdChar=first.substring(4,8);
                String forthChar=second.substring(0,4);
                String fifthChar=second.substring(4,8);
                Log.e("DATA SPLIT",firstChar+" - "+secondChar+" - "+thirdChar+" - "+forthChar+" - "+fifthChar+" END");
                String resultCode="";
                if(binToHex(firstChar).equals("0")){
                    resultCode+="P";
                }else if(binToHex(firstChar).equals("1")){
                    resultCode+="C";
                }else if(binToHex(firstChar).equals("2")){
                    resultCode+="B";
                }else if(binToHex(firstChar).equals("3")){
                    resultCode+="U";
                }
                resultCode=resultCode+binToHex(secondChar)+binToHex(thirdChar)+binToHex(forthChar)+binToHex(fifthChar);
                shortbank1.setText("DTC that cause Freez Frame\n"+resultCode);
            }

            //05 00	Engine Coolant Temperature °C = (value 1) -40	...
//            o 3º palavra – 40
            if(data.get(0).equals("05")){
                // Example: 7B is 123, and 123 - 40 = 83°C.
                int resData=Integer.parseInt(data.get(2).trim(),16)-40;
                longbank1.setText("Engine Coolant Temperature\n"+resData+"°C");
            }
            //0C 00	Engine RPM ((256 * value 1) + value 2)/4	rpm
            if(data.get(0).equals("0C")){
                int A=Integer.parseInt(data.get(2).trim(),16);
                int B=Integer.parseInt(data.get(3).trim(),16);
                // The division is done in int before the float conversion, so quarters are
                // dropped: 1A F8 gives (26*256 + 248)/4 = 1726, shown as 1726.0 rpm.
                float RPM=((A*256)+B)/4;
                shortbank2.setText("Engine RPM\n"+RPM+" rpm");
            }
            //0D 00	Vehicle Speed Sensor value 1 km/h n/a n/a
//            o 3º palavra
            if(data.get(0).equals("0D")){
                // A single byte read straight as km/h, for example 3C gives 60 km/h.
                int resData=Integer.parseInt(data.get(2).trim(),16);
                longbank2.setText("Vehicle Speed Sensor\n"+resData+" km/h");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Converts a bit string to upper-case hex without padding, for example 0011 to 3 and 1010 to
     * A.
     */
    String binToHex(String s){
        String hexStr=Integer.toString(Integer.parseInt(s, 2), 16).toUpperCase();
        System.out.println("Result "+hexStr);
        return hexStr;
    }
    /**
     * Pads the binary form to at least 8 bits, for example 01 to 00000001, so the fixed substrings
     * in formmatResponse hold; longer input is not cut.
     */
    static String hexToBin(String s) {
        String preBin=new BigInteger(s, 16).toString(2);
        Integer length=preBin.length();
        if(length<8){
            for(int i=0;i<8-length;i++){
                preBin="0"+preBin;
            }
        }
        return preBin;
    }
    public void getData(String request) {

        try {

            // Each command is terminated with a carriage return.
            String message = request+ "\r";
            byte[] send = message.getBytes();
            // Any exception from the send is swallowed, so a dropped link only shows up as views
            // that stop updating.
            mSerialService.sends(send);

        } catch (Exception e) {

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            // The picker returns the chosen device address, and the connect result arrives later
            // as a state-change message.
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the MAC address of the device
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mSerialService.connect(device);
                }
                break;
            case REQUEST_ENABLE_BT:
                // Cleared on either result so the next onResume can show the enable prompt again.
                mEnablingBT = false;
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // The BT has been enabled, launch the DeviceListActivity to choose the device
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.d("BlueTerm", "BT not enabled");
                    // Both a refusal and an error end in the no-Bluetooth dialog.
                    mSerialService.finishDialogNoBluetooth(this);
                }
        }
    }

}
