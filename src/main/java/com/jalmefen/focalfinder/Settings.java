/*
 * Shows the preference screen loaded from R.layout.settings. Pressing back starts MainActivity and
 * finishes this activity. The "thirdParty" entry opens a dialog that renders the licenses.html
 * asset in a WebView. The "focalLengthV2" entry accepts only integer text, clamps it to 5 to 100
 * and writes it as an int under the same key.
 */
package com.jalmefen.focalfinder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Settings extends PreferenceActivity {

	SharedPreferences preferences;
	
	@Override
	public void onBackPressed() {
		// MainActivity is started explicitly instead of relying on the back stack.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	/**
	 * Reads line by line and appends '\n' after every line, including the last, then closes the
	 * reader.
	 */
	public static String streamToString(InputStream inputStream) throws IOException {
	    String bufferedStrChunk = null;
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));   
	    StringBuilder stringBuilder = new StringBuilder();
	    while((bufferedStrChunk = bufferedReader.readLine()) != null){
	        stringBuilder.append(bufferedStrChunk).append( '\n' );  
	    }
	    bufferedReader.close();
	    return stringBuilder.toString();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Preference thirdParty = findPreference("thirdParty");
		thirdParty.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.close, null);
				builder.setTitle(R.string.about3rdParty);
				
				try {
				    // If the asset cannot be opened, the exception is printed and no dialog is
				    // shown.
				    String licenses = streamToString(getResources().getAssets().open("licenses.html"));
				    WebView wv = new WebView(Settings.this);
				    wv.loadData(licenses, "text/html", "UTF-8");
					builder.setView(wv);
					builder.show();
				} catch(Exception e){
				    e.printStackTrace();
				}
				
				// Returning true marks the click as handled.
				return true;
			}
			
		});
		
		EditTextPreference pref = (EditTextPreference) findPreference("focalLengthV2");
		// Restricts the field to digits with a numeric keyboard.
		pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Text that is not an integer, such as an empty field, is rejected.
				int pValue;
				try {
					pValue = Integer.valueOf((String) newValue);
				} catch(NumberFormatException ex) {
					return false;
				}
				
				SharedPreferences.Editor e = preferences.edit();
				
				Log.d("value", "" + pValue);
				// Example: 3 becomes 5 and 150 becomes 100.
				if (pValue < 5) {
					pValue = 5;
				} else if (pValue > 100) {
					pValue = 100;
				}
				e.putInt("focalLengthV2", pValue);
				// commit writes synchronously, so the clamped int is stored before the listener
				// returns.
				e.commit();
				
				return true;
			}
		});
		
	}

	
}
