/*
 * Shows a grid of live-data tiles, each with a label and an icon, and opens the screen that
 * matches a tapped tile. mapping fills modellist once from onCreate and binds it to the GridView
 * through listadapter. It also installs a click listener that reads the tapped tile's label from
 * modellist by position and compares it with fixed strings to choose the activity to start.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilafen.Livedata.LiveAbsoluteBarometricPressure;
import com.brilafen.Livedata.LiveAmbientAirTemperature;
import com.brilafen.Livedata.LiveControlmoduleVoltage;
import com.brilafen.Livedata.LiveDTCCount;
import com.brilafen.Livedata.LiveDistanceTraveledMalfunctionOn;
import com.brilafen.Livedata.LiveEGRGuage;
import com.brilafen.Livedata.LiveEngineCollantTempGauge;
import com.brilafen.Livedata.LiveEngineLoadGauge;
import com.brilafen.Livedata.LiveFualPressureGauge;
import com.brilafen.Livedata.LiveFualTankLevelInput;
import com.brilafen.Livedata.LiveFualTrim;
import com.brilafen.Livedata.LiveIntekTempGauge;
import com.brilafen.Livedata.LiveMAFairFlowGauge;
import com.brilafen.Livedata.LiveRunTimeSinceEngineStarts;
import com.brilafen.Livedata.LiveSpeeddataGauge;
import com.brilafen.Livedata.LiveThrottlepositionGauge;

import extras.Config;

import java.util.ArrayList;

public class LiveData extends Activity {
    GridView list;
    /**
     * Backing list for the grid. listadapter and the click listener both index into it by
     * position, so its order is the order of the grid.
     */
    ArrayList<model> modellist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.setLang(LiveData.this);
        setContentView(R.layout.activity_live_data_new);
        mapping();
    }

    /**
     * Nothing is rebuilt on resume: the tiles are added only from onCreate, so modellist gets its
     * entries once per activity instance.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Adds 17 tiles with fixed English labels and 2 whose labels come from string resources, 19
     * tiles in all.
     */
    void mapping() {
        list = (GridView) findViewById(R.id.list);
        modellist.add(new model("RPM", R.drawable.piston));
        modellist.add(new model("Speed", R.drawable.speed));
        modellist.add(new model("Calculated engine load", R.drawable.engineload));
        modellist.add(new model("Fuel pressure", R.drawable.fualpressure));
        modellist.add(new model("Intake air temperature", R.drawable.airtemp));
        modellist.add(new model("MAF air flow rate", R.drawable.airflow));
        modellist.add(new model("Throttle position", R.drawable.throttle));
        modellist.add(new model("Engine coolant temperature", R.drawable.enginecoolant));
        modellist.add(new model("DTC Status", R.drawable.dtc));
        modellist.add(new model("Fuel trim", R.drawable.fualtrim));
        modellist.add(new model("Commanded EGR", R.drawable.egr));
        modellist.add(new model("Fuel Tank Level Input", R.drawable.fuellevel));
        modellist.add(new model("Absolute Barometric Pressure", R.drawable.barometricpressure));
        modellist.add(new model("Run time since engine start", R.drawable.runtime));
        modellist.add(new model("Distance traveled with MIL on", R.drawable.distance));
        modellist.add(new model("Control module voltage", R.drawable.voltage));
        modellist.add(new model("Ambient air temperature", R.drawable.embedenttemp));





        // These two labels follow the resource text, so the click listener compares them with the
        // same resources rather than with literals.
        modellist.add(new model(getResources().getString(R.string.FreezeFrameData), R.drawable.freezframe));
        modellist.add(new model(getResources().getString(R.string.OxygenSensors), R.drawable.oxygen));
        listadapter adapter = new listadapter();
        list.setAdapter(adapter);
        // Each label is tested in its own if, not an else-if chain. Literal labels are trimmed and
        // matched against the same literals, and a tile whose label matches nothing starts
        // nothing. Renaming a label means changing both its add above and its comparison here.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Config.playBeep(LiveData.this);
                // model defines no toString, so this logs the default class-and-hash form rather
                // than the label.
                Log.e("CLICKED", modellist.get(position).toString());
                if (modellist.get(position).getText().toString().trim().equals("RPM")) {
                    Log.e("TAG", "onItemClick: Hello");
                    startActivity(new Intent(LiveData.this, LivedataGauge.class));
                }
                if (modellist.get(position).getText().toString().trim().equals("Speed")) {

                    startActivity(new Intent(LiveData.this, LiveSpeeddataGauge.class));

                }
                if (modellist.get(position).getText().equals(getResources().getString(R.string.OxygenSensors))) {
                    startActivity(new Intent(LiveData.this, OxygenSensorList.class));

                }
                if (modellist.get(position).getText().equals(getResources().getString(R.string.FreezeFrameData))) {
                    startActivity(new Intent(LiveData.this, FreezFrame.class));
                }

                //engineload
                if (modellist.get(position).getText().toString().trim().equals("Calculated engine load")) {

                    startActivity(new Intent(LiveData.this, LiveEngineLoadGauge.class));

                }

                ///LiveFualPressureGauge
                if (modellist.get(position).getText().toString().trim().equals("Fuel pressure")) {

                    startActivity(new Intent(LiveData.this, LiveFualPressureGauge.class));

                }

                //LiveIntekTempGauge
                if (modellist.get(position).getText().toString().trim().equals("Intake air temperature")) {

                    startActivity(new Intent(LiveData.this, LiveIntekTempGauge.class));

                }
//LiveMAFairFlowGauge
                if (modellist.get(position).getText().toString().trim().equals("MAF air flow rate")) {

                    startActivity(new Intent(LiveData.this, LiveMAFairFlowGauge.class));

                }
                //LiveThrottlepositionGauge
                if (modellist.get(position).getText().toString().trim().equals("Throttle position")) {

                    startActivity(new Intent(LiveData.this, LiveThrottlepositionGauge.class));

                }
                //LiveEngineCollantTempGauge
                if (modellist.get(position).getText().toString().trim().equals("Engine coolant temperature")) {

                    startActivity(new Intent(LiveData.this, LiveEngineCollantTempGauge.class));

                }
                //LiveDTCCount
                if (modellist.get(position).getText().toString().trim().equals("DTC Status")) {

                    startActivity(new Intent(LiveData.this, LiveDTCCount.class));

                }
                //LiveFualTrim
                if (modellist.get(position).getText().toString().trim().equals("Fuel trim")) {

                    startActivity(new Intent(LiveData.this, LiveFualTrim.class));

                }
                //LiveEGRGuage.class
                if (modellist.get(position).getText().toString().trim().equals("Commanded EGR")) {

                    startActivity(new Intent(LiveData.this, LiveEGRGuage.class));

                }
                //LiveFualTankLevelInput
                if (modellist.get(position).getText().toString().trim().equals("Fuel Tank Level Input")) {

                    startActivity(new Intent(LiveData.this, LiveFualTankLevelInput.class));

                }
                //LiveAbsoluteBarometricPressure
                if (modellist.get(position).getText().toString().trim().equals("Absolute Barometric Pressure")) {

                    startActivity(new Intent(LiveData.this, LiveAbsoluteBarometricPressure.class));

                }
                //LiveRunTimeSinceEngineStarts
                if (modellist.get(position).getText().toString().trim().equals("Run time since engine start")) {

                    startActivity(new Intent(LiveData.this, LiveRunTimeSinceEngineStarts.class));

                }
                //LiveDistanceTraveledMalfunctionOn
                if (modellist.get(position).getText().toString().trim().equals("Distance traveled with MIL on")) {

                    startActivity(new Intent(LiveData.this, LiveDistanceTraveledMalfunctionOn.class));

                }
                //LiveControlmoduleVoltage
                if (modellist.get(position).getText().toString().trim().equals("Control module voltage")) {

                    startActivity(new Intent(LiveData.this, LiveControlmoduleVoltage.class));

                }
                //LiveAmbientAirTemperature
                if (modellist.get(position).getText().toString().trim().equals("Ambient air temperature")) {

                    startActivity(new Intent(LiveData.this, LiveAmbientAirTemperature.class));

                }


            }
        });

    }

    /**
     * Caches a row's two child views. It is stored as the row's tag, so a recycled row skips
     * findViewById.
     */
    class Viewholder {
        TextView text;
        ImageView imageView;
    }

    /**
     * getItem returns null and getItemId returns 0, so tile data is reached only through modellist
     * by position, as the click listener does.
     */
    class listadapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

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
            // A null convertView means there is no row to reuse, so a new row is inflated and gets
            // its holder. Otherwise the stored holder is reused, and only the text and image are
            // bound again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.livedata_row, null);
                holder = new Viewholder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView2);

                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();

            }
            holder.text.setText(modellist.get(position).getText());
            holder.imageView.setImageResource(modellist.get(position).getImgid());
            return convertView;
        }
    }

    /**
     * Holds one tile's label and drawable resource id. The label is also the key the click
     * listener uses to pick a screen, so setText changes which screen a tile opens.
     */
    public class model {
        int imgid;
        public String text;

        public model(String text, int id) {

            this.text = text;
            this.imgid = id;
        }

        public int getImgid() {
            return imgid;
        }

        public void setImgid(int imgid) {
            this.imgid = imgid;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

}
