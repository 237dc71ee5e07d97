package com.lorranix.android.util;

import java.util.HashMap;

/**
 * Process-wide singleton map from the string keys below to arbitrary objects.
 */
public final class DataDictionary {
	

	public static final String PAGE_BRANDING="branding";
	public static final String RESULT_LIST="searchresults";
	/**
	 * Individual property XML screen
	 */
	public static final String PROP_DETAILS = "details";
	public static final String LOCATION_LIST = "locationlist";
	public static final String AGENT_OFFICE_LIST = "agentofficeResults";
	public static final String SAVE_PROPERTY = "saveprop";
	public static final String SAVE_SEARCH = "savesearch";
	public static final String FAV_LIST = "favResults";
	public static final String OFFICE_AGENT_SCREEN = "officeagentScreenXML";
	public static final String REFINE_PARAMS = "refineParams";
	public static final String CACHE_PARAM_KEY = "chacheParam";

	static DataDictionary instance=null;
	private HashMap<String,Object> data=null;
	/**
	 * Private constructor, singleton class
	 */
	private DataDictionary()
	{
		data = new HashMap<String,Object>();
	}
	/**
	 * Creates the shared instance if it does not exist yet.
	 */
	public static void initiate()
	{
		instance = (instance == null) ? new DataDictionary()
		: instance;
		
	}
	/**
	 * Returns the shared instance, creating it if needed.
	 * 
	 * @return the shared instance
	 */
	public static DataDictionary getInstance(){
		
		instance = (instance == null) ? new DataDictionary()
		: instance;
		return instance;
	}
	
	public void reset(){
		// Drops every entry by swapping in a new map. The instance itself stays the same.
		data = new HashMap<String,Object>();
	}
	/**
	 * Puts data in the map.
	 * @param key
	 * @param value
	 * @return true if a previous value was replaced
	 */
	public boolean putData(String key,Object value)
	{
		// Storing a new value over an existing null also returns false, because HashMap.put
		// returns the old null.
		return data.put(key, value)!=null;
		
	}
	
	/**
	 * Gets data from the map.
	 * @param key
	 * @return
	 */
	public Object getData(String key)
	{
		// Returns null both for a missing key and for a key stored with null.
		return data.get(key);
	}
	
}
