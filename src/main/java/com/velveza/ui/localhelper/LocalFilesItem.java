package com.velveza.ui.localhelper;

/** A file or folder row of the local file browser. */
public class LocalFilesItem {

	private String name;
	private String path;
	private String isCheck;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setIsCheck(String isCheck) {
		this.isCheck = isCheck;
	}
}
