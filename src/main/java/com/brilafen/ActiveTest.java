/*
 * Shows a two-entry list of active-test modes, opens the screen for the entry tapped, and lets the
 * volume keys switch the app theme. onCreate reads "theame" from the "OBDPref" preferences to pick
 * a theme, then mapping fills modellist and binds it to the ListView through listadapter.
 * onKeyDown writes that same preference and relaunches the screen so that onCreate applies the new
 * theme.
 */
package com.brilafen;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import extras.Config;

import java.util.ArrayList;

public class ActiveTest extends Activity {

	ListView list;

	ArrayList<model> modellist = new ArrayList<ActiveTest.model>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, because views inflated
		// earlier would keep the old theme. A stored 1 selects MyTheme, and any other value,
		// including the missing-key default 0, selects AppBaseTheme.
		SharedPreferences preferences = getSharedPreferences("OBDPref", MODE_PRIVATE);
		if (preferences.getInt("theame", 0) == 1)
			setTheme(R.style.MyTheme);
		else
			setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_test);
		mapping();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int preferenceval = 0;
		// Volume down stores 1 and volume up stores 0. Every other key goes to the default
		// handling and leaves the preference unchanged.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			preferenceval = 1;
		}

		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			preferenceval = 0;
		}

		else {
			return super.onKeyDown(keyCode, event);
		}

		// /////////////////saving to preferences//////////////////////////////////////////
		@SuppressWarnings("static-access")
		SharedPreferences preferences = getSharedPreferences("OBDPref",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("theame", preferenceval);
		// commit writes synchronously, so the new value is already stored when the relaunched
		// screen reads it in onCreate.
		edit.commit();
		// Starts ChangePassword with this screen's own intent on top of it, so a fresh instance
		// comes up in the new theme with ChangePassword behind it. Returning true then consumes
		// the key, so the volume is not changed.
		TaskStackBuilder.create(this)
				.addNextIntent(new Intent(ActiveTest.this, ChangePassword.class))
				.addNextIntent(getIntent()).startActivities();

		return true;
	};

	@Override
	protected void onResume() {
		super.onResume();
		Config.setLang(this);

	}

	void mapping() {
		list = (ListView) findViewById(R.id.list);
		modellist.add(new model(getResources().getString(
				R.string.SelectiveActiveTest)));
		modellist.add(new model(getResources().getString(
				R.string.SequentialActiveTest)));

		listadapter adapter = new listadapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Config.playBeep(ActiveTest.this);
				// The tapped row is matched by its label against the same string resources used to
				// fill modellist, so a label that matches neither starts nothing.
				if (modellist
						.get(position)
						.getText()
						.equals(getResources().getString(
								R.string.SelectiveActiveTest))) {
					startActivity(new Intent(ActiveTest.this,
							SelectiveActiveTest.class));
				}

				else if (modellist
						.get(position)
						.getText()
						.equals(getResources().getString(
								R.string.SequentialActiveTest))) {
					startActivity(new Intent(ActiveTest.this, ActiveTest.class));
				}

			}
		});

	}

	public class model {
		public String text;

		public model(String text) {
			super();
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}

	class Viewholder {
		TextView text;
	}

	class listadapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

		/**
		 * A recycled row takes its TextView from the tag instead of calling findViewById again,
		 * and its text is always reset because it may still show another entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder;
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

}
