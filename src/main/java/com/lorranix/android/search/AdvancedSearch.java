package com.lorranix.android.search;

import com.lorranix.android.data.SearchProvider;

/**
 * The advanced search's retained values: the search parameters the search provider keeps from the
 * last advanced search, which the advanced search screen (AdvanceFilterSearch) fills itself from.
 */
public class AdvancedSearch {

	/** Drops the retained values, so that the advanced search opens fresh. */
	public static void cleanRetainedValues() {
		SearchProvider.getInstance().clearAdvancedSearchParams();
	}
}
