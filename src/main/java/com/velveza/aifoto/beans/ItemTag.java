/*
 * Serializable pair of a tag's id and name, both plain strings with no checks.
 */
package com.velveza.aifoto.beans;

import java.io.Serializable;

public class ItemTag implements Serializable {
	/**
	 * Changing this id breaks deserializing tags serialized earlier.
	 */
	private static final long serialVersionUID = -1528140653295064717L;
	String tagId;
	String tagName;

	public void setTagId(String tagId) { this.tagId = tagId; }
	public String getTagId() { return tagId; }
	public void setTagName(String tagName) { this.tagName = tagName; }
	public String getTagName() { return tagName; }
}
