/*
 * Serializable record of one saved server login: identity, credentials, ports and addresses, login
 * mode, and capability flags reported by the device. Nearly every field is a String, even ports,
 * switches and yes/no flags, and each has a plain getter and setter. loginType, macAddr,
 * notifySwitch and the two address arrays are also public. Most fields match a column of
 * SERVER_LIST_TABLE in ServerListDB, where macAddr and account together pick out a row.
 * setLoginType(String) is the only setter with logic: it turns stored text back into a LOGINTYPE.
 */
package com.velveza.library.login;

import java.io.Serializable;

public class Server implements Serializable {
	/**
	 * Fixed so that serialized objects can still be read after fields change; altering it makes
	 * older serialized forms unreadable.
	 */
	private static final long serialVersionUID = 2754847630503747518L;
	
	/**
	 * Ways of reaching the server; setLoginType(String) can produce only CLOUD, HOSTIP or AUTO.
	 */
	public enum LOGINTYPE {
		CLOUD,	//Via Cloud id
		HOSTIP,	//Via Host ip
		DDNS,
		AUTO,	//Auto change from Cloud to HOST
		AAE,
	}
	
	private String name;
	private String account;
	private String passport;
	private String password;
	private String portHttp;
	private String portHttps;
	/**
	 * ServerListDB's table has no column for this field or for autoLogin below.
	 */
	private String nonbreakport;
	private String forceSSL;
	private String show;
	private boolean autoLogin;
	/**
	 * Public as well as behind the two setters; it is null until one of them runs.
	 */
	public LOGINTYPE loginType;
	

	private String serverName;
	private String descri;
	private String wanIp;
	private String mac;
	/**
	 * Starts as "" rather than null; with account it forms the UNIQUE key of ServerListDB's table.
	 */
	public String macAddr = "";
	private String cloudId;
	private String ddns;
	/**
	 * Defaults to "0" and, like the other switches, is kept as text.
	 */
	public String notifySwitch = "0";
	/**
	 * Both arrays start null, and the setters keep the reference they are given; ServerListDB has
	 * a single VARCHAR column for each, _macArray and _ipArray.
	 */
	public String[] macArray = null;
	public String[] ipArray = null;
	
	private String port;
	private String wow_username;
	private String wow_pwd;
	/**
	 * Saved under the _wow_devices column; null until setWowDeviceId runs.
	 */
	private String[] wow_device_id = null;
	private String wow_enable;
	
	/**
	 * Device capability and hardware fields, all text, matching the _isadministrators through
	 * _chassis columns that ServerListDB adds when upgrading from version 2 or 3.
	 */
	private String	mIsadministrators;
	private String	mIsAdminGroup;
	private String	mOsbit;
	private String	mCanhotplug;
	private String	mCansuspend;
	private String	mHaslaststate;
	private String	mHaslcm;
	private String	mHasmyarchive;
	private String	mHasotbakup;
	private String	mModel;
	private String	mSerial;
	private String	mVersion;
	private String	mPlatform;
	private String	mLanport;
	private String	mSataport;
	private String	mSatabay;
	private String	mIsfromlocal;
	private String	mIslocal;
	private String	mChassis;

