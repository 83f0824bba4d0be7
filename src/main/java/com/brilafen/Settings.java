package com.brilafen;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import extras.Config;

/**
 * The app's settings, kept in the default preferences: appLanguage (Config.setLang), soundSetting
 * (Config.playBeep) and maxSpeed (Home's over-speed alert).
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.myapppreferences, false);
		addPreferencesFromResource(R.xml.myapppreferences);
	}
}
