package com.lorranix.android.model;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;

/**
 * The model's way to the server: one listing in full, and the next page of a result set.
 * error() tells whether the last of these calls failed.
 */
public class DataFacade {
    private static boolean _error;

    public static Property getOneProperty(String propertyId, int searchType) {
        Property p = SearchProvider.getInstance().getProperty(propertyId, searchType);
        String err = DataProvider.getLastError();
        _error = p == null || (err != null && err.length() > 0);
        return p;
    }

    /** Runs the result set's search again for its next page, whose places are appended to it. */
    public static void nextSearchPage(PlaceResults results) {
        int next = results.getCurrentPage() + 1;
        if (next < results.getLastPage()) {
            SearchProvider.getInstance().search(results.getSearchType(), next, results, results.getResultSize());
            _error = results.isError();
        }
    }

    public static boolean error() {
        return _error;
    }
}
