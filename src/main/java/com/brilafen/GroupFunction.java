/*
 * Shows a fixed list of fourteen named rows, each with a pass label and a fault text, and opens
 * FunctionMenu whichever row is tapped. onCreate fills modellist in mapping and binds listadapter,
 * which reuses row views through a Viewholder kept in each view's tag. All values are literals, so
 * every row shows "pass" and "0 fault".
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

import extras.Config;

import java.util.ArrayList;

public class GroupFunction extends Activity {
    ListView list;
    ArrayList<model> modellist = new ArrayList<model>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but still before the layout is inflated.
        Config.setLang(this);

        setContentView(R.layout.activity_group_function);
        mapping();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Row labels and their pass and fault texts are hard-coded literals rather than string
     * resources; the list order here is the display order.
     */
    void mapping() {
        list = (ListView) findViewById(R.id.list);
        modellist.add(new model("Engine", "pass", "0 fault"));
        modellist.add(new model("Auto Trans", "pass", "0 fault"));

        modellist.add(new model("ABS Brakes", "pass", "0 fault"));
        modellist.add(new model("Steering Angle", "pass", "0 fault"));

        modellist.add(new model("Acc/Staff Auth", "pass", "0 fault"));

        modellist.add(new model("Auto HVAC", "pass", "0 fault"));
        modellist.add(new model("Cent. Elect.", "pass", "0 fault"));

        modellist.add(new model("Media Player 1", "pass", "0 fault"));
        modellist.add(new model("Steering Wheel", "pass", "0 fault"));

        modellist.add(new model("Instruments", "pass", "0 fault"));

        modellist.add(new model("CAN Gateway", "pass", "0 fault"));
        modellist.add(new model("Central  Conv.", "pass", "0 fault"));

        modellist.add(new model("PArking break", "pass", "0 fault"));
        modellist.add(new model("Radio", "pass", "0 fault"));

        listadapter adapter = new listadapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                Config.playBeep(GroupFunction.this);
                // The tapped position is not passed on, so every row opens the same FunctionMenu
                // screen.
                startActivity(new Intent(GroupFunction.this, FunctionMenu.class));
            }
        });

    }

    /**
     * Holds the three texts of one row; the constructor sets all of them and getView reads them.
     */
    public class model {
        public String text, pass, fault;

        public String getPass() {
            return pass;
        }

        public void setPass(String pass) {
            this.pass = pass;
        }

        public String getFault() {
            return fault;
        }

        public void setFault(String fault) {
            this.fault = fault;
        }

        public model(String text, String pass, String fault) {
            this.text = text;
            this.pass = pass;
            this.fault = fault;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Caches a row's three TextViews in its tag so that a recycled row skips findViewById.
     */
    class Viewholder {
        TextView text;
        TextView pass;
        TextView fault;
    }

    class listadapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return modellist.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null for every row, and getItemId returns 0, so the click listener relies
            // only on the position.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Viewholder holder;
            // A new row is inflated with no parent and tagged with a new holder; a recycled row
            // reuses the holder from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.groupfunction_raw, null);
                holder = new Viewholder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.pass = (TextView) convertView.findViewById(R.id.pass);
                holder.fault = (TextView) convertView.findViewById(R.id.fault);
                convertView.setTag(holder);

            } else {
                holder = (Viewholder) convertView.getTag();
            }
            // All three texts are set on every call, because a recycled row still shows the values
            // of the row it showed last.
            holder.text.setText(modellist.get(position).getText());
            holder.pass.setText(modellist.get(position).getPass());
            holder.fault.setText(modellist.get(position).getFault());

            return convertView;
        }

    }

}
