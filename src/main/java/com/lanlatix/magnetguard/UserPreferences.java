/*
 * Settings screen built from an XML resource, plus static getters that MagnetGuard uses to read
 * the same default shared preferences. Timing and sensitivity values are stored as strings and
 * parsed to long, with defaults of 5 seconds to arm, 0 seconds before the alarm, and 80 for
 * sensitivity. Clicking the sound preference opens a system picker for audio content; the chosen
 * URI is saved under customUri, which the alarm plays when the use-custom option is on.
 */
package com.lanlatix.magnetguard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.net.URI;

public class UserPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		Preference p = findPreference("PREF_SOUNDURI");
		p.setOnPreferenceClickListener(this);
	}

	public static String getCustomURIString(Context context)
	{
		// Returns the URI saved by onActivityResult, or an empty string if no sound has been
		// picked.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("customUri","");
	}
	public static URI getCustomURI(Context context)
	{
		return URI.create(PreferenceManager.getDefaultSharedPreferences(context).getString("customUri",""));
	}
	/**
	 * Decides whether the alarm plays the picked sound instead of the built-in siren.
	 */
	public static Boolean getUseCustom(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_USECUSTOM", false);
	}
	public static long getArmTime(Context context)
	{
		// The values are stored as strings, so they are parsed here, and text that is not a whole
		// number throws NumberFormatException.
		return Long.valueOf( PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_ARMTIME", "5"));
	}
	public static long getDisarmTime(Context context)
	{
		return Long.valueOf( PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_DISARMTIME", "0"));
	}
	public static long getSensitivity(Context context)
	{
		return Long.valueOf( PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_SENSE", "80"));
	}
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		final Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.setType("audio/*");  
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		// Request code 1 is the one onActivityResult checks for before saving the result.
		startActivityForResult(intentBrowseFiles, 1);
		return true;
	}
	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick leaves any previously saved URI in place.
		if (resultCode == RESULT_OK)
		{
			//get the uri of the selected file
			if(requestCode == 1)
			{			
				Uri uri = data.getData();
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor e = p.edit();
					// Stored as text; AlarmCountDownTask turns it back into a Uri with Uri.parse.
					e.putString("customUri", uri.toString());
					e.commit();
					Toast.makeText(getApplicationContext(), "Selected.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
