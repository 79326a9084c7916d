/*
 * Shows the app's settings screen: the activity places a SettingsFragment in its content area and
 * closes when the action bar's home button is pressed. The fragment inflates the preference list,
 * then either wires the custom publisher preference to ServerConfig or removes it, depending on
 * the static customEditorEnabled flag that onCreate sets before the fragment is committed. It also
 * keeps the default position list's summary in step with the chosen entry.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.sollafen.roundnavigation.R;

import app.net.ServerConfig;

public class RnPreferencesActivity extends PreferenceActivity {
	/**
	 * Static so that the nested static fragment can read it; written in onCreate before the
	 * fragment transaction is committed.
	 */
	private static boolean customEditorEnabled;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this);

		customEditorEnabled = false;

		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		
		// The second argument is a mask, so only the home-as-up bit changes and the other display
		// options keep their values.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				
				return true;
			}
			
			default: return super.onOptionsItemSelected(item);
		}
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.preferences);

			if (customEditorEnabled) {
				final ServerConfig config = new ServerConfig(getActivity());
				final Preference customPref = findPreference(getString(R.string.pref_custom_editeur_key));
				
				customPref.setSummary(getString(R.string.pref_summary_server_change, config.getPublisher()));
				customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference pref, final Object newValue) {
						// Saves the publisher as soon as it changes; returning true lets the
						// preference store the value as well.
						config.savePublisher((String)newValue);
						customPref.setSummary(getString(R.string.pref_summary_server_change, newValue));
						return true;
					}
				});
			} else {
				getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_custom_editeur_key)));
			}
			
			final ListPreference balPref = (ListPreference)findPreference(getString(R.string.pref_default_bal_position_key));
			
			balPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference pref, final Object newValue) {
					// The listener runs before the preference stores newValue, so setValue comes
					// first; otherwise getEntry would still return the label of the old choice.
					balPref.setValue(newValue.toString());
					pref.setSummary(balPref.getEntry());
					
					return true;
				}
			});
		}
	}
}
