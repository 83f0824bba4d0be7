/*
 * Shows a menu of six scan and information entries read from string resources, drawn by an adapter
 * that reuses row views through a holder stored in each view's tag. Tapping any entry plays the
 * beep and opens GroupFunction. The position is not passed on, so every entry leads to the same
 * screen.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Context;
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

public class SystemGroup extends Activity {

	ListView list;
	ArrayList<model> modellist = new ArrayList<model>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_group);
		mapping();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void mapping() {
		list = (ListView) findViewById(R.id.list);
		// The order of these adds fixes the row positions that the click listener receives.
		modellist.add(new model(getResources().getString(R.string.CANQuickScan)));
		modellist.add(new model(getResources().getString(R.string.AutoScanCommon)));
		modellist.add(new model(getResources().getString(R.string.AutoScanall)));
		modellist.add(new model(getResources().getString(R.string.ControlUnit)));
		modellist.add(new model(getResources().getString(R.string.MaintenanceInformation)));
		modellist.add(new model(getResources().getString(R.string.Channelsinformation)));

		listadapter adapter = new listadapter();

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Config.playBeep(SystemGroup.this);
				// No extra is attached, so GroupFunction cannot tell which row was tapped.
				startActivity(new Intent(SystemGroup.this, GroupFunction.class));

			}
		});
	}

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
	 * The row count comes from modellist. getItem returns null and getItemId returns 0, so only
	 * getView and getCount shape the list.
	 */
	class listadapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) SystemGroup.this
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

			// A null convertView means a new row: it is inflated once and its Viewholder is stored
			// in the tag. Later reuse reads the tag instead of searching the view again.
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
