package com.velveza.ui;

/** The "type_app" extra ServerList reads: which app asks for a sign-in (same values as ServerList.APP_*). */
public class TypeApp {
	public static final int APP_AIMASTER = 0;
	public static final int APP_AIDOWNLOAD = 1;
	public static final int APP_AIDATA = 2;
	public static final int APP_AIMUSIC = 3;
	public static final int APP_AIFOTO = 4;
	public static final int APP_AIVIDEO = 5;
	public static final int APP_AISECURE = 6;
}
