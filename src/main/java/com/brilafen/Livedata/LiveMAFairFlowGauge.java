/*
 * Shows two live gauges fed by OBD-II replies read over a Bluetooth serial link. A spinner beside
 * each gauge sets the request string to send and a numeric selection code; the code decides which
 * parsed values reach that gauge. Once the shared serial service reports state 3, the handler
 * starts setATflags, which hands over to sendCommands; after that a timer keeps sending both
 * request strings through getData. Each reply comes back through mHandlerBT to formmatResponse,
 * which works out the value and moves the gauges. The Timer field t is shared, so each scheduler
 * cancels the previous timer before it starts its own.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilafen.Graph_live_data;
import com.brilafen.R;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import io.sule.gaugelibrary.GaugeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
 Activity used to present live ECU sensor values as gauges
 */
public class LiveMAFairFlowGauge  extends Activity {


  /**
   * The two gauges. mGaugeView is paired with spinner1 and text1, and gauge_view1 with spinner2;
   * formmatResponse only moves a gauge when its spinner's selection code matches the reply.
   */
  public GaugeView mGaugeView ;
 public GaugeView gauge_view1   ;
    Button  graph1 , graph2;
    Spinner spinner1 , spinner2 ;
    TextView text1 , text2 ;
    /**
     * Labels loaded from the option string array. Both spinners use them, and both selection
     * listeners compare them against fixed label texts.
     */
    String[] data;
    /**
     * The single active Timer. onResume, setATflags and sendCommands each replace it, so at most
     * one of their polling schedules stays live through this field.
     */
    Timer t ;

    /**
     * Static, so it outlives the activity instance. It is true while the system enable-Bluetooth
     * request is open; onResume skips its enabled check and its service start until
     * onActivityResult clears it.
     */
    private static boolean mEnablingBT;
    /**
     * Set from the message-4 bundle and shown in the later connection toasts.
     */
    private static String mConnectedDeviceName = null;
    /**
     * Index into setATflags' command array. It is never reset except when a retry round ends, so
     * it carries across calls.
     */
    int i =0 ;
    /**
     * Selection codes hold the PID as a decimal number: 12 = 0x0C, 15 = 0x0F, 93 = 0x5D, 10 =
     * 0x0A. spinner1 starts at 12, and sp2Selected stays 0 until spinner2 reports a selection.
     */
    int sp1Selcted  = 12 ;
    int sp2Selected ;
    BluetoothSerialService mSerialService = null;
    private BluetoothAdapter mBluetoothAdapter = null;

 /**
  * Request strings passed to getData on every poll; the spinner listeners replace them from the UI
  * thread.
  */
 String message1 = "01 101", message2 = "01 101" ;


   /**
    * Number of extra rounds through the AT command list in setATflags. At 0 the first tick hands
    * over to sendCommands at once.
    */
   int RETRY_COUNT = 0;

    /**
     * Handler to Manage mSerialService callback
     */
    private final Handler mHandlerBT = new Handler() {


        // Dispatches on msg.what: 1 is a state change (arg1 2 shows a toast, arg1 3 starts the AT
        // setup), 2 carries reply bytes, 4 carries the device name and 5 carries a toast text.
        // Other values are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    switch (msg.arg1) {
                        case 2:

                            Toast.makeText(getApplicationContext(), "connecting", 50).show();

                            break;
                        // State 3 is the one treated as connected elsewhere, so the adapter setup
                        // and polling start here.
                        case 3:
                        setATflags();

                            Toast.makeText(getApplicationContext(), getString(R.string.title_connecting) + " " + mConnectedDeviceName, 50).show();

                            break;
                    }
                    break;
                // msg.obj holds the byte buffer and msg.arg1 its valid length, and formmatResponse
                // reads both.
                case 2:
                    formmatResponse(msg);

