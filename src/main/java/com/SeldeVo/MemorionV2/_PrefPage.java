package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.ListAdapter;

/**
 * The settings screen. Its preferences live in the default shared preferences, which Settings
 * reads. The root lists the sub pages; a sub page's position there is its *_IDX value, so the
 * order of the sub pages in res/xml/pref_page.xml must match these constants.
 *
 * Extras: "gotoSubPage" (int) or "gotoSubPages" (int[], one position per level) open sub pages at
 * once; "showThisProperty" (a preference key) opens the sub pages that hold that preference.
 */
@SuppressWarnings("deprecation")
public class _PrefPage extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "_PrefPage";

	public static final int LEARN_MODE_IDX = 0;
	public static final int APPEARANCE_IDX = 1;
	public static final int LANGUAGES_IDX = 2;
	public static final int IMPORT_EXPORT_IDX = 3;
	public static final int PUPIL_MODE_IDX = 4;
	public static final int HELP_IDX = 5;

	/** The program's preferences. */
	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.logProg(TAG + ".onCreate");
		// Settings are only in memory once the list page has started; otherwise they are read
		// first, so that writing them back stores the values already in use.
		if (_ItemListPage.sTopNode == null) {
			Settings.readSettingsFromContext(getApplication());
		}
		// Every key then holds the value Settings works with, its defaults included, and the
		// screens show these values.
		Settings.writeSettingsToContext(this);
		addPreferencesFromResource(R.xml.pref_page);
		checkNumbers(getPreferenceScreen());

		Intent intent = getIntent();
		int[] subPages = intent.getIntArrayExtra("gotoSubPages");
		if (subPages == null && intent.hasExtra("gotoSubPage")) {
			subPages = new int[] {intent.getIntExtra("gotoSubPage", 0)};
		}
		String property = intent.getStringExtra("showThisProperty");
		if (subPages == null && property != null) {
			subPages = findSubPages(getPreferenceScreen(), property);
		}
		if (subPages != null) {
			final int[] pages = subPages;
			// The sub pages open as dialogs, so this waits until the page is shown.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					openSubPages(pages);
				}
			});
		}
	}

	/**
	 * Settings take a change over when the page is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			Settings.readSettingsFromContext(getApplication());
		} catch (Exception e) {
			Tools.handleException(e);
		}
	}

	/**
	 * Opens the sub page at pages[0] of the root, then the one at pages[1] inside it, and so on.
	 */
	private void openSubPages(int[] pages) {
		PreferenceScreen screen = getPreferenceScreen();
		for (int page : pages) {
			if (screen == null || page < 0 || page >= screen.getRootAdapter().getCount()) {
				return;
			}
			Object item = screen.getRootAdapter().getItem(page);
			screen.onItemClick(null, null, page, 0);
			screen = item instanceof PreferenceScreen ? (PreferenceScreen) item : null;
		}
	}

	/**
	 * The positions of the sub pages, level by level, that lead to the preference with this key:
	 * the page itself when the key names a sub page. Null when no sub page holds it.
	 */
	private int[] findSubPages(PreferenceScreen screen, String key) {
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof PreferenceScreen) {
				PreferenceScreen sub = (PreferenceScreen) item;
				if (key.equals(sub.getKey()) || sub.findPreference(key) != null) {
					int[] deeper = key.equals(sub.getKey()) ? null : findSubPages(sub, key);
					int n = deeper == null ? 0 : deeper.length;
					int[] path = new int[n + 1];
					path[0] = i;
					if (deeper != null) System.arraycopy(deeper, 0, path, 1, n);
					return path;
				}
			}
		}
		return null;
	}

	/**
	 * Settings parses the number fields as whole numbers, so only those are accepted there.
	 */
	private void checkNumbers(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				checkNumbers((PreferenceGroup) pref);
			} else if (pref instanceof EditTextPreference && (((EditTextPreference) pref).getEditText().getInputType()
					& InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
				pref.setOnPreferenceChangeListener(this);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (newValue.toString().matches("-?\\d{1,9}")) {
			return true;
		}
		Alerts.shortToast(this, "Please enter a whole number.");
		return false;
	}
}