	public String getPassport() {
		return passport;
	}
	public void setPassport(String passport) {
		this.passport = passport;
	}
	public String getPortHttp() {
		return portHttp;
	}
	public void setPortHttp(String portHttp) {
		this.portHttp = portHttp;
	}
	public String getPortHttps() {
		return portHttps;
	}
	public void setPortHttps(String portHttps) {
		this.portHttps = portHttps;
	}
	public String getWowEnable() {
		return wow_enable;
	}
	public void setWowEnable(String wow_enable) {
		this.wow_enable = wow_enable;
	}
	public String getWowUsername() {
		return wow_username;
	}
	public void setWowUsername(String wow_username) {
		this.wow_username = wow_username;
	}
	public String getWowPwd() {
		return wow_pwd;
	}
	public void setWowPwd(String wow_pwd) {
		this.wow_pwd = wow_pwd;
	}
	/**
	 * Returns the stored array itself, so a caller's changes to it show up here.
	 */
	public String[] getWowDeviceId() {
		return wow_device_id;
	}
	public void setWowDeviceId(String[] wow_device_id) {
		this.wow_device_id = wow_device_id;
	}
	public String getNonbreakport() {
		return nonbreakport;
	}
	public void setNonbreakport(String nonbreakport) {
		this.nonbreakport = nonbreakport;
	}
	public String getForceSSL() {
		return forceSSL;
	}
	public void setForceSSL(String forceSSL) {
		this.forceSSL = forceSSL;
	}

	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getDDNS() {
		return ddns;
	}
	public void setDDNS(String ddns) {
		this.ddns = ddns;
	}
	public String getCloudId() {
		return cloudId;
	}
	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}
	public String getMac() {
		return mac;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getNotifySwitch() {
		return notifySwitch;
	}
	public void setNotifySwitch(String notifySwitch) {
		this.notifySwitch = notifySwitch;
	}
	public String getWanIp() {
		return wanIp;
	}
	public void setWanIp(String wanIp) {
		this.wanIp = wanIp;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getDescri() {
		return descri;
	}
	public void setDescri(String descri) {
		this.descri = descri;
	}
	
	public String[] getMacArray() {
		return macArray;
	}
	public void setMacArray(String[] macArray) {
		this.macArray = macArray;
	}
	public String[] getIpArray() {
		return ipArray;
	}
	public void setIpArray(String[] ipArray) {
		this.ipArray = ipArray;
	}
	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public LOGINTYPE getLoginType() {
		return loginType;
	}

	/**
	 * Stores the enum exactly as given, null included.
	 */
	public void setLoginType(LOGINTYPE loginType) {
		this.loginType = loginType;
	}

	/**
	 * Compares the text case-insensitively with the names of BundleKey.loginType's CLOUD and HOST
	 * constants; HOST maps to HOSTIP and any other text maps to AUTO, so "host" gives HOSTIP and
	 * "ddns" gives AUTO. A null argument throws NullPointerException.
	 */
	public void setLoginType(String loginType) {
		if(loginType.equalsIgnoreCase(BundleKey.loginType.CLOUD.name()))
		{
			this.loginType = LOGINTYPE.CLOUD;
		}else if(loginType.equalsIgnoreCase(BundleKey.loginType.HOST.name()))
		{
			this.loginType = LOGINTYPE.HOSTIP;
		}else
		{
			this.loginType = LOGINTYPE.AUTO;
		}
	}


	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String getIsadministrators() { return mIsadministrators; }

	public void setIsadministrators(String pIsadministrators) {
		this.mIsadministrators = pIsadministrators;
	}

	public String getIsAdminGroup() { return mIsAdminGroup; }

	public void setIsAdminGroup(String pIsAdminGroup) {
		this.mIsAdminGroup = pIsAdminGroup;
	}

	public String getOsbit() { return mOsbit; }

	public void setOsbit(String pOsbit) {
		this.mOsbit = pOsbit;
	}

	public String getChassis() { return mChassis; }

	public void setChassis(String pChassis) {
		this.mChassis = pChassis;
	}

	public String getHaslcm() { return mHaslcm; }

	public void setHaslcm(String pHaslcm) {
		this.mHaslcm = pHaslcm;
	}

	public String getHasotbakup() { return mHasotbakup; }

	public void setHasotbakup(String pHasotbakup) {
		this.mHasotbakup = pHasotbakup;
	}

	public String getModel() { return mModel; }

	public void setModel(String pModel) {
		this.mModel = pModel;
	}

	public String getSerial() { return mSerial; }

	public void setSerial(String pSerial) {
		this.mSerial = pSerial;
	}

	public String getPlatform() { return mPlatform; }

	public void setPlatform(String pPlatform) {
		this.mPlatform = pPlatform;
	}

	public String getLanport() { return mLanport; }

	public void setLanport(String pLanport) {
		this.mLanport = pLanport;
	}

	public String getSataport() { return mSataport; }

	public void setSataport(String pSataport) {
		this.mSataport = pSataport;
	}

	public String getSatabay() { return mSatabay; }

	public void setSatabay(String pSatabay) {
		this.mSatabay = pSatabay;
	}

	public String getIsfromlocal() { return mIsfromlocal; }

	public void setIsfromlocal(String pIsfromlocal) {
		this.mIsfromlocal = pIsfromlocal;
	}

	public String getIslocal() { return mIslocal; }

	public void setIslocal(String pIslocal) {
		this.mIslocal = pIslocal;
	}

	public String getCanhotplug() { return mCanhotplug; }

	public void setCanhotplug(String pCanhotplug) {
		this.mCanhotplug = pCanhotplug;
	}

	public String getCansuspend() {
		return mCansuspend;
	}
	public void setCansuspend(String pCansuspend) {
		this.mCansuspend = pCansuspend;
	}

	public String getHaslaststate() {
		return mHaslaststate;
	}
	public void setHaslaststate(String pHaslaststate) {
		this.mHaslaststate = pHaslaststate;
	}
	public String getHasmyarchive() {
		return mHasmyarchive;
	}
	public void setHasmyarchive(String pHasmyarchive) {
		this.mHasmyarchive = pHasmyarchive;
	}

	/**
	 * Firmware version text from the device, kept in _version; unrelated to ServerListDB's schema
	 * VERSION.
	 */
	public String getVersion() { return mVersion; }

	public void setVersion(String pVersion) {
		this.mVersion = pVersion;
	}
}