                    break;
                case 4:
                    // Stored in the static field, so later toasts from any instance use this name.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to)
                            + " "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };
    /**
     * Binds the views, resets both gauges to 0 and installs the listeners. It must run after
     * setContentView, because findViewById needs the inflated layout.
     */
    void  mapping()
    {
        mGaugeView = (GaugeView)findViewById(R.id.gauge_view);
        gauge_view1 = (GaugeView)findViewById(R.id.gauge_view1);
        graph1 = (Button)findViewById(R.id.graph1);
        graph2 = (Button)findViewById(R.id.graph2);
        mGaugeView.setTargetValue(Float.parseFloat("0"));
        gauge_view1.setTargetValue(Float.parseFloat("0"));

        spinner1 = (Spinner)findViewById(R.id.spinner1);
        spinner2 = (Spinner)findViewById(R.id.spinner2);
        text1 = (TextView)findViewById(R.id.text1);
        text2 = (TextView)findViewById(R.id.text2);
        data = getResources().getStringArray(R.array.option);

        // One adapter serves both spinners, so they always offer the same list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, data);
        spinner1.setAdapter(adapter);
        spinner2.setAdapter(adapter);

        // Both buttons open the same graph screen; neither passes any extra data.
        graph1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(),Graph_live_data.class));
            }
        });
        graph2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(),Graph_live_data.class));
            }
        });


        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int position,long arg3) {

                // Matches the chosen label and sets the text, the request and the selection code
                // together. A label outside these four leaves all three unchanged.
                if(data[position].equals("RPM")){
                    text1.setText("RPM");
                    message1 = "01 101\r";
                    sp1Selcted = 12 ;

                }
                else if(data[position].equals("Tempreture")){
                    text1.setText("Tempreture");
                    message1 = "01 0F\r";
                    sp1Selcted = 15 ;

                }
               else if(data[position].equals("Injection Quality")){
                    text1.setText("Injection Quality");
                    message1 = "01 5D\r";
                    sp1Selcted = 93 ;

                }
                else if(data[position].equals("Pressure")){
                    text1.setText("Pressure");
                    message1 = "01 0A\r";
                    sp1Selcted =  10;

                }

            }

            // Only the label is reset; message1 and sp1Selcted keep their last values.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                text1.setText("RPM");

            }
        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int position,long arg3) {

                // Same mapping for the second gauge. The RPM choice here sends "01 0C\r" and uses
                // code 12.
                if(data[position].equals("RPM")){
                    text2.setText("RPM");
                    message2 = "01 0C\r";
                    sp2Selected = 12 ;


                }
                else if(data[position].equals("Tempreture")){
                    text2.setText("Tempreture");
                    message2 = "01 0F\r";
                    sp2Selected = 15 ;

                }
                else if(data[position].equals("Injection Quality")){
                    text2.setText("Injection Quality");
                    message2 = "01 5D\r";
                    sp2Selected = 93 ;

                }
                else if(data[position].equals("Pressure")){
                    text2.setText("Pressure");
                    message2 = "01 0A\r";
                    sp2Selected =  10;

                }

            }

            // Only the label changes; message2 and sp2Selected stay as they were.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                text2.setText("Tempreture");

            }
        });




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maf_guage);

         // Views must be bound before onResume, because later handler messages write to them.
         mapping();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Set configuration
        Config.setLang(this);

        // The service is shared through the static holder. The first activity creates it, and
        // later ones adopt it and point its callbacks at their own handler.
        if (BluetoothServiceObject.obj == null){
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else {
            // The reference check keeps the handler from being swapped again when this activity
            // resumes with the service it already holds.
            if (mSerialService != BluetoothServiceObject.obj) {
                mSerialService = BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);
            }
        }
        // Polls both selected messages every 100 ms, but only while the service reports state 3,
        // the state treated as connected. When the state changes, the task stops and onResume runs
        // once on the UI thread.
        if (mSerialService != null && mSerialService.getState() == 3){
                    // poll the selected PIDs while connected
                    if (t != null) t.cancel();
                    // t is cancelled first, so a second resume while connected does not leave two
                    // 100 ms pollers sending at once.
                    t =new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(mSerialService.getState() ==  3){
                                getData(message1,message2);

                            }
                            else{
                                cancel(); runOnUiThread(new Runnable() { public void run() { onResume(); } });
                            }


                        }
                    }, 0, 100);

        }
        else{
            // Reached whenever the state is not 3; it only logs the current state.
            Log.e("msg",mSerialService.getState() + "      null");

        }
        Log.e("BlueTerm", "+ ON RESUME +");
        // getDefaultAdapter returns null on hardware without Bluetooth, which ends the screen
        // through the service's dialog.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            mSerialService.finishDialogNoBluetooth(this);
        }
        else {
            // All checks below run only when no enable request is pending.
            if (!mEnablingBT) { // If we are turning on the BT we cannot check if it's enable
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(R.string.alert_dialog_turn_on_bt)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_warning_title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.alert_dialog_yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Set before the system request starts;
                                                // onActivityResult request 2 resets it whatever the
                                                // result.
                                                mEnablingBT = true;
                                                Intent enableIntent = new Intent(
                                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(enableIntent,
                                                        2);
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.alert_dialog_no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSerialService.finishDialogNoBluetooth(LiveMAFairFlowGauge.this);
                                            }
                                        }
                                );
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                if (mSerialService != null) {
                    // State 0 is treated as idle: the service is started and, only if the radio is
                    // already on, the device picker opens with request code 1.
                    if (mSerialService.getState() == 0) {
                        Log.e("Start", "Null"+mEnablingBT);
                        mSerialService.start();
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                        {
                        Intent serverIntent = new Intent(this, DeviceListActivity.class);
                        startActivityForResult(serverIntent, 1);}
                    }
                }
                if (mBluetoothAdapter != null) {
                    // Called on every resume that gets past the enabling check.
                    mSerialService.setAllowInsecureConnections(true);
                }
            }
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Servive Unbinded","Servive Unbinded");
        // Cancels the timer held in t. Each of onResume, setATflags and sendCommands cancels t
        // before replacing it with a new one.
        if(t!=null){t.cancel();}
    }

    /**
     * Runs after the setup phase and sends both requests every 1500 ms until t is replaced or
     * cancelled. It is synchronized with onResume, but the timer task itself calls getData on the
     * timer thread.
     */
    synchronized void sendCommands(){


     if (t != null) t.cancel();
     t= new Timer();

        t.schedule(new TimerTask() {
            @Override
            public void run() {

                getData(message1,message2);

            }
        }, 0, 1500);

    }


    /**
     * Sends the AT command list one entry per 500 ms tick. Each round takes seven ticks, and
     * RETRY_COUNT counts down the rounds. When it reaches 0, the current timer stops and
     * sendCommands takes over. At the initial RETRY_COUNT of 0, the first tick does this at once,
     * so no command is sent.
     */
    void setATflags(){

        final  String [] commands = {"ATD" , "ATZ" , "AT E0" ,  "AT L0" ,"AT S0" , "AT H0" ,"AT SP 0"};
        if (t != null) t.cancel();
        t= new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                if(RETRY_COUNT!=0){
                if(i<commands.length){

                    mSerialService.sendText(commands[i]+""+13);
                    i++;
                }
                else{

                    // Ends a round: i is rewound to 0 and RETRY_COUNT drops by one, so the next
                    // ticks send the list again from the start.
                    if(RETRY_COUNT!=0){
                        i =0;
                        RETRY_COUNT--;
                    }

                }}
                else{
                     // Cancels whatever t holds at this moment, normally this timer, before
                     // sendCommands assigns a new one.
                     t.cancel();

                    sendCommands();
                }

            }
        }, 0, 500);

    }



    /**
     * Parses one ELM-style reply and moves the gauges. The buffer holds msg.arg1 valid bytes.
     * After trimming, the last character, if there is one, is dropped.
     */
    void formmatResponse(Message msg){
        // PID, B and C are filled only by the two- and three-token branches below; if those don't
        // match, they stay 0.
        int PID = 0, B = 0, C = 0;

        byte[] readBuf = (byte[]) msg.obj;
        // construct a string from the valid bytes in the buffer
        String readMessage = new String(readBuf, 0, msg.arg1);
        String dataRecieved= readMessage;
        dataRecieved = dataRecieved.trim();
        dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length()-1));
        // Tokens come from a single space split, so double spaces give empty tokens. An empty
        // reply gives one empty token, which keeps formatedArray[pos] in bounds at pos 0.
        String formatedArray[] = dataRecieved.split(" ");
        int pos = 0;
        int i = 0;

          // Finds the first "10" or "0D" token right after the "41" reply byte, so a data byte of the
          // same value is passed over. If there is none, pos stays 0, so only token 0 is tested below.
          for( i =1; i<formatedArray.length; i++)
          {
              if((formatedArray[i].equals("10") || formatedArray[i].equals("0D")) && formatedArray[i - 1].endsWith("41"))
              {
                  pos = i;
                  break;
              }
          }
        // A "10" token starts a three-token group: marker, A, B. The value is (A*256+B)/100 g/s,
        // the OBD-II MAF formula. For example "10 01 F4" gives (1*256+244)/100 = 5.0. A group cut
        // short is passed over.
        if(formatedArray[pos].equals("10") && pos + 2 < formatedArray.length)
        {
            ArrayList<String> data = new ArrayList<String>();
            for(int l = 0; l<=2; l++ , pos++)
            {
                data.add(formatedArray[pos]);
            }

            int A =  Integer.parseInt(data.get(1).trim(), 16);
            int B1 =  Integer.parseInt(data.get(2).trim(), 16);

            float airFlow = ((A*256)+B1)/100f;
            // The first gauge gets the airflow regardless of its selection. Only code 12 also
            // updates text1, and only sp2Selected 12 moves the second gauge. A "0D" marker found
            // by the loop matches neither branch here.
            mGaugeView.setTargetValue(airFlow);
            if(sp1Selcted == 12){
                mGaugeView.setTargetValue(airFlow);
              text1.setText(airFlow+" grams/sec"+ "\nMAF air flow rate");}
            if(sp2Selected == 12) {
                gauge_view1.setTargetValue(airFlow);
            }
            Log.e("DATATATATATATATATAT","RPM "+airFlow+data.toString());
        }
        else if(formatedArray[pos].equals("04") && pos + 1 < formatedArray.length)
        {
            // pos is only set for "10" or "0D" tokens, so this branch runs when token 0 itself is
            // "04" and the loop found no marker. For "04 3C" it shows 60 % engine load without
            // checking the selection.
            ArrayList<String> data = new ArrayList<String>();
            for(int l = 0; l<=1 ; l++ , pos++)
            {
                data.add(formatedArray[pos]);
            }

            int A =  Integer.parseInt(data.get(1).trim(), 16);

            mGaugeView.setTargetValue(A);

              text1.setText(A + " %"+ "\nEngine load");
            Log.e("DATATATATATATATATAT",data.toString());
        }


        Log.e("DATA RECIVED",dataRecieved);

        final int HEX = 16;
         // A four-byte reply is read here for fuel injection timing, PID 5D: (A*256+B)/128 - 210 degrees.
         if (dataRecieved != null && dataRecieved.substring(0,Math.max(0, dataRecieved.length() - 1)).matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2} \\s*\r?\n?")) {
            Log.e("MATCHED", "MATCHED");
            // Example: tokens "41 5D 69 00" give (105*256 + 0)/128 - 210 = 210 - 210 = 0 degrees.
            // Only gauges whose code is 93 are moved.
            if(formatedArray[1].equals("5D")) {
                float timing = (Integer.parseInt(formatedArray[2],HEX)*256 + Integer.parseInt(formatedArray[3],HEX))/128f - 210;
                if(sp1Selcted == 93){
                    mGaugeView.setTargetValue(timing);}
                if(sp2Selected == 93) {
                    gauge_view1.setTargetValue(timing);
                }
            }
        }


        // Two-token reply: token 0 is read as the PID and token 1 as the single data byte, copied
        // into both B and C. Each case below reuses C.
        if (dataRecieved != null && dataRecieved.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
            String bytes[];
            Log.e("DATA MATCHED 1",dataRecieved);
            dataRecieved = dataRecieved.trim();
            bytes = dataRecieved.split(" ");
            if(bytes[0]!=null&&bytes[1]!=null) {
                PID = Integer.parseInt(bytes[0].trim(),HEX); //get the PID value
                B = Integer.parseInt(bytes[1].trim(),HEX); //the vars as given by the standards
                C = B;
            }
            switch (PID) {
                case 0x04:
                    String engineLoad = String.valueOf(C);

                    Log.e("engineLoad",engineLoad);
                    try {

                        if(sp1Selcted == 4){
                        mGaugeView.setTargetValue(Float.parseFloat(engineLoad));}
                        if(sp2Selected == 4) {
                        gauge_view1.setTargetValue(Float.parseFloat(engineLoad));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 0x05:
                    // Coolant moves both gauges whatever is selected, using the raw byte with no
                    // offset.
                    String coolantTemperature = String.valueOf(C);

                    Log.e("coolantTemperature",coolantTemperature);
                    try {

                        mGaugeView.setTargetValue(Float.parseFloat(coolantTemperature));
                        gauge_view1.setTargetValue(Float.parseFloat(coolantTemperature));
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 0x0C:
                    // Only one data byte exists here, so RPM is C*256/4. For example "0C 20" gives
                    // 32*256/4 = 2048.
                    String engineRPM = String.valueOf((C*256)/4);

                    Log.e("RPM1",engineRPM);
                    try {
                        if(sp1Selcted == 12){
                        mGaugeView.setTargetValue(Float.parseFloat(engineRPM));}
                        if(sp2Selected == 12) {

                        gauge_view1.setTargetValue(Float.parseFloat(engineRPM));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 0x0D:
                    // Speed moves both gauges regardless of selection, in two separate try blocks,
                    // so a failure on one gauge does not skip the other.
                    String mph = String.valueOf(C);

                    Log.e("MPH",mph+"");
                    try {

                        mGaugeView.setTargetValue(Float.parseFloat(mph));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    try {

                        gauge_view1.setTargetValue(Float.parseFloat(mph));
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 0x0F:
                    String intakeTemperature = String.valueOf(C);
                    Log.e("intake Temp",intakeTemperature);
                    try {
                        if(sp1Selcted == 15){
                            mGaugeView.setTargetValue(Float.parseFloat(intakeTemperature));
                        }if(sp2Selected == 15) {
                        gauge_view1.setTargetValue(Float.parseFloat(intakeTemperature));
                    }
                    } catch (Exception e){
                    }

                    break;
            }
           }
        else if (dataRecieved != null && dataRecieved.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?")) {
            // Three-token reply. Token 0 may be one or two hex digits; it is read as the PID when
            // it is 0C, and otherwise as the mode byte 01 or 41 followed by the PID in B and the
            // data in C.
            Log.e("DATA MATCHED 2",dataRecieved);
            String bytes[];

            dataRecieved = dataRecieved.trim();
            bytes = dataRecieved.split(" ");
            if(bytes[0]!=null&&bytes[1]!=null&&bytes[2]!=null) {

                PID = Integer.parseInt(bytes[0].trim(),HEX); //get the PID value
                B = Integer.parseInt(bytes[1].trim(),HEX); //the vars as given by the standards
                C = Integer.parseInt(bytes[2].trim(),HEX);
            }

            // Example: "0C 1A F8" gives (26*256 + 248)/4 = 6904/4 = 1726 rpm, shown on each gauge
            // whose code is 12.
            if (PID==0x0C) { //if we read the RPM
                String engineRPM = String.valueOf((B*256+C)/4);;

                Log.e("RPM at 416",engineRPM);
                try {
                    if(sp1Selcted == 12){
                        mGaugeView.setTargetValue(Float.parseFloat(engineRPM));}
                    if(sp2Selected == 12) {
                        gauge_view1.setTargetValue(Float.parseFloat(engineRPM));
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

            }
            else if (PID==0x01 || PID==0x41) { //if we read a mode 01 response
                // B carries the PID here. Each case converts C with its own formula and writes
                // only to gauges whose code matches.
                switch (B) {
                    case 0x04:
                        String engineLoad = String.valueOf(C);

                        Log.e("engineLoad1",engineLoad);
                        try {
                            if(sp1Selcted == 4){
                            mGaugeView.setTargetValue(Float.parseFloat(engineLoad));}
                            if(sp2Selected == 4) {
                            gauge_view1.setTargetValue(Float.parseFloat(engineLoad));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    // Coolant and speed replies in this form are only logged; no gauge moves.
                    case 0x05:
                        String coolantTemperature = String.valueOf(C);

                        Log.e("coolantTemperature",coolantTemperature);

                        break;
                    case 0x0D:
                        String mph = String.valueOf(C);

                        Log.e("MPH",mph);


                        break;
                    case 0x0F:
                        // Intake temperature is offset by 40. For example "41 0F 5A" gives 90 - 40
                        // = 50.
                        String intakeTemperature = String.valueOf(C - 40);

                        Log.e("intakeTemperature",intakeTemperature);
                        try {

                            if(sp1Selcted == 15){
                                mGaugeView.setTargetValue(Float.parseFloat(intakeTemperature));
                            }if(sp2Selected == 15) {
                                gauge_view1.setTargetValue(Float.parseFloat(intakeTemperature));
                            }
                        } catch (Exception e){
                        }

                        break;
                    case 0x0A:
                        // Example: "41 0A 64" gives 100*3 = 300. Unlike the other cases, there is
                        // no try block around these parses.
                        String fuelPressure = String.valueOf(C*3); // 3 kPa a count

                        Log.e("fuelPressure",fuelPressure);
                        if(sp1Selcted == 10){
                            mGaugeView.setTargetValue(Float.parseFloat(fuelPressure));
                        }if(sp2Selected == 10) {
                            gauge_view1.setTargetValue(Float.parseFloat(fuelPressure));
                        }

                        break;
                }
            }

        }
        else if(dataRecieved != null && dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*")){

            // Voltage replies such as "12.4V" are only logged.
            Log.e("DATA MATCHED 3",dataRecieved);
            dataRecieved = dataRecieved.trim();
            Log.e("voltage",dataRecieved);
        }else if(dataRecieved != null && dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*")){

            Log.e("DATA MATCHED 4",dataRecieved);
            dataRecieved = dataRecieved.trim();
            Log.e("voltage",dataRecieved);
        }
         else if (dataRecieved != null && dataRecieved.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*")) {


             // A reply made only of text and the ">" prompt sends both requests again at once, on
             // top of the running timer, so replies can come faster than the poll interval.
             getData(message1 , message2);

        }


    }

    /**
     * Method to send both messages to mSerialService
     * after conversion in byte stream for transmission
     */

    public void getData(String message1 , String message2) {

        // Each message gets one more carriage return, is converted with the platform default
        // charset and is sent as its own write. Any exception, including a missing service, is
        // dropped without a log entry.
        try {
            String message = message1 + "\r";
            String message_str2 =  message2+"\r";


            byte[] send = message.getBytes();
            mSerialService.sends(send);

            byte[] send1 = message_str2.getBytes();
            mSerialService.sends( send1);

        } catch (Exception e) {
        }

    }

  /**
   * Request 1 returns from the device picker; request 2 returns from the system enable-Bluetooth
   * screen. Other codes are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
       Log.d("BlueTerm", "onActivityResult " + resultCode);
       switch (requestCode) {
           case 1:
               // When DeviceListActivity returns with a device to connect
               if (resultCode == Activity.RESULT_OK) {
                   // The picker returns the chosen address as an extra. The connection result
                   // arrives later through mHandlerBT, where state 3 starts the AT setup.
                   String address = data.getExtras()
                           .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                   // Get the BLuetoothDevice object
                   BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                   mSerialService.connect(device);
               }
               break;
           case 2:
               // Cleared first, so the next onResume runs its adapter checks again. If the user
               // declined, the no-Bluetooth dialog is shown; otherwise the device picker opens.
               mEnablingBT = false;

               if (resultCode != Activity.RESULT_OK) {
                   // User did not enable Bluetooth or an error occurred
                   Log.d("BlueTerm", "BT not enabled");
                   mSerialService.finishDialogNoBluetooth(this);
               } else {
                   Intent serverIntent = new Intent(this, DeviceListActivity.class);
                   startActivityForResult(serverIntent, 1);
               }
               break;


       }
   }}
