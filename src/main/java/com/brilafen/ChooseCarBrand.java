/*
 * Presents a grid of car brands with logos and records the tapped brand before opening
 * DiagnosisType. mapping attaches the click handler, fills items in display order, and only then
 * sets gridadapter, which draws each Model's text and image. The click stores the tapped Model's
 * TableName under "CAR_BRAND" in the "OBDPref" preferences, and that entry carries the choice to
 * the next screen.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilafen.activites.DiagnosisType;

import extras.Config;

import java.util.ArrayList;

public class ChooseCarBrand extends Activity {
	gridadapter adapter;
	ArrayList<Model> items = new ArrayList<Model>();
	GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSharedPreferences("OBDPref", MODE_PRIVATE);
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_car_brand);

		mapping();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	void mapping() {
		grid = (GridView) findViewById(R.id.grid);
		// Grid positions index straight into items, so the order of the adds below fixes which
		// brand each cell stands for. The handler can be attached before the list is filled
		// because taps only arrive after the adapter is set.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Config.playBeep(ChooseCarBrand.this);

				@SuppressWarnings("static-access")
				SharedPreferences pref = getSharedPreferences("OBDPref",
						MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				// What is stored is the table name, not the label shown. For example, tapping
				// Renault, Mercedes or Volvo stores "dtc_codes" in each case, while tapping Jaguar
				// stores "jaguar".
				edit.putString("CAR_BRAND", items.get(position).getTableName()
						.toString());
				// commit finishes the write before DiagnosisType starts, so that screen sees this
				// brand rather than an earlier one.
				edit.commit();
				startActivity(new Intent(ChooseCarBrand.this,
						DiagnosisType.class));
			}
		});

		// Each entry pairs the label shown, a drawable for the logo and the table name saved on
		// tap. Several brands share the table name "dtc_codes".
		items.add(new Model("Jaguar", R.drawable.jaguar, "jaguar"));
		items.add(new Model("Renault", R.drawable.renault, "dtc_codes"));
		items.add(new Model("Mercedes", R.drawable.mercedes, "dtc_codes"));
		items.add(new Model("Ford", R.drawable.ford, "ford"));
		items.add(new Model("Honda", R.drawable.honda, "honda"));
		items.add(new Model("Audi", R.drawable.audi, "audi"));
		items.add(new Model("Land Rover", R.drawable.landrover, "landrover"));
		items.add(new Model("Volvo", R.drawable.volvo, "dtc_codes"));
		items.add(new Model("BMW", R.drawable.bmw, "bmw"));
		items.add(new Model("Chevrolet", R.drawable.chevrolet, "dtc_codes"));
		items.add(new Model("Hyundai", R.drawable.hyundai, "hyundai"));
		items.add(new Model("Ferrari", R.drawable.ferrari, "dtc_codes"));
		items.add(new Model("Fiat", R.drawable.fiat, "dtc_codes"));
		items.add(new Model("Volkswagen", R.drawable.volkswagen, "wolkswagen"));
		items.add(new Model("Isuzu", R.drawable.isuzu, "isuzu"));
		items.add(new Model("Kia", R.drawable.kia, "kai"));
		items.add(new Model("Lexus", R.drawable.lexus, "lexus"));
		items.add(new Model("Mazda", R.drawable.mazda, "mazda"));
		items.add(new Model("Mitsubishi", R.drawable.mitsubishi, "mitsubishi"));
		items.add(new Model("Nissan", R.drawable.nissan, "nissan"));
		items.add(new Model("Toyota", R.drawable.toyota, "toyota"));
		items.add(new Model("Acura", R.drawable.acura, "acura"));
		items.add(new Model("Dodge", R.drawable.dodge, "dodge"));
		items.add(new Model("Infiniti", R.drawable.infiniti, "infiniti"));

		adapter = new gridadapter();
		grid.setAdapter(adapter);

	}

	/**
	 * One grid cell: the display text, a drawable resource id, and the table name written to
	 * preferences when the cell is tapped.
	 */
	class Model {
		String text;
		int image;
		private String TableName;

		public Model(String text, int image, String table) {

			this.text = text;
			this.image = image;
			this.TableName = table;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getImage() {
			return image;
		}

		public void setImage(int image) {
			this.image = image;
		}

		public String getTableName() {
			return TableName;
		}

		public void setTableName(String tableName) {
			TableName = tableName;
		}
	}

	public class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	class gridadapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Only a freshly inflated cell looks up its TextView and ImageView, and it keeps them in a
		 * ViewHolder in the view tag. Both views are reset for every position because a recycled
		 * cell still shows an earlier brand.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.choosebrand_raw, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(items.get(position).getText());
			holder.image.setImageResource(items.get(position).getImage());

			return convertView;
		}

	}
}
