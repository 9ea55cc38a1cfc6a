package com.solnovan.mygp_android.lib;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A preference screen on a support Fragment. The framework's PreferenceManager is made and fed
 * through its hidden members (reached by reflection); the inflated PreferenceScreen is shown in a
 * ListView, which also passes row taps on to the preferences.
 */
public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(
					android.app.Activity.class, int.class);
			c.setAccessible(true);
			preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager cannot be created", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(inflater.getContext());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindPreferences();
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	/** Adds the preferences of an XML resource to the screen (called from onCreate). */
	public void addPreferencesFromResource(int preferencesResId) {
		try {
			Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
					android.content.Context.class, int.class, PreferenceScreen.class);
			inflate.setAccessible(true);
			preferenceScreen = (PreferenceScreen) inflate.invoke(preferenceManager, getActivity(),
					preferencesResId, preferenceScreen);
		} catch (Exception e) {
			throw new IllegalStateException("Preferences cannot be inflated", e);
		}
		bindPreferences();
	}

	/** The preference with this key, or null. */
	public Preference findPreference(CharSequence key) {
		return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
	}

	private void bindPreferences() {
		if (preferenceScreen != null && list != null) {
			preferenceScreen.bind(list);
		}
	}
}
