/*
 * Offers a two-row menu for choosing between standard and advanced diagnosis. onCreate sets the
 * language, loads the layout and calls mapping, which fills modellist from string resources and
 * attaches listadapter and a click listener. A click compares the row's label with the same
 * resources and opens StandardDiagnosis or AdvanceDiagnosis.
 */
package com.brilafen.activites;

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

import com.brilafen.R;

import extras.Config;

import java.util.ArrayList;

public class DiagnosisType extends Activity {

	ListView list;
	
	ArrayList<model>modellist=new ArrayList<model>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the layout is inflated and mapping reads the labels.
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_group);
		mapping();
	}
	
	 @Override
	protected void onResume() {
		super.onResume();
		
	}
	
	void mapping()
	{
		list=(ListView)findViewById(R.id.list);
		modellist.add(new model(getResources().getString(R.string.Standarddiagnosis)));
		modellist.add(new model(getResources().getString(R.string.advanceddiagnosis)));
		
		
		listadapter adapter=new listadapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Config.playBeep(DiagnosisType.this);
				// Rows are matched by their text, not their position, so a label acts only when it
				// equals one of these strings in the current language.
				if(modellist.get(position).getText().equals(getResources().getString(R.string.Standarddiagnosis)))
				{
					startActivity(new Intent(DiagnosisType.this,StandardDiagnosis.class));
				}
				else if(modellist.get(position).getText().equals(getResources().getString(R.string.advanceddiagnosis)))
				{
					startActivity(new Intent(DiagnosisType.this,AdvanceDiagnosis.class));
				}

				
				
				
				
			}
		});
		
		
		
		
		}
	
	

	public class model
	{
		public String text;
		
		
	public model(String text)
	{
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
		
	}
	/**
	 * Draws each label from modellist, with the count following the list size; a recycled row
	 * reuses the TextView cached in its Viewholder tag instead of being inflated again.
	 */
	class listadapter extends BaseAdapter
	{

		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@Override
		public int getCount() {
			return modellist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Viewholder holder;
			if(convertView==null)
			{
				convertView=inflater.inflate(R.layout.systemgroup_raw, null);
				holder=new Viewholder();
				holder.text=(TextView)convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else
				holder=(Viewholder)convertView.getTag();

			holder.text.setText(modellist.get(position).getText());
			return convertView;
		}
		
	}
	
	class Viewholder
	{
		TextView text;
	}
	
}
