package com.lorranix.android.model;

import android.graphics.Bitmap;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicators;

import java.util.ArrayList;
import java.util.List;

/**
 * What a listing (Property), a building with units (Location) and a result set (PlaceResults)
 * have in common: an address, coordinates, display data, and the places it holds. A holder knows
 * how many places it has in all (getTotalPlaces, the capacity) and how many are loaded
 * (placeCount); getPlace returns null for a position not loaded yet.
 */
public abstract class AbstractPlace {
    /** Counts the places made in this process; each place keeps its number in myCurrentCounter. */
    protected static int myCountIndex;
    protected int myCurrentCounter;

    /** The holder this place was first added to, and its position there. */
    public AbstractPlace _parent;
    public int _myIndex;

    /** The number of places this one holds in all, loaded or not. */
    protected int _maxCapacity;

    protected String _description;
    protected String _price;
    protected String _phoneNumber;
    protected String _recipLogoUrl;
    protected List<String> _imageList = new ArrayList<>();
    protected DisplayAttributes displayAttr;
    protected Indicators longIndicators;
    protected boolean showListerInBigPhoto;

    private String _street;
    private String _city;
    private String _state;
    private String _zip;
    private String _distance;
    private String _lister;
    private String _thumbnailUrl;
    private String _disclaimer;
    private String _disclaimerLogoUrl;
    private double _latitude;
    private double _longitude;
    private Indicators shortIndicators;
    private BrandingInformation _brand;
    private Bitmap _thumbnail;
    private Bitmap _disclaimerLogo;
    private List<AbstractPlace> _places = new ArrayList<>();

    public AbstractPlace() {
        myCurrentCounter = ++myCountIndex;
    }

    public AbstractPlace(AbstractPlace toCopy) {
        this();
        if (toCopy != null) {
            copyFrom(toCopy);
            _maxCapacity = toCopy._maxCapacity;
        }
    }

    public abstract boolean needsData();

    /** Loads what comes after the data already held (the details, the next page, the units). */
    public abstract void forwardFill();

    public abstract void reverseFill();

    /** Copies the place data and the loaded places; the capacity and the position stay. */
    public void copyFrom(AbstractPlace src) {
        _description = src._description;
        _price = src._price;
        _phoneNumber = src._phoneNumber;
        _recipLogoUrl = src._recipLogoUrl;
        _imageList = src._imageList;
        displayAttr = src.displayAttr;
        longIndicators = src.longIndicators;
        showListerInBigPhoto = src.showListerInBigPhoto;
        setAddress(src._street, src._city, src._state, src._zip);
        _distance = src._distance;
        _lister = src._lister;
        _thumbnailUrl = src._thumbnailUrl;
        _thumbnail = src._thumbnail;
        _disclaimer = src._disclaimer;
        _disclaimerLogoUrl = src._disclaimerLogoUrl;
        _disclaimerLogo = src._disclaimerLogo;
        setPlaceCoordinates(src._latitude, src._longitude);
        shortIndicators = src.shortIndicators;
        _brand = src._brand;
        _places = new ArrayList<>(src._places);
    }

    /** Appends a place; a place that has no holder yet takes this one and its position here. */
    public void addPlace(AbstractPlace place) {
        if (place != null && place._parent == null) {
            place._parent = this;
            place._myIndex = _places.size();
        }
        _places.add(place);
    }

    public AbstractPlace getPlace(int i) {
        return (i >= 0 && i < _places.size()) ? _places.get(i) : null;
    }

    public int placeCount() {
        return _places.size();
    }

    public int getTotalPlaces() {
        return _maxCapacity;
    }

    public void setAddress(String street, String city, String state, String zip) {
        _street = street;
        _city = city;
        _state = state;
        _zip = zip;
    }

    public String getStreet() {
        return _street;
    }

    public String getCity() {
        return _city;
    }

    public String getState() {
        return _state;
    }

    public String getZip() {
        return _zip;
    }

    /** Street on the first line, then "City, State Zip", leaving out the parts not known. */
    public String getAddress() {
        StringBuilder line2 = new StringBuilder(_city != null ? _city : "");
        if (_state != null && _state.length() > 0) {
            line2.append(line2.length() > 0 ? ", " : "").append(_state);
        }
        if (_zip != null && _zip.length() > 0) {
            line2.append(line2.length() > 0 ? " " : "").append(_zip);
        }
        String street = _street != null ? _street : "";
        if (street.length() > 0 && line2.length() > 0) {
            return street + "\n" + line2;
        }
        return street + line2;
    }

    public void setPlaceCoordinates(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public String getPrice() {
        return displayAttr != null ? displayAttr.getDisplayPrice() : _price;
    }

    public void setDisplayAttr(DisplayAttributes attr) {
        displayAttr = attr;
    }

    public DisplayAttributes getDisplayAttr() {
        return displayAttr;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public void setDistance(String distance) {
        _distance = distance;
    }

    public String getDistance() {
        return _distance;
    }

    public void setCallNumber(String number) {
        _phoneNumber = number;
    }

    public void setBrand(BrandingInformation brand) {
        _brand = brand;
    }

    public BrandingInformation getBrand() {
        return _brand;
    }

    public void setLister(String lister) {
        _lister = lister;
    }

    public String getLister() {
        return _lister;
    }

    public void setShortIndicators(Indicators indicators) {
        shortIndicators = indicators;
    }

    public Indicators getShortIndicators() {
        return shortIndicators;
    }

    public void setLongIndicators(Indicators indicators) {
        longIndicators = indicators;
    }

    public Indicators getLongIndicators() {
        return longIndicators;
    }

    public void setShowListerInBigPhoto(boolean show) {
        showListerInBigPhoto = show;
    }

    public boolean isShowListerInBigPhoto() {
        return showListerInBigPhoto;
    }

    public void addImageUrl(String url) {
        _imageList.add(url);
    }

    public int getImageCount() {
        return _imageList != null ? _imageList.size() : 0;
    }

    public String getImageUrl(int i) {
        return _imageList.get(i);
    }

    public void setThumbnailUrl(String url) {
        _thumbnailUrl = url;
    }

    public String getThumbnailUrl() {
        return _thumbnailUrl;
    }

    /** Fetches the thumbnail once; call it off the main thread. */
    public void downloadThumbnail() {
        if (_thumbnail == null && _thumbnailUrl != null) {
            _thumbnail = DataProvider.downloadBitmap(_thumbnailUrl);
        }
    }

    /** The thumbnail fetched by downloadThumbnail, or null before that. */
    public Bitmap getThumbnail() {
        return _thumbnail;
    }

    public void setDisclaimer(String disclaimer) {
        _disclaimer = disclaimer;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }

    public void setDisclaimerLogo(String url) {
        if (url == null || !url.equals(_disclaimerLogoUrl)) {
            _disclaimerLogo = null;
        }
        _disclaimerLogoUrl = url;
    }

    public String getDisclaimerLogoURL() {
        return _disclaimerLogoUrl;
    }

    /** The broker logo shown with the disclaimer, fetched on first use and then kept. */
    public Bitmap getDisclaimerLogo() {
        if (_disclaimerLogo == null && _disclaimerLogoUrl != null) {
            _disclaimerLogo = DataProvider.downloadBitmap(_disclaimerLogoUrl);
        }
        return _disclaimerLogo;
    }
}
