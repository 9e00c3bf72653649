/*
 * Builds the settings screen from XML, removes the debug category when the app is not debuggable,
 * and ties the analytics switch to the analytics debug mode.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.analytics.PAanalytics;
import garteto.drawui.AppUtils;

public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferance_settings);
		Preference switchAnalyticsPref = (SwitchPreference) findPreference(getString(R.string.preference_switch_analytics));
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		PreferenceCategory debugCategory = (PreferenceCategory) findPreference(getString(R.string.gen_debug));
		// The category is removed only when it exists in the XML and the app is not debuggable.
		if (!AppUtils.isDebuggable(getActivity()) && debugCategory != null) {
			preferenceScreen.removePreference(debugCategory);
		}

		switchAnalyticsPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(
							Preference preference, Object newValue) {
						// The new switch value is passed on before returning true, and returning
						// true lets the preference store it.
						PAanalytics.INSTANCE.setAnalyticsDebugMode(
								(Boolean) newValue, false);
						return true;
					}
				});

		Preference pref = findPreference(getString(R.string.pref_version_name));
		// The summary is set to a fixed string rather than read from the package.
		pref.setSummary("2.5.9");
	}
}
