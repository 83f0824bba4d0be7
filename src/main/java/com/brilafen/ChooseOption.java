/*
 * A menu screen with three tappable labels. Each label plays Config.playBeep, and only the system
 * label goes on to open SystemGroup.
 */
package com.brilafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import extras.Config;

public class ChooseOption extends Activity {
	TextView system, model, commonfeature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_option);
		mapping();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	
	
	

	/**
	 * The views come from the layout set in onCreate, so mapping has to run after setContentView
	 * or findViewById would return null.
	 */
	void mapping() {
		system = (TextView) findViewById(R.id.system);
		model = (TextView) findViewById(R.id.model);
		commonfeature = (TextView) findViewById(R.id.commonfeature);

		system.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Config.playBeep(ChooseOption.this);
				startActivity(new Intent(ChooseOption.this, SystemGroup.class));

			}
		});

		// The model and commonfeature handlers only play the tap sound; neither starts a screen.
		model.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(ChooseOption.this);
			}
		});

		commonfeature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(ChooseOption.this);

			}
		});

	}

}
