/*
 * Builds one device entry from a JSON object, copying scalar fields through optString and optInt
 * so absent keys become empty strings or 0 instead of exceptions. The services and capabilities
 * arrays are copied element by element into String arrays only when present. Otherwise those
 * fields stay null, as metadata does unless setMetadata is called. After construction the object
 * is a plain mutable holder with getters and setters.
 */
package com.velveza.library.login.wol;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemWOW {
	String lan;
	String power;
	String plan;
	String[] services = null;
	String expired;
	String wan;
	String upToDate;
	String[] capabilities = null;
	int    state;
	String version;
	String pk;
	String display;
	String wow_alive;
	String wow_pattern;
	/**
	 * Never filled by the constructor; stays null unless setMetadata is called.
	 */
	String[] metadata = null;
	
	public ItemWOW(JSONObject mJson)
	{
		
		setLan(mJson.optString("lan"));
		setPower(mJson.optString("power"));
		setPlan(mJson.optString("plan"));
		setExpired(mJson.optString("expired"));
		setWan(mJson.optString("wan"));
		setUpToDate(mJson.optString("up_to_date"));
		// optInt yields 0 when "state" is missing or not numeric, so a stored 0 cannot be told
		// apart from an absent value.
		setState(mJson.optInt("state"));
		setVersion(mJson.optString("version"));
		setPk(mJson.optString("pk"));
		setDisplay(mJson.optString("display"));
		setWowAlive(mJson.optString("wow_alive"));
		setWowPattern(mJson.optString("wow_pattern"));
		
		//---------services-----
		JSONArray mServices = mJson.optJSONArray("services");
		// Skipped when "services" is absent or not an array, so getServices then returns null
		// rather than an empty array and callers must check for null.
		if ( mServices != null ) {
			String[] mServicesArray = new String[mServices.length()];
			for (int i=0 ; i<mServices.length(); i++) {
				// optString turns non-string elements into text, so ["a", 3] becomes {"a", "3"}.
				mServicesArray[i]= mServices.optString(i);
			}
			setServices(mServicesArray);
		}
		
		//---------capabilities-----
		JSONArray mCapabilities = mJson.optJSONArray("capabilities");
		// Same element-by-element copy as services; a missing array leaves capabilities null.
		if ( mCapabilities != null ) {
			String[] mCapabilitiesArray = new String[mCapabilities.length()];
			for (int i=0 ; i<mCapabilities.length(); i++) {
				mCapabilitiesArray[i]= mCapabilities.optString(i);
			}
			setCapabilities(mCapabilitiesArray);
		}
		
		
	}
	
	public void setWowAlive(String val)
	{
		wow_alive = val;
	}
	
	public void setWowPattern(String val)
	{
		wow_pattern = val;
	}
	
	public String getWowAlive()
	{
		return wow_alive;
	}
	
	public String getWowPattern()
	{
		return wow_pattern;
	}
	
	public String getLan() {
		return lan;
	}
	public void setLan(String lan) {
		this.lan = lan;
	}
	public String getPower() {
		return power;
	}
	public void setPower(String power) {
		this.power = power;
	}
	public String getPlan() {
		return plan;
	}
	public void setPlan(String plan) {
		this.plan = plan;
	}
	public String[] getServices() {
		return services;
	}
	public void setServices(String[] services) {
		this.services = services;
	}
	public String getExpired() {
		return expired;
	}
	public void setExpired(String expired) {
		this.expired = expired;
	}
	public String getWan() {
		return wan;
	}
	public void setWan(String wan) {
		this.wan = wan;
	}
	public String getUpToDate() {
		return upToDate;
	}
	public void setUpToDate(String upToDate) {
		this.upToDate = upToDate;
	}
	public String[] getCapabilities() {
		return capabilities;
	}
	public void setCapabilities(String[] capabilities) {
		this.capabilities = capabilities;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getPk() {
		return pk;
	}
	public void setPk(String pk) {
		this.pk = pk;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	public String[] getMetadata() {
		return metadata;
	}
	public void setMetadata(String[] metadata) {
		this.metadata = metadata;
	}
	
	
	

}
