/*
 * Serializable record for one album, photo, file or task entry. It carries identifiers, paths,
 * dimensions, privilege, tags, comments, task progress and a password, mostly as Strings. Fields
 * are package-private, so classes in this package can read and write them directly, bypassing the
 * setters. flag defaults to "0", orientation to "1" and instant_upload to false, and every other
 * reference field starts null.
 */
package com.velveza.aifoto.beans;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ItemFile implements Serializable {

	// File Attributes
	private static final long serialVersionUID = 5730710731229831366L;
	String name;
	boolean checked;
	String mTime;
	String dimX;
	String dimY;
	/**
	 * Transient because Bitmap is not Serializable; writing it would throw
	 * NotSerializableException. After a serialization round trip, getBitmap returns null and the
	 * image must be reloaded.
	 */
	transient Bitmap bitmap;
	String access;
	String photos;
	String album_id;
	String photo_id;
	String photoPath;
	String albumPath;
	boolean instant_upload = false;
	String path;
	String privilege;
	String id;
	String description;
	String haveSon;
	/**
	 * Starts as "0" rather than null, so reading the flag before any setter call still yields a
	 * value.
	 */
	String flag = "0";
	String hostId;
	String codec;
	/**
	 * Defaults to "1", so getOrientation returns "1" until a caller sets another value.
	 */
	String orientation = "1";
	// For tagging
	String[] tag;
	String[] comments;
	// For task list
	String taskId;
	String task_status;
	/**
	 * total and ongoing are text, so any arithmetic needs parsing first; for example, "3" and "10"
	 * must become 3 and 10 before comparing them.
	 */
	String total;
	String ongoing;
    // For password
    String password;

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getHaveSon() {
		return haveSon;
	}

	public void setHaveSon(String haveSon) {
		this.haveSon = haveSon;
	}


	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostId() {
		return hostId;
	}

	public void setTaskStatus(String task_status) {
		this.task_status = task_status;
	}

	public String getTaskStatus() {
		return task_status;
	}

	/**
	 * setDescri and getDescri read and write the description field despite the shortened method
	 * names.
	 */
	public void setDescri(String description) {
		this.description = description;
	}

	public String getDescri() {
		return description;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAlbumID(String album_id) {
		this.album_id = album_id;
	}

	public String getAlbumID() {
		return album_id;
	}

	public void setPhotoID(String photo_id) {
		this.photo_id = photo_id;
	}

	public String getPhotoID() {
		return photo_id;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setDimX(String dimX) {
		this.dimX = dimX;
	}

	public String getDimX() {
		return dimX;
	}

	public void setDimY(String dimY) {
		this.dimY = dimY;
	}

	public String getDimY() {
		return dimY;
	}

	public void setMTime(String mTime) {
		this.mTime = mTime;
	}

	public String getMTime() {
		return mTime;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getAccess() {
		return access;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	public String getPhotos() {
		return photos;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Returns the selection flag, which is false until setChecked is called.
	 */
	public boolean getChecked() {
		return checked;
	}

	public void setTag(String[] tag) {
		this.tag = tag;
	}

	public String[] getTag() {
		return tag;
	}

	public void setComments(String[] comments) {
		this.comments = comments;
	}

	public String[] getComments() {
		return comments;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getTotal() {
		return total;
	}

	public void setOngoing(String ongoing) {
		this.ongoing = ongoing;
	}

	public String getOngoing() {
		return ongoing;
	}

	public void setInstantUpload(boolean instant_upload) {
		this.instant_upload = instant_upload;
	}

	public boolean getInstantUpload() {
		return instant_upload;
	}

	public void setAlbumPath(String albumPath) {
		this.albumPath = albumPath;
	}

	public String getAlbumPath() {
		return albumPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setCodec(String codec) { this.codec = codec; }

	public String getCodec() { return codec; }

	public void setPassword(String password){this.password = password;}

	public String getPassword(){return password;}

}
