package com.lorranix.android.results;

import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

/**
 * The search type of the result set the results screens are showing, the one kept in
 * DataDictionary under "searchresults".
 */
public class SearchResults {

	public static int getSearchType() {
		Object o = DataDictionary.getInstance().getData(DataDictionary.RESULT_LIST);
		return (o instanceof PlaceResults) ? ((PlaceResults) o).getSearchType() : -1;
	}
}
