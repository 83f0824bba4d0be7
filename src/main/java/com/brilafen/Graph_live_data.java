/*
 * Shows four live line charts of vehicle readings polled over a Bluetooth serial link that is
 * shared with other screens. Each of the four spinners picks a reading. That choice sets both the
 * mode 01 request string sent for that chart and the PID code a reply must carry to be plotted
 * there. onResume attaches this screen's handler to the shared serial service and, once the link
 * is connected, a Timer sends all four requests every 1.5 seconds. Replies arrive through
 * mHandlerBT, are parsed as hex bytes, scaled, and appended to every chart whose selected code
 * matches the reply's PID.
 */
package com.brilafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import extras.BluetoothSerialService;
import extras.BluetoothServiceObject;
import extras.Config;
import extras.DeviceListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.LineChartView;

public class Graph_live_data extends Activity {

    /**
     * Chart slot n is spinnerN, textN, graphN, messageN, spNSelcted, valuesN, dataN and indexN.
     * The four slots are kept in parallel, so a change to one slot's handling has to be repeated
     * in the other three.
     */
    Spinner spinner1, spinner2, spinner3, spinner4;
    TextView text1, text2, text3, text4;
    LineChartView graph1, graph2, graph3, graph4;
    /**
     * Only one polling timer is kept. Every place that starts one cancels the old one first,
     * because a cancelled Timer cannot be rescheduled and two live timers would send each request
     * twice per period.
     */
    Timer t;
    /**
     * Spinner labels loaded from the option string array. A spinner position indexes straight into
     * this array, and the listeners compare the label text, not the position.
     */
    String[] dataarr;
    /**
     * X coordinates for the next point of each chart. Each counts the points appended to that
     * chart and only ever grows, so the x axis is a sample count rather than time, and it is not
     * reset when a spinner changes reading.
     */
    int index1 = 0, index2 = 0, index3 = 0, index4 = 0;
    /**
     * Request text for each chart, a mode byte and a PID as hex with a trailing carriage return,
     * written verbatim as bytes by getData.
     */
    String message1 = "01 0C\r", message2 = "01 0C\r", message3 = "01 0C\r", message4 = "01 0C\r";
    /**
     * PID a reply must carry to be plotted on each chart, in decimal: 12 is 0x0C, 15 is 0x0F, 93
     * is 0x5D and 10 is 0x0A. A spinner selection replaces these starting values.
     */
    int sp1Selcted = 15, sp2Selcted = 15, sp3Selcted = 15, sp4Selcted = 15;


    /**
     * Points at the service stored in BluetoothServiceObject.obj once onResume has run. Every send
     * and state check in this class goes through it, so methods that use it depend on onResume
     * having run first.
     */
    BluetoothSerialService mSerialService = null;
    /**
     * Static, so a name reported to an earlier instance is still shown in the connected toast of a
     * later one.
     */
    private static String mConnectedDeviceName = null;

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static flag that is true while the system enable-Bluetooth request (request code 2) is
     * outstanding. While it is set, onResume skips both the turn-on dialog and the connection
     * start, and onActivityResult clears it.
     */
    private static boolean mEnablingBT;

