/*
 * Shows a fixed list of twelve output labels that mapping() builds once in onCreate. An adapter
 * draws the rows and reuses row views through a holder stored in each view's tag. A tap only plays
 * the beep and starts nothing else.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Context;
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

public class SelectiveActiveTest extends Activity {

	ListView list;
	/**
	 * Filled once by mapping(), which onCreate calls after setContentView because the ListView
	 * must exist first.
	 */
	ArrayList<model> modellist = new ArrayList<model>();

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Config.setLang(this);

		setContentView(R.layout.activity_selective_active_test);
		mapping();
	}

	void mapping() {
		list = (ListView) findViewById(R.id.list);
		
		// The labels are literal strings, not resources, and this order is the row order on
		// screen.
		modellist.add(new model("Footwell Lights"));
		modellist.add(new model("Indicator Lamp for Emergency Flashers (66)"));
		modellist.add(new model("Relay for Horn"));
		modellist.add(new model("Windshield Washer Pump 1951"));
		modellist.add(new model("Relay for Headlamp Cleaning System (J39)"));
		modellist.add(new model("Indicator Lamp for Emergency Flashers (66)"));
		modellist.add(new model("Left Turn Signals"));
		modellist.add(new model("Right Turn Signals"));
		modellist.add(new model("Lamp for Low Beam. Left (6129)"));
		modellist.add(new model("Lamp for Low Beam. Right (M31)"));
		modellist.add(new model("Bulb for Parking Lamps Left (M1)"));
		modellist.add(new model(" Bulb for Parking Lamps Right (M3)"));

		listadapter adapter = new listadapter();
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Config.playBeep(SelectiveActiveTest.this);

			}
		});
	}

	/**
	 * Holds one row's label. It is an inner, non-static class, so each instance keeps a reference
	 * to the activity.
	 */
	public class model {

		public model(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String text;

	}

	/**
	 * The row count comes from modellist. getItem returns null and getItemId returns 0, so code
	 * that needs a row's data must index modellist by position.
	 */
	class listadapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) SelectiveActiveTest.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder;

			// A recycled row already carries its Viewholder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.systemgroup_raw, null);

				holder = new Viewholder();

				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {

				holder = (Viewholder) convertView.getTag();
			}

			holder.text.setText(modellist.get(position).getText());

			return convertView;
		}
	}

	class Viewholder {
		TextView text;
	}

	
}
