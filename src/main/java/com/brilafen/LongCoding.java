/*
 * Shows a fixed layout, applying Config.setLang before super.onCreate as the app's other screens
 * do.
 */
package com.brilafen;

import android.app.Activity;
import android.os.Bundle;

import extras.Config;

public class LongCoding extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_long_coding);
	}
}
