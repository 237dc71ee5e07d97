package com.lorranix.android.search;

import android.os.Bundle;

import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.model.Property;

/**
 * The save screen a results list opens by the name "com.lorranix.android.search.SaveSearch": the
 * save-property screen, for the listing and the name handed over by setSaveName before it opens.
 */
public class SaveSearch extends SavePropertyActivity {
	private static String saveName;
	private static Property saveProperty;

	/** The name (null: the screen suggests the listing's address) and the listing to save next. */
	public static void setSaveName(String name, Property property) {
		saveName = name;
		saveProperty = property;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (place == null)
			place = saveProperty;
		if (saveNameStr == null)
			saveNameStr = saveName;
	}
}
