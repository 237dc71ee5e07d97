package com.lorranix.android.results;

/**
 * Marks the screens that list a search's places (the units of a place, the search results).
 */
public interface ISearchResultsList {
}
