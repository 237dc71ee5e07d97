/*
 * Holds one page of search results with the paging state and search settings that describe it. An
 * object is built through a constructor, then init sets the last page, capacity, search type and
 * application type. Later pages are requested by handing the object to DataFacade.nextSearchPage
 * through forwardFill. getPositionText reports the current place against the total kept in
 * AbstractPlace.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;

import java.util.Map;

public class PlaceResults extends AbstractPlace implements Cloneable {
    private int _lastPage;
    private int currentPage;
    private int resultSize;
    private int totalProperties;
    private int _searchType;
    private boolean _isError;
    private int applicationType;
    private Addresses addresses;
    private Map<String, String> searchParameters;
    private String summaryText;
    private String searchInfo;

    /**
     * Copies each field of toCopy. A null toCopy is still passed to the parent constructor but
     * leaves this class's fields at their defaults. Strings and the parameter map are shared
     * references, so a change made through one object's map shows in the other.
     */
    public PlaceResults(PlaceResults toCopy) {
        super(toCopy);
        if (toCopy != null) {
            this._lastPage = toCopy._lastPage;
            this.currentPage = toCopy.currentPage;
            this.resultSize = toCopy.resultSize;
            this.totalProperties = toCopy.totalProperties;
            this._searchType = toCopy._searchType;
            this._isError = toCopy._isError;
            this.applicationType = toCopy.applicationType;
            if (toCopy.addresses != null) {
                // A new Addresses is built from the source, so the copy and the source don't hold
                // the same Addresses object.
                this.addresses = new Addresses(toCopy.addresses);
            }
            this.searchParameters = toCopy.searchParameters;
            this.summaryText = toCopy.summaryText;
            this.searchInfo = toCopy.searchInfo;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

    public void setResultSize(int resultSize) {
        this.resultSize = resultSize;
    }

    public int getResultSize() {
        return this.resultSize;
    }

    public void setTotalProperties(int totalProperties) {
        this.totalProperties = totalProperties;
    }

    public int getTotalProperties() {
        return this.totalProperties;
    }

    /**
     * Replaces the application type with the current one from ProjectUtil, so a value passed to
     * the int constructor does not survive this call. It also clears any earlier error flag.
     */
    public void init(int len, int setsize, int type, int totalPages) {

        this._lastPage = totalPages;
        this._maxCapacity = setsize;
        this.applicationType = ProjectUtil.getAppType();

        this._searchType = type;
        this._isError = false;
        this.myCurrentCounter = myCountIndex;
    }

    public PlaceResults(int appType) {
        this.applicationType = appType;
    }

    public PlaceResults() {
        this(ProjectUtil.getAppType());
    }

    public int getApplicationType() {
        return applicationType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Map<String, String> getSearchParameters() {
        return searchParameters;
    }

    public void setSearchParameters(Map<String, String> searchParameters) {
        this.searchParameters = searchParameters;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(String searchInfo) {
        this.searchInfo = searchInfo;
    }

    public void setLastPage(int page) {
        this._lastPage = page;
    }

    public void setSearchType(int type) {
        this._searchType = type;
    }

    public void setError(boolean v) {
        this._isError = v;
    }

    /**
     * Always false, so a results object never reports that it needs data.
     */
    public boolean needsData() {
        return false;
    }

    public boolean isError() {
        return _isError;
    }

    public void setError() {
        _isError = true;
    }

    public int getLastPage() {
        return _lastPage;
    }

    public int getSearchType() {
        return _searchType;
    }

    /**
     * For example, a place count of 3 and a total of 40 gives "View 3 of 40".
     */
    public String getPositionText() {
        return "View " + placeCount() + " of " + getTotalPlaces();
    }

    public void forwardFill() {
        DataFacade.nextSearchPage(this);
    }

    public void reverseFill() {
    }

}
