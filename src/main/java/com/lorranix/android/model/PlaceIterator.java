package com.lorranix.android.model;

/**
 * Where a place stands among the places of its holder, for the previous and next buttons of the
 * detail screen. A result set runs to its total, since its further pages are fetched on the way
 * (forwardFill); the units of a building run as far as they are loaded.
 */
public class PlaceIterator {
    private final AbstractPlace _place;

    public PlaceIterator(AbstractPlace place) {
        _place = place;
    }

    public boolean isFirst() {
        return _place._parent == null || _place._myIndex <= 0;
    }

    public boolean isLast() {
        AbstractPlace parent = _place._parent;
        if (parent == null) {
            return true;
        }
        int end = parent instanceof PlaceResults ? parent.getTotalPlaces() : parent.placeCount();
        return _place._myIndex >= end - 1;
    }
}
