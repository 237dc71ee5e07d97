/*
 * Models one listing whose full details may be loaded after it is created. A Property built with
 * done false reports needsData until selfGetData, run by forwardFill or reverseFill, fetches the
 * record through DataFacade and copies its fields in. The fetch uses the search type of the owning
 * PlaceResults. Details and key/value info are kept as two-element string arrays in public lists,
 * and getters turn a missing unit, company or header into an empty string.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.PropertyData;

import java.util.ArrayList;
import java.util.List;

public class Property extends AbstractPlace {
    private String _beds;
    private String _infoName;
    private String _compName;
    private String _fullBaths;
    private String _halfBaths;
    private String _propertyId;
    private String _unitNum;
    /**
     * Each entry is a {title, description} pair. The list is public and may be replaced or set to
     * null, which setPropertyDescription and setPropDetails check for.
     */
    public List<String[]> _detailCategories = new ArrayList<>();
    public List<String[]> _propInfoPairs = new ArrayList<>();
    private boolean _complete;
    private boolean _isError;

    private PropertyData propertyData;
    private String applicationType;


    public Property(boolean done) {
        this._complete = done;
        this._isError = false;
        this.myCurrentCounter = myCountIndex;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    public void setPropertyData(PropertyData propertyData) {
        this.propertyData = propertyData;
    }

    /**
     * Of this class's own fields, only the half-bath count and the id are copied here; the rest
     * comes from AbstractPlace.copyFrom.
     */
    public void copyFrom(Property loc) {
        this._halfBaths = loc._halfBaths;
        super.copyFrom(loc);
        this._propertyId = loc._propertyId;
    }

    public boolean needsData() {
        return !this._complete;
    }

    public void setComplete(boolean complete) {
        this._complete = complete;
    }

    public void setInfoDisplayName(String name) {
        this._infoName = name;
    }

    public void setId(String id) {
        this._propertyId = id;
    }

    public void setCompDisplay(String name) {
        this._compName = name;
    }

    public void setBasicInfo(String beds, String full, String half, String price) {
        this._beds = beds;
        this._price = price;
        this._fullBaths = full;
        this._halfBaths = half;
    }

    public void setUnit(String u) {
        this._unitNum = u;
    }

    public void setPropertyDescription(String title, String d) {
        if (_detailCategories == null) {
            this._detailCategories = new ArrayList<>();
        }
        this._detailCategories.add(new String[]{title, d});
    }

    /**
     * When no list exists, the given list is adopted as is, so later additions go into the
     * caller's list. Otherwise its entries are appended in order, and det must not be null.
     */
    public void setPropDetails(List<String[]> det) {
        if (this._detailCategories == null) {
            this._detailCategories = det;
        } else {
            for (int i = 0; i < det.size(); i++) {
                _detailCategories.add(det.get(i));
            }
        }
    }

    public void addKeyValue(String key, String value) {
        this._propInfoPairs.add(new String[]{key, value});
    }

    public String getInfoHeader() {
        if (this._infoName == null) {
            return "";
        } else {
            return this._infoName;
        }
    }

    /**
     * Empty unless beds or full baths differ from "0". Any non-empty half-bath value adds a plus
     * sign. For example, beds "3", full "2" and half "1" give "3 Beds, 2+ Baths", while beds "0"
     * and full "0" give "".
     */
    public String getBasicDisplay() {
        StringBuilder basic = new StringBuilder();

        if (!"0".equals(this._beds) || !"0".equals(this._fullBaths)) {
            basic.append(_beds).append(" Beds, ");
            if (this._halfBaths != null && !this._halfBaths.equals("")) {
                basic.append(this._fullBaths).append("+");
            } else {
                basic.append(this._fullBaths);
            }
            basic.append(" Baths");
        }
        return basic.toString();
    }

    public String getCompName() {
        return this._compName == null ? "" : this._compName;
    }

    public String getPropertyId() {
        return this._propertyId;
    }

    public String getUnit() {
        return this._unitNum == null ? "" : this._unitNum;
    }

    /**
     * Scans the pairs in insertion order and returns the value of the first matching key, or null
     * when none matches.
     */
    public String findValueFromKey(String key) {
        String rval = null;
        for (int i = 0; i < this._propInfoPairs.size(); i++) {
            String[] pair;
            pair = this._propInfoPairs.get(i);
            if (pair[0].equals(key)) {
                rval = pair[1];
                break;
            }
        }
        return rval;
    }

    /**
     * Reads the display price from displayAttr, not the price stored by setBasicInfo, and returns
     * an empty string when displayAttr is not set.
     */
    public String getPrice() {
        return displayAttr != null ? displayAttr.getDisplayPrice() : "";
    }

    public PlaceIterator getIterator() {
        return new PlaceIterator(this);
    }

    public void forwardFill() {
        selfGetData();
    }

    public void reverseFill() {
        selfGetData();
    }

    public boolean dataError() {
        return this._isError;
    }

    public void clearError() {
        this._isError = false;
    }

    public void selfGetData() {
        PlaceResults pr = ProjectUtil.getSearchPlaceResults(this);
        // Uses -1 as the search type when the property does not belong to any search results.
        int type = -1;
        if (null != pr) {
            type = pr.getSearchType();
        }
        Property fetched = DataFacade.getOneProperty(_propertyId, type);
        // On failure only the error flag changes. Existing fields and the complete flag stay as
        // they were, so an incomplete property keeps reporting needsData.
        if (fetched == null || DataFacade.error()) {
            this._isError = true;
        } else {
            this._isError = false;
            setAddress(fetched.getStreet(), fetched.getCity(), fetched.getState(), fetched.getZip());
            setBasicInfo(fetched._beds, fetched._fullBaths, fetched._halfBaths, fetched._price);
            setCallNumber(fetched._phoneNumber);
            setCompDisplay(fetched.getCompName());
            setDisclaimer(fetched.getDisclaimer());
            setDistance(fetched.getDistance());
            setInfoDisplayName(fetched.getInfoHeader());
            setUnit(fetched.getUnit());
            setDisplayAttr(fetched.getDisplayAttr());
            setPlaceCoordinates(fetched.getLatitude(), fetched.getLongitude());
            // The detail, info and image lists are taken by reference from the fetched property,
            // not copied.
            this._detailCategories = fetched._detailCategories;
            this._propInfoPairs = fetched._propInfoPairs;
            this._imageList = fetched._imageList;
            this._recipLogoUrl = fetched._recipLogoUrl;
            setBrand(fetched.getBrand());
            this.longIndicators = fetched.getLongIndicators();
            this.propertyData = fetched.getPropertyData();
            this.showListerInBigPhoto = fetched.isShowListerInBigPhoto();
            this.applicationType = fetched.applicationType;
            // A description already on this property is kept; the fetched one is used only when
            // this one is null or empty.
            if (super._description == null || super._description.equals("")) {
                setDescription(fetched.getDescription());
            }
            // Marking the property complete makes needsData return false.
            this._complete = true;
        }
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }
}
