/*
 * Holds a device's configuration as plain text, one String per setting, with no parsing, defaults
 * or validation. Each setting is a public field paired with a getter and a setter that only read
 * or write that field. Direct field access and the accessors are therefore interchangeable. Every
 * field is null until something sets it.
 */
package com.velveza.library.login;

public class ItemNasConfig {
	
	/**
	 * Ports are stored as text, so callers must parse them to numbers and handle null or
	 * non-numeric values themselves.
	 */
	public String config_port_http;
	public String config_port_https;
	public String config_wow;
	public String config_account;
	/**
	 * Every setting is typed String whatever it describes; calling equals on a field that is still
	 * null throws, so compare starting from the literal side.
	 */
	public String config_isadministrators;
	public String config_isAdminGroup;
	public String config_osbit;
	public String config_chassis;
	public String config_haslcm;
	public String config_hasotbakup;
	/**
	 * Model, serial, host id and version are independent fields, and setting one never changes
	 * another.
	 */
	public String config_model;
	public String config_serial;
	public String config_hostid;
	public String config_version;
	public String config_platform;
	public String config_lanport;
	public String config_sataport;
	public String config_satabay;
	/**
	 * Nothing here keeps config_isfromlocal and config_islocal consistent with each other.
	 */
	public String config_isfromlocal;
	public String config_islocal;
	
	/**
	 * Getters return the stored reference as is, including null, without trimming or conversion.
	 */
	public String getConfig_port_http() {
		return config_port_http;
	}

	/**
	 * Setters accept any value, including null or an empty string, and overwrite the previous one.
	 */
	public void setConfig_port_http(String config_port_http) {
		this.config_port_http = config_port_http;
	}

	public String getConfig_port_https() {
		return config_port_https;
	}

	public void setConfig_port_https(String config_port_https) {
		this.config_port_https = config_port_https;
	}

	public String getConfig_wow() {
		return config_wow;
	}

	public void setConfig_wow(String config_wow) {
		this.config_wow = config_wow;
	}
	
	public String getConfig_account() {
		return config_account;
	}

	public void setConfig_account(String config_account) {
		this.config_account = config_account;
	}

	public String getConfig_isadministrators() {
		return config_isadministrators;
	}

	public void setConfig_isadministrators(String config_isadministrators) {
		this.config_isadministrators = config_isadministrators;
	}
	
	public String getConfig_isAdminGroup() {
		return config_isAdminGroup;
	}

	public void setConfig_isAdminGroup(String config_isAdminGroup) {
		this.config_isAdminGroup = config_isAdminGroup;
	}

	public String getConfig_osbit() {
		return config_osbit;
	}
	
	public void setConfig_osbit(String config_osbit) {
		this.config_osbit = config_osbit;
	}
	
	public String getConfig_chassis() {
		return config_chassis;
	}

	public void setConfig_chassis(String config_chassis) {
		this.config_chassis = config_chassis;
	}

	public String getConfig_haslcm() {
		return config_haslcm;
	}

	public void setConfig_haslcm(String config_haslcm) {
		this.config_haslcm = config_haslcm;
	}

	public String getConfig_hasotbakup() {
		return config_hasotbakup;
	}

	public void setConfig_hasotbakup(String config_hasotbakup) {
		this.config_hasotbakup = config_hasotbakup;
	}

	public String getConfig_model() {
		return config_model;
	}

	public void setConfig_model(String config_model) {
		this.config_model = config_model;
	}
	
	public String getConfig_serial() {
		return config_serial;
	}

	public void setConfig_serial(String config_serial) {
		this.config_serial = config_serial;
	}
	
	public String getConfig_hostid() {
		return config_hostid;
	}

	public void setConfig_hostid(String config_hostid) {
		this.config_hostid = config_hostid;
	}

	public String getConfig_version() {
		return config_version;
	}

	public void setConfig_version(String config_version) {
		this.config_version = config_version;
	}

	public String getConfig_platform() {
		return config_platform;
	}
	
	public void setConfig_platform(String config_platform) {
		this.config_platform = config_platform;
	}
	
	public String getConfig_lanport() {
		return config_lanport;
	}

	public void setConfig_lanport(String config_lanport) {
		this.config_lanport = config_lanport;
	}

	public String getConfig_sataport() {
		return config_sataport;
	}

	public void setConfig_sataport(String config_sataport) {
		this.config_sataport = config_sataport;
	}

	public String getConfig_satabay() {
		return config_satabay;
	}
	
	public void setConfig_satabay(String config_satabay) {
		this.config_satabay = config_satabay;
	}

	public String getConfig_isfromlocal() {
		return config_isfromlocal;
	}

	public void setConfig_isfromlocal(String config_isfromlocal) {
		this.config_isfromlocal = config_isfromlocal;
	}

	public String getConfig_islocal() {
		return config_islocal;
	}

	public void setConfig_islocal(String config_islocal) {
		this.config_islocal = config_islocal;
	}

	/**
	 * A second group of settings is declared after the accessors; field order has no effect in
	 * Java, and these follow the same one-field getter and setter pattern.
	 */
	public String config_canhotplug;
	public String config_cansuspend;
	public String config_haslaststate;
	public String config_hasmyarchive;

	public String getConfig_canhotplug() {
		return config_canhotplug;
	}

	public void setConfig_canhotplug(String config_canhotplug) {
		this.config_canhotplug = config_canhotplug;
	}

	public String getConfig_cansuspend() {
		return config_cansuspend;
	}

	public void setConfig_cansuspend(String config_cansuspend) {
		this.config_cansuspend = config_cansuspend;
	}

	public String getConfig_haslaststate() {
		return config_haslaststate;
	}

	public void setConfig_haslaststate(String config_haslaststate) {
		this.config_haslaststate = config_haslaststate;
	}

	public String getConfig_hasmyarchive() {
		return config_hasmyarchive;
	}

	/**
	 * No constructor is declared, so instances come from the implicit no-argument one with every
	 * field null.
	 */
	public void setConfig_hasmyarchive(String config_hasmyarchive) {
		this.config_hasmyarchive = config_hasmyarchive;
	}
	
	
}
