/*
 * Shows the preference screen loaded from R.xml.prefs and keeps the summaries of the remote ID and
 * password entries in step with their stored values. onResume fills both summaries from the
 * default shared preferences and registers this activity as a change listener. onPause unregisters
 * it, and onSharedPreferenceChanged refreshes whichever summary matches the changed key.
 */
package com.zaldefen.gostreaming.uilib;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private final String TAG = "PrefsActivity"; 
	
	private EditTextPreference editTextPreferenceID,editTextPreferencePassword ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		// The casts expect prefs to declare remoteID and remotePassword as EditTextPreference
		// entries; otherwise onResume fails on a null.
		editTextPreferenceID = (EditTextPreference)getPreferenceScreen().findPreference("remoteID");
		editTextPreferencePassword = (EditTextPreference)getPreferenceScreen().findPreference("remotePassword");
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		editTextPreferenceID.setSummary(settings.getString("remoteID", ""));
		// The password summary is masked with one '*' per character
		editTextPreferencePassword.setSummary(settings.getString("remotePassword", "").replaceAll(".", "*"));
		// Registering after the initial fill lets later edits update summaries while the screen is
		// visible.
		PreferenceManager.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(TAG, "onSharedPreferenceChanged");
		
		// Any other key is ignored.
		if (key.equals("remoteID")) {
			
			editTextPreferenceID.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals("remotePassword")) {
			
			editTextPreferencePassword.setSummary(sharedPreferences.getString(key, "").replaceAll(".", "*"));
		}
	}
	
}
