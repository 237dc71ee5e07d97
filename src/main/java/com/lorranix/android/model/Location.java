package com.lorranix.android.model;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.ProjectUtil;

/**
 * A building or place with several units. The search gives it with its number of units; the
 * units themselves (Property) are fetched from the server when it is filled.
 */
public class Location extends AbstractPlace {

    public Location(int units) {
        this._maxCapacity = units;
    }

    public boolean needsData() {
        return placeCount() == 0;
    }

    /** Fetches the first page of units; callers fill a location while it needsData(). */
    public void forwardFill() {
        PlaceResults pr = ProjectUtil.getSearchPlaceResults(this);
        Property[] units = SearchProvider.getInstance().getLocationView(this, _myIndex, 0, pr != null ? pr.getSearchType() : -1);
        if (units != null) {
            for (Property p : units) {
                addPlace(p);
            }
        }
    }

    public void reverseFill() {
    }
}
