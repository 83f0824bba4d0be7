/*
 * Builds a list of eight sensor rows, each pairing a label with the Activity class it opens.
 * mapping fills modellist, then attaches listadapter, which reads modellist by position when
 * drawing rows. The click listener uses that same position to pick the class to start. Adapter and
 * listener therefore share modellist as their one source, so a row's label and its target always
 * come from the same entry.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilafen.Livedata.LiveOxygenSensor1;
import com.brilafen.Livedata.LiveOxygenSensor2;
import com.brilafen.Livedata.LiveOxygenSensor3;
import com.brilafen.Livedata.LiveOxygenSensor4;
import com.brilafen.Livedata.LiveOxygenSensor5;
import com.brilafen.Livedata.LiveOxygenSensor6;
import com.brilafen.Livedata.LiveOxygenSensor7;
import com.brilafen.Livedata.LiveOxygenSensor8;

import extras.Config;

import java.util.ArrayList;

/**
 * The eight oxygen sensors; a row opens the live screen of its sensor.
 */
public class OxygenSensorList extends Activity {
    ListView list;
    /**
     * Rows in display order; row 0 is "Oxygen sensor 1" and opens LiveOxygenSensor1.
     */
    ArrayList<model> modellist = new ArrayList<model>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Config.setLang(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygen_sensor);
        // Runs after setContentView, because findViewById needs the inflated layout.
        mapping();
    }

    /**
     * Called once from onCreate; calling it again would append another eight rows, because
     * modellist is never cleared.
     */
    void mapping() {
        list = (ListView) findViewById(R.id.list);
        modellist.add(new model("Oxygen sensor 1", LiveOxygenSensor1.class));
        modellist.add(new model("Oxygen sensor 2", LiveOxygenSensor2.class));
        modellist.add(new model("Oxygen sensor 3", LiveOxygenSensor3.class));
        modellist.add(new model("Oxygen sensor 4", LiveOxygenSensor4.class));
        modellist.add(new model("Oxygen sensor 5", LiveOxygenSensor5.class));
        modellist.add(new model("Oxygen sensor 6", LiveOxygenSensor6.class));
        modellist.add(new model("Oxygen sensor 7", LiveOxygenSensor7.class));
        modellist.add(new model("Oxygen sensor 8", LiveOxygenSensor8.class));

        listadapter adapter = new listadapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Config.playBeep(OxygenSensorList.this);
                // For example, tapping the third row gives position 2, and modellist.get(2).screen
                // is LiveOxygenSensor3.
                startActivity(new Intent(OxygenSensorList.this, modellist.get(position).screen));
            }
        });
    }

    /**
     * Holds a row's label and the activity class started when that row is tapped.
     */
    public class model {
        public String text;
        Class<? extends Activity> screen;

        public model(String text, Class<? extends Activity> screen) {
            this.text = text;
            this.screen = screen;
        }

        public String getText() {
            return text;
        }
    }

    class Viewholder {
        TextView text;
    }

    /**
     * Reads the enclosing activity's modellist directly, so the row count always equals its size.
     */
    class listadapter extends BaseAdapter {
        /**
         * The inflater is taken from the activity when the adapter is constructed.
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
            // A new row is inflated without a parent and gets its Viewholder as its tag; a
            // recycled row reuses that tag, so findViewById runs only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.systemgroup_raw, null);
                holder = new Viewholder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }
            // The text is set on every call, because a recycled row still shows its previous
            // label.
            holder.text.setText(modellist.get(position).getText());
            return convertView;
        }
    }
}