    /**
     * Point lists, one per chart. mapping seeds each one with a point at (0, 0), and the handler
     * appends to them on the main thread.
     */
    List<PointValue> values = new ArrayList<PointValue>();
    List<PointValue> values2 = new ArrayList<PointValue>();
    List<PointValue> values3 = new ArrayList<PointValue>();
    List<PointValue> values4 = new ArrayList<PointValue>();
    /**
     * Chart data, one per view. Each wraps a single line built over the matching point list and is
     * passed to its view again after every append.
     */
    LineChartData data = new LineChartData();
    LineChartData data2 = new LineChartData();
    LineChartData data3 = new LineChartData();
    LineChartData data4 = new LineChartData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph_live_data);

        // Must run before the listeners are attached, because the spinner, text and chart fields
        // stay null until mapping fills them.
        mapping();

        // Maps the chosen label to a request and a PID code. For example, picking "Injection
        // Quality" sends "01 5D\r" on each tick and plots only replies whose PID is 0x5D (93). A
        // label not listed here leaves the previous request and code in place. Points already
        // plotted stay, and new ones continue at index1.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (dataarr[position].equals("RPM")) {
                    text1.setText("RPM");
                    message1 =  "01 0C\r";
                    sp1Selcted =12;
                } else if (dataarr[position].equals("Tempreture")) {
                    text1.setText("Tempreture");
                    message1 = "01 0F\r";
                    sp1Selcted =15;
                } else if (dataarr[position].equals("Injection Quality")) {
                    text1.setText("Injection Quality");
                    message1 = "01 5D\r";
                    sp1Selcted =93;
                } else if (dataarr[position].equals("Pressure")) {
                    text1.setText("Pressure");
                    message1 = "01 0A\r";
                    sp1Selcted =10;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Only the label changes here. message1 and sp1Selcted keep their last values, so
                // polling and plotting go on unchanged.
                text1.setText("RPM");
            }
        });

        // Same label mapping as the first spinner, writing chart 2's label, request and code.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (dataarr[position].equals("RPM")) {
                    text2.setText("RPM");
                    message2 = "01 0C\r";
                    sp2Selcted =12;
                } else if (dataarr[position].equals("Tempreture")) {
                    text2.setText("Tempreture");
                    message2 = "01 0F\r";
                    sp2Selcted =15;
                } else if (dataarr[position].equals("Injection Quality")) {
                    text2.setText("Injection Quality");
                    message2 = "01 5D\r";
                    sp2Selcted =93;
                } else if (dataarr[position].equals("Pressure")) {
                    text2.setText("Pressure");
                    message2 ="01 0A\r" ;
                    sp2Selcted =10;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // As for the first spinner, only the label text changes.
                text2.setText("Tempreture");
            }
        });

        // Same label mapping as the first spinner, for chart 3.
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (dataarr[position].equals("RPM")) {
                    text3.setText("RPM");
                    message3 = "01 0C\r";
                    sp3Selcted =12;
                } else if (dataarr[position].equals("Tempreture")) {
                    text3.setText("Tempreture");
                    message3 = "01 0F\r";
                    sp3Selcted =15;
                } else if (dataarr[position].equals("Injection Quality")) {
                    text3.setText("Injection Quality");
                    message3 = "01 5D\r";
                    sp3Selcted =93;
                } else if (dataarr[position].equals("Pressure")) {
                    text3.setText("Pressure");
                    message3 = "01 0A\r";
                    sp3Selcted =10;
                }
            }

            // Empty, so chart 3 keeps its last label, request and code.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Same label mapping as the first spinner, for chart 4.
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (dataarr[position].equals("RPM")) {
                    text4.setText("RPM");
                    message4 = "01 0C\r";
                    sp4Selcted =12;
                } else if (dataarr[position].equals("Tempreture")) {
                    text4.setText("Tempreture");
                    message4 = "01 0F\r";
                    sp4Selcted =15;
                } else if (dataarr[position].equals("Injection Quality")) {
                    text4.setText("Injection Quality");
                    message4 = "01 5D\r";
                    sp4Selcted =93;
                } else if (dataarr[position].equals("Pressure")) {
                    text4.setText("Pressure");
                    message4 = "01 0A\r";
                    sp4Selcted =10;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


    }

    /**
     * Binds the views, gives all four spinners the same label list, and builds one single-line
     * chart model per view. Called once from onCreate, before any listener or handler touches
     * these fields.
     */
    void mapping() {
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        text1 = (TextView) findViewById(R.id.txt1);
        text2 = (TextView) findViewById(R.id.txt2);
        text3 = (TextView) findViewById(R.id.txt3);
        text4 = (TextView) findViewById(R.id.txt4);

        graph1 = (LineChartView) findViewById(R.id.chart);
        graph2 = (LineChartView) findViewById(R.id.chart1);
        graph3 = (LineChartView) findViewById(R.id.chart2);
        graph4 = (LineChartView) findViewById(R.id.chart3);


        dataarr = getResources().getStringArray(R.array.option);
        // One adapter serves all four spinners, so a given position names the same label in every
        // spinner and dataarr[position] holds in each listener.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dataarr);
        spinner1.setAdapter(adapter);
        spinner2.setAdapter(adapter);
        spinner3.setAdapter(adapter);
        spinner4.setAdapter(adapter);

        List<Line> lines = new ArrayList<Line>();
        // Seed point so the line has a point to draw before any reply arrives.
        values.add(new PointValue(0, (float) 0));
        Line line = new Line(values);
        line.setColor(Color.parseColor("#686868"));
        line.setStrokeWidth(1);
        line.setShape(ValueShape.SQUARE);
        // Straight segments with no fill and no point markers. A value label appears only for a
        // selected point.
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(true);
        line.setHasLines(true);
        line.setHasPoints(false);
        lines.add(line);
        data.setLines(lines);
        Axis axisX = new Axis();
        Axis axisY = new Axis();
        axisX.setName("X Axis");
        axisY.setName("Y Axis");
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NaN);

        // Chart 2 gets the same style and axes as chart 1.
        List<Line> lines2 = new ArrayList<Line>();
        values2.add(new PointValue(0, (float) 0));
        Line line2 = new Line(values2);
        line2.setColor(Color.parseColor("#686868"));
        line2.setStrokeWidth(1);
        line2.setShape(ValueShape.SQUARE);
        line2.setCubic(false);
        line2.setFilled(false);
        line2.setHasLabels(false);
        line2.setHasLabelsOnlyForSelected(true);
        line2.setHasLines(true);
        line2.setHasPoints(false);
        lines2.add(line2);
        data2.setLines(lines2);
        Axis axisX2 = new Axis();
        Axis axisY2 = new Axis();
        axisX2.setName("X Axis");
        axisY2.setName("Y Axis");
        data2.setAxisXBottom(axisX2);
        data2.setAxisYLeft(axisY2);
        data2.setBaseValue(Float.NaN);

        // Chart 3 gets the same style and axes as chart 1.
        List<Line> lines3 = new ArrayList<Line>();
        values3.add(new PointValue(0, (float) 0));
        Line line3 = new Line(values3);
        line3.setColor(Color.parseColor("#686868"));
        line3.setStrokeWidth(1);
        line3.setShape(ValueShape.SQUARE);
        line3.setCubic(false);
        line3.setFilled(false);
        line3.setHasLabels(false);
        line3.setHasLabelsOnlyForSelected(true);
        line3.setHasLines(true);
        line3.setHasPoints(false);
        lines3.add(line3);
        data3.setLines(lines3);
        Axis axisX3 = new Axis();
        Axis axisY3 = new Axis();
        axisX3.setName("X Axis");
        axisY3.setName("Y Axis");
        data3.setAxisXBottom(axisX3);
        data3.setAxisYLeft(axisY3);
        data3.setBaseValue(Float.NaN);

        // Chart 4 gets the same style and axes as chart 1.
        List<Line> lines4 = new ArrayList<Line>();
        values4.add(new PointValue(0, (float) 0));
        Line line4 = new Line(values4);
        line4.setColor(Color.parseColor("#686868"));
        line4.setStrokeWidth(1);
        line4.setShape(ValueShape.SQUARE);
        line4.setCubic(false);
        line4.setFilled(false);
        line4.setHasLabels(false);
        line4.setHasLabelsOnlyForSelected(true);
        line4.setHasLines(true);
        line4.setHasPoints(false);
        lines4.add(line4);
        data4.setLines(lines4);
        Axis axisX4 = new Axis();
        Axis axisY4 = new Axis();
        axisX4.setName("X Axis");
        axisY4.setName("Y Axis");
        data4.setAxisXBottom(axisX4);
        data4.setAxisYLeft(axisY4);
        data4.setBaseValue(Float.NaN);

        // Attaching the models here gives each view its seed line at start-up. The handler later
        // hands the same model objects back after each append.
        graph1 = (LineChartView) findViewById(R.id.chart);
        graph1.setLineChartData(data);

        graph2 = (LineChartView) findViewById(R.id.chart1);
        graph2.setLineChartData(data2);

        graph3 = (LineChartView) findViewById(R.id.chart2);
        graph3.setLineChartData(data3);

        graph4 = (LineChartView) findViewById(R.id.chart3);
        graph4.setLineChartData(data4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Servive Unbinded", "Servive Unbinded");

        // Stops polling while the screen is not in front. onPause already does this, and
        // Timer.cancel has no effect when called again.
        if (t != null) {
            t.cancel();
        }
    }

    @Override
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

        // The first screen to resume creates the serial service and publishes it. Later screens
        // reuse that instance and only re-point its handler, so state and reply messages reach
        // this activity rather than the one that registered last.
        if (BluetoothServiceObject.obj == null) {
            mSerialService = new BluetoothSerialService(this, mHandlerBT);
            BluetoothServiceObject.obj = mSerialService;
        } else {
            if (mSerialService != BluetoothServiceObject.obj) {
                mSerialService = BluetoothServiceObject.obj;
                mSerialService.setNewHandler(this, mHandlerBT);
            }
        }

        // state 3: connected
        if ((mSerialService != null) && (mSerialService.getState() == 3)) {
            // A resume while a timer is already live would otherwise leave two timers sending
            // requests.
            if (t != null) t.cancel();
            t = new Timer();

            // Set the schedule function and rate
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread. If the link is no longer connected, the task
                    // cancels itself and re-runs onResume on the UI thread, which takes the
                    // connection branch below again.
                    if ((mSerialService.getState() == 3)) {
                        getData(message1, message2, message3, message4);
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

        // getDefaultAdapter returns null on a device without Bluetooth, and that path ends through
        // finishDialogNoBluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mSerialService.finishDialogNoBluetooth(this);

        } else if (!mEnablingBT) {
            if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed by tapping outside it. Yes raises the flag and
                // asks the system to enable Bluetooth with request code 2, and No ends through
                // finishDialogNoBluetooth.
                builder
                        .setMessage(R.string.alert_dialog_turn_on_bt)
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
                                mSerialService.finishDialogNoBluetooth(Graph_live_data.this);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // state 0: none
            if ((mSerialService != null) && (mSerialService.getState() == 0)) {

                Log.e("Start", "Null" + mEnablingBT);
                // State 0 means the service is idle, so it is started. The device picker (request
                // code 1) opens only if the adapter is already on. Otherwise the enable result in
                // onActivityResult opens it.
                mSerialService.start();

                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    // Launch the DeviceListActivity to pick a device
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
            }
            if (mBluetoothAdapter != null)
                mSerialService.setAllowInsecureConnections(true);

        }
    }

    /**
     * Writes the four requests back to back in chart order. Replies come back one by one through
     * mHandlerBT, case 2. If two charts pick the same reading, that request is sent twice per tick
     * and each matching reply is appended to both charts.
     */
    public void getData(String message1, String message2, String message3, String message4) {
        mSerialService.sends(message1.getBytes());
        mSerialService.sends(message2.getBytes());
        mSerialService.sends(message3.getBytes());
        mSerialService.sends(message4.getBytes());
    }


    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the main thread. That is where the chart views may be updated, even though the requests come
     * from the timer thread.
     */
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    Log.i("BlueTerm", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            CharSequence command = "$SR*";
                            Log.e("command", command + "    null");
                            // Polling also starts here, so a connection made while this screen is
                            // showing begins sending at once without waiting for another resume.
                            if (t != null) t.cancel();
                            t = new Timer();

                            // Set the schedule function and rate
                            t.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    getData(message1, message2, message3, message4);
                                }
                            }, 0, 1500);

                            Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to) + " " + mConnectedDeviceName, 50).show();

                            break;
                        case 2: // connecting
                            Toast.makeText(getApplicationContext(), "connecting", 50).show();
                            break;
                    }
                    break;
                case 2: // data read
                    // arg1 is the number of valid bytes in the buffer, and only that prefix is
                    // decoded as text.
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    String dataRecieved = readMessage.trim();
                    // As on the other screens, the prompt is dropped, and so is the mode byte:
                    // "41 0C 1A F8 >" leaves "0C 1A F8".
                    dataRecieved = dataRecieved.substring(0, Math.max(0, dataRecieved.length() - 1)).replaceFirst("^41 ", "");
                    int message_number = 1;

                    // Two-token form: a PID and one data byte. A trailing space left by the prompt
                    // removal is allowed by the closing \s*, and the trim before split discards
                    // it.
                    if (dataRecieved != null && (dataRecieved.matches("\\s*[0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?"))) {
                        String[] bytes = dataRecieved.trim().split(" ");

                        int PID = 0, value = 0;
                        if ((bytes[0] != null) && (bytes[1] != null)) {
                            PID = Integer.parseInt(bytes[0].trim(), 16);
                            value = Integer.parseInt(bytes[1].trim(), 16);
                        }
                        // Each value is appended only to the charts whose selected code equals
                        // this PID. Only 0x0C, 0x04, 0x0F and 0x0A are plotted. 0x05 and 0x0D are
                        // only logged, and any other PID is ignored.
                        switch (PID) {
                            case 0x0C:
                                // The single data byte is used as the high byte. For example,
                                // value 0x1A (26) gives 26 * 256 / 4 = 1664.
                                String displayRPM1 = String.valueOf(((value * 256)) / 4);
                                Log.e("RPM1", displayRPM1);
                                try {
                                    if (sp1Selcted == 0x0C) {
                                        values.add(new PointValue(index1++, Float.parseFloat(displayRPM1)));
                                        graph1.setLineChartData(data);
                                    }
                                    if (sp2Selcted == 0x0C) {
                                        values2.add(new PointValue(index2++, Float.parseFloat(displayRPM1)));
                                        graph2.setLineChartData(data2);
                                    }
                                    if (sp3Selcted == 0x0C) {
                                        values3.add(new PointValue(index3++, Float.parseFloat(displayRPM1)));
                                        graph3.setLineChartData(data3);
                                    }
                                    if (sp4Selcted == 0x0C) {
                                        values4.add(new PointValue(index4++, Float.parseFloat(displayRPM1)));
                                        graph4.setLineChartData(data4);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 0x04:
                                // Engine load is plotted as the raw byte, for example 0x4B shows
                                // as 75.
                                String displayEngineLoad1 = String.valueOf(value);
                                Log.e("engineLoad", displayEngineLoad1);

                                try {
                                    if (sp1Selcted == 0x04) {
                                        values.add(new PointValue(index1++, Float.parseFloat(displayEngineLoad1)));
                                        graph1.setLineChartData(data);
                                    }
                                    if (sp2Selcted == 0x04) {
                                        values2.add(new PointValue(index2++, Float.parseFloat(displayEngineLoad1)));
                                        graph2.setLineChartData(data2);
                                    }
                                    if (sp3Selcted == 0x04) {
                                        values3.add(new PointValue(index3++, Float.parseFloat(displayEngineLoad1)));
                                        graph3.setLineChartData(data3);
                                    }
                                    if (sp4Selcted == 0x04) {
                                        values4.add(new PointValue(index4++, Float.parseFloat(displayEngineLoad1)));
                                        graph4.setLineChartData(data4);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 0x05:
                                String displayCoolantTemp1 = String.valueOf(value);
                                Log.e("coolantTemperature", displayCoolantTemp1);
                                break;
                            case 0x0F:
                                // Offset of 40. For example, 0x50 (80) plots as 40, and 0x00 plots
                                // as -40.
                                String displayIntakeTemp1 = String.valueOf(value - 40);
                                Log.e("intake Temp", displayIntakeTemp1);
                                try {
                                    if (sp1Selcted == 0x0F) {
                                        values.add(new PointValue(index1++, Float.parseFloat(displayIntakeTemp1)));
                                        graph1.setLineChartData(data);
                                    }
                                    if (sp2Selcted == 0x0F) {
                                        values2.add(new PointValue(index2++, Float.parseFloat(displayIntakeTemp1)));
                                        graph2.setLineChartData(data2);
                                    }
                                    if (sp3Selcted == 0x0F) {
                                        values3.add(new PointValue(index3++, Float.parseFloat(displayIntakeTemp1)));
                                        graph3.setLineChartData(data3);
                                    }
                                    if (sp4Selcted == 0x0F) {
                                        values4.add(new PointValue(index4++, Float.parseFloat(displayIntakeTemp1)));
                                        graph4.setLineChartData(data4);
                                    }
                                } catch (Exception e) {
                                }
                                break;
                            case 0x0A:
                                // Fuel pressure, 3 kPa a count.
                                float pressure = value * 3;
                                if (sp1Selcted == 0x0A) {
                                    values.add(new PointValue(index1++, pressure));
                                    graph1.setLineChartData(data);
                                }
                                if (sp2Selcted == 0x0A) {
                                    values2.add(new PointValue(index2++, pressure));
                                    graph2.setLineChartData(data2);
                                }
                                if (sp3Selcted == 0x0A) {
                                    values3.add(new PointValue(index3++, pressure));
                                    graph3.setLineChartData(data3);
                                }
                                if (sp4Selcted == 0x0A) {
                                    values4.add(new PointValue(index4++, pressure));
                                    graph4.setLineChartData(data4);
                                }
                                break;
                            case 0x0D:
                                String displayMPH = String.valueOf(value);
                                Log.e("MPH", displayMPH + "");
                                break;
                        }
                    } else if (dataRecieved != null && (dataRecieved.matches("\\s*[0-9A-Fa-f]{1,2} [0-9A-Fa-f]{2} [0-9A-Fa-f]{2}\\s*\r?\n?"))) {
                        String[] bytes = dataRecieved.trim().split(" ");

                        int PID = 0, b1 = 0, b2 = 0;
                        if ((bytes[0] != null) && (bytes[1] != null) && (bytes[2] != null)) {
                            PID = Integer.parseInt(bytes[0].trim(), 16);
                            b1 = Integer.parseInt(bytes[1].trim(), 16);
                            b2 = Integer.parseInt(bytes[2].trim(), 16);
                        }
                        switch (PID) {
                            case 0x0C:
                                // Integer arithmetic. For example, "0C 1A F8" gives (26 * 256 +
                                // 248) / 4 = 6904 / 4 = 1726, and any remainder is dropped before
                                // the float conversion.
                                String displayRPM = String.valueOf(((b1 * 256) + b2) / 4);
                                Log.e("RPM at 416", displayRPM);
                                try {
                                    if (sp1Selcted == 0x0C) {
                                        values.add(new PointValue(index1++, Float.parseFloat(displayRPM)));
                                        graph1.setLineChartData(data);
                                    }
                                    if (sp2Selcted == 0x0C) {
                                        values2.add(new PointValue(index2++, Float.parseFloat(displayRPM)));
                                        graph2.setLineChartData(data2);
                                    }
                                    if (sp3Selcted == 0x0C) {
                                        values3.add(new PointValue(index3++, Float.parseFloat(displayRPM)));
                                        graph3.setLineChartData(data3);
                                    }
                                    if (sp4Selcted == 0x0C) {
                                        values4.add(new PointValue(index4++, Float.parseFloat(displayRPM)));
                                        graph4.setLineChartData(data4);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 0x5D:
                                // Fuel injection timing: (A * 256 + B) / 128 - 210 degrees.
                                float timing = ((b1 * 256) + b2) / 128f - 210;
                                if (sp1Selcted == 0x5D) {
                                    values.add(new PointValue(index1++, timing));
                                    graph1.setLineChartData(data);
                                }
                                if (sp2Selcted == 0x5D) {
                                    values2.add(new PointValue(index2++, timing));
                                    graph2.setLineChartData(data2);
                                }
                                if (sp3Selcted == 0x5D) {
                                    values3.add(new PointValue(index3++, timing));
                                    graph3.setLineChartData(data3);
                                }
                                if (sp4Selcted == 0x5D) {
                                    values4.add(new PointValue(index4++, timing));
                                    graph4.setLineChartData(data4);
                                }
                                break;
                            // Here the first token is a mode byte (01 or 41) that was not removed,
                            // so the PID is in the second token and the single data byte in the
                            // third. The inner switch dispatches on that PID.
                            case 0x01:
                            case 0x41:
                                PID = b1;
                                switch (PID) {
                                    case 0x04:
                                        String displayEngineLoad = String.valueOf(b2);
                                        Log.e("engineLoad1", displayEngineLoad);
                                        try {
                                            if (sp1Selcted == 0x04) {
                                                values.add(new PointValue(index1++, Float.parseFloat(displayEngineLoad)));
                                                graph1.setLineChartData(data);
                                            }
                                            if (sp2Selcted == 0x04) {
                                                values2.add(new PointValue(index2++, Float.parseFloat(displayEngineLoad)));
                                                graph2.setLineChartData(data2);
                                            }
                                            if (sp3Selcted == 0x04) {
                                                values3.add(new PointValue(index3++, Float.parseFloat(displayEngineLoad)));
                                                graph3.setLineChartData(data3);
                                            }
                                            if (sp4Selcted == 0x04) {
                                                values4.add(new PointValue(index4++, Float.parseFloat(displayEngineLoad)));
                                                graph4.setLineChartData(data4);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 0x05:
                                        String displayCoolantTemp = String.valueOf(b2);
                                        Log.e("coolantTemperature", displayCoolantTemp);
                                        break;
                                    case 0x0F:
                                        // In this form the byte is plotted raw, without the 40
                                        // offset used by the two-token branch. For example, "01 0F
                                        // 50" plots as 80.
                                        String displayIntakeTemp = String.valueOf(b2);
                                        Log.e("intakeTemperature", displayIntakeTemp);
                                        try {
                                            if (sp1Selcted == 0x0F) {
                                                values.add(new PointValue(index1++, Float.parseFloat(displayIntakeTemp)));
                                                graph1.setLineChartData(data);
                                            }
                                            if (sp2Selcted == 0x0F) {
                                                values2.add(new PointValue(index2++, Float.parseFloat(displayIntakeTemp)));
                                                graph2.setLineChartData(data2);
                                            }
                                            if (sp3Selcted == 0x0F) {
                                                values3.add(new PointValue(index3++, Float.parseFloat(displayIntakeTemp)));
                                                graph3.setLineChartData(data3);
                                            }
                                            if (sp4Selcted == 0x0F) {
                                                values4.add(new PointValue(index4++, Float.parseFloat(displayIntakeTemp)));
                                                graph4.setLineChartData(data4);
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case 0x0D:
                                        String displayMPH = String.valueOf(b2);
                                        Log.e("MPH", displayMPH);
                                        break;
                                }
                        }
                    } else if (dataRecieved != null && (dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*\r*\n*"))) {
                        dataRecieved = dataRecieved.trim();
                        Log.e("voltage", dataRecieved);
                    } else if (dataRecieved != null && (dataRecieved.matches("\\s*[0-9]+(\\.[0-9]?)?V\\s*V\\s*>\\s*\r*\n*"))) {
                        dataRecieved = dataRecieved.trim();
                        Log.e("voltage", dataRecieved);
                    } else if (dataRecieved != null && (dataRecieved.matches("\\s*[ .A-Za-z0-9\\?*>\r\n]*\\s*>\\s*\r*\n*"))) {
                        if (message_number == 7) {
                            message_number = 1;
                        }
                    }

                    break;
                case 4: // device name
                    // Kept in the static field so that the toast shown when the state later
                    // becomes connected can name the device.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_connected_to) + " " + mConnectedDeviceName,
                            Toast.LENGTH_SHORT).show();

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
     * Request code 1 is the device picker and code 2 is the system enable-Bluetooth prompt.
     * Polling does not start here. It starts when the service reports the connected state to
     * mHandlerBT.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BlueTerm", "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1: // connect device
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful pick carries the address extra. A cancelled picker leaves
                    // the link unconnected until the next resume runs the connection branch again.
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mSerialService.connect(device);
                }
                break;

            case 2: // enable Bluetooth
                // Cleared before acting, so the next onResume may show the turn-on dialog and
                // start the service again.
                mEnablingBT = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is on now, so the device picker opens straight away rather than
                    // waiting for another resume.
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);

                } else {
                    Log.d("BlueTerm", "BT not enabled");
                    mSerialService.finishDialogNoBluetooth(this);
                }
        }
    }

}
