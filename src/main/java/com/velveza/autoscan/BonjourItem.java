package com.velveza.autoscan;

/** A NAS found by the Bonjour scan, or (isSection 1) a section header of the scan list. */
public class BonjourItem {

	private String name;
	private String ip;
	private String port;
	private boolean init;
	private int isSection;

	public BonjourItem() {
	}

	public BonjourItem(String name, String ip, String port, boolean init) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.init = init;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public int getIsSection() {
		return isSection;
	}

	public void setIsSection(int isSection) {
		this.isSection = isSection;
	}
}
