/*
 * Serializable holder for image and video metadata, with every value kept as a String so readings
 * such as aperture, exposure, GPS coordinates, dimensions and orientation pass through unparsed.
 * Each field has a plain getter and setter with no checks. Any field stays null until it is set,
 * and callers must convert text to numbers themselves. The fixed serialVersionUID keeps older
 * serialized instances readable while the field layout stays compatible; renaming or retyping a
 * field breaks that.
 */
package com.velveza.aifoto.beans;

import java.io.Serializable;

public class ItemExif implements Serializable{
    /**
     * Changing this value makes previously serialized objects fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -9003805394518135942L;

    private String mApertureValue;
    private String mDateTime;
    private String mDuration;
    private String mExposureTime;
    private String mFileName;
    private String mFileSize;
    private String mFlash;
    private String mFocalLength;
    /**
     * Latitude and longitude are separate strings with no enforced format, so any sign or
     * hemisphere marker is whatever the caller stored.
     */
    private String mGPSLatitude;
    private String mGPSLongitude;
    private String mISOSpeedRatings;
    /**
     * Height and width are text, and comparing them as strings orders "1000" before "999", so
     * parse them before comparing.
     */
    private String mImageHeight;
    private String mImageWidth;
    private String mManufacturer;
    private String mModel;
    /**
     * Unlike ItemFile's orientation, which starts at "1", this orientation has no default and
     * reads null until set.
     */
    private String mOrientation;
    private String mWhiteBalance;

    public String getApertureValue() {
        return mApertureValue;
    }

    public void setApertureValue(String mApertureValue) {
        this.mApertureValue = mApertureValue;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public String getExposureTime() {
        return mExposureTime;
    }

    public void setExposureTime(String mExposureTime) {
        this.mExposureTime = mExposureTime;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String mFileSize) {
        this.mFileSize = mFileSize;
    }

    public String getFlash() {
        return mFlash;
    }

    public void setFlash(String mFlash) {
        this.mFlash = mFlash;
    }

    public String getFocalLength() {
        return mFocalLength;
    }

    public void setFocalLength(String mFocalLength) {
        this.mFocalLength = mFocalLength;
    }

    public String getGPSLatitude() {
        return mGPSLatitude;
    }

    public void setGPSLatitude(String mGPSLatitude) {
        this.mGPSLatitude = mGPSLatitude;
    }

    public String getGPSLongitude() {
        return mGPSLongitude;
    }

    public void setGPSLongitude(String mGPSLongitude) {
        this.mGPSLongitude = mGPSLongitude;
    }

    public String getISOSpeedRatings() {
        return mISOSpeedRatings;
    }

    public void setISOSpeedRatings(String mISOSpeedRatings) {
        this.mISOSpeedRatings = mISOSpeedRatings;
    }

    public String getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(String mImageHeight) {
        this.mImageHeight = mImageHeight;
    }

    public String getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(String mImageWidth) {
        this.mImageWidth = mImageWidth;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String mManufacturer) {
        this.mManufacturer = mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String mOrientation) {
        this.mOrientation = mOrientation;
    }

    public String getWhiteBalance() {
        return mWhiteBalance;
    }

    public void setWhiteBalance(String mWhiteBalance) {
        this.mWhiteBalance = mWhiteBalance;
    }
}
