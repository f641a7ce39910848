/*
 * Copies a fixed set of 21 EXIF tags between a Java map and an image file, using Android's
 * ExifInterface. getExif opens the file at the given path and returns a map keyed by tag name,
 * with a null value for each tag the file lacks. setExif opens a file, writes every non-null map
 * value as that tag's string, then saves. Both methods use the same 21 key names, so a map read
 * from one image can be passed straight to setExif to copy those tags to another. Each call
 * replaces the shared exif field with a fresh handle, and IO failures are printed rather than
 * thrown.
 */
package com.velveza.aifoto.camera;

import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CameraExif {

    String Tag=CameraExif.class.getName();
    Context context;
    /**
     * Every setExif and getExif call reassigns this, so it only refers to the file most recently
     * opened, and no state carries over between calls.
     */
    private ExifInterface exif;

    public CameraExif(Context context)
    {
        this.context=context;
    }
    /**
     * Writes each of the 21 known keys that has a non-null value in Data to the image at
     * getAbsolutePath. Tags whose key is absent or null are left as they are in the file, and keys
     * outside the 21 are ignored. Values are converted with String.valueOf, so an Integer 100
     * under "ISOSpeedRatings" is stored as the string "100"; each value must already be in the
     * text form ExifInterface expects for its tag. Data itself must not be null, because Data.get
     * is called without a check and only IOException is caught.
     */
    public void setExif(String getAbsolutePath,Map<String, Object> Data)
    {
        String FNumber,DateTime,ExposureTime,Flash,FocalLength,GPSAltitude,GPSAltitudeRef
                ,GPSDateStamp,GPSLatitude,GPSLatitudeRef,GPSLongitude,GPSLongitudeRef,GPSProcessingMethod
                ,GPSTimeStamp,ImageLength,ImageWidth,ISOSpeedRatings,Make,Model,Orientation,WhiteBalance;
        try {
            exif = new ExifInterface(getAbsolutePath);
            FNumber=String.valueOf(Data.get("FNumber"));
            // Each String.valueOf runs before its null check, and a missing key there yields the
            // text "null". The check on the raw map value keeps that text from being written:
            // {"Make": "X", "Model": null} sets only TAG_MAKE.
            if (Data.get("FNumber") != null) exif.setAttribute(ExifInterface.TAG_F_NUMBER, FNumber);
            DateTime=String.valueOf(Data.get("DateTime"));
            if (Data.get("DateTime") != null) exif.setAttribute(ExifInterface.TAG_DATETIME, DateTime);
            ExposureTime=String.valueOf(Data.get("ExposureTime"));
            if (Data.get("ExposureTime") != null) exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, ExposureTime);
            Flash=String.valueOf(Data.get("Flash"));
            if (Data.get("Flash") != null) exif.setAttribute(ExifInterface.TAG_FLASH, Flash);
            FocalLength=String.valueOf(Data.get("FocalLength"));
            if (Data.get("FocalLength") != null) exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, FocalLength);
            GPSAltitude=String.valueOf(Data.get("GPSAltitude"));
            if (Data.get("GPSAltitude") != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, GPSAltitude);
            GPSAltitudeRef=String.valueOf(Data.get("GPSAltitudeRef"));
            if (Data.get("GPSAltitudeRef") != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, GPSAltitudeRef);
            GPSDateStamp=String.valueOf(Data.get("GPSDateStamp"));
            if (Data.get("GPSDateStamp") != null) exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, GPSDateStamp);
            GPSLatitude=String.valueOf(Data.get("GPSLatitude"));
            if (Data.get("GPSLatitude") != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPSLatitude);
            GPSLatitudeRef=String.valueOf(Data.get("GPSLatitudeRef"));
            if (Data.get("GPSLatitudeRef") != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPSLatitudeRef);
            GPSLongitude=String.valueOf(Data.get("GPSLongitude"));
            if (Data.get("GPSLongitude") != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPSLongitude);
            GPSLongitudeRef=String.valueOf(Data.get("GPSLongitudeRef"));
            if (Data.get("GPSLongitudeRef") != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPSLongitudeRef);
            GPSProcessingMethod=String.valueOf(Data.get("GPSProcessingMethod"));
            if (Data.get("GPSProcessingMethod") != null) exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, GPSProcessingMethod);
            GPSTimeStamp=String.valueOf(Data.get("GPSTimeStamp"));
            if (Data.get("GPSTimeStamp") != null) exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, GPSTimeStamp);
            ImageLength=String.valueOf(Data.get("ImageLength"));
            if (Data.get("ImageLength") != null) exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, ImageLength);
            ImageWidth=String.valueOf(Data.get("ImageWidth"));
            if (Data.get("ImageWidth") != null) exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, ImageWidth);
            ISOSpeedRatings=String.valueOf(Data.get("ISOSpeedRatings"));
            if (Data.get("ISOSpeedRatings") != null) exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, ISOSpeedRatings);
            Make=String.valueOf(Data.get("Make"));
            if (Data.get("Make") != null) exif.setAttribute(ExifInterface.TAG_MAKE, Make);
            Model=String.valueOf(Data.get("Model"));
            if (Data.get("Model") != null) exif.setAttribute(ExifInterface.TAG_MODEL, Model);
            Orientation=String.valueOf(Data.get("Orientation"));
            if (Data.get("Orientation") != null) exif.setAttribute(ExifInterface.TAG_ORIENTATION, Orientation);
            WhiteBalance=String.valueOf(Data.get("WhiteBalance"));
            if (Data.get("WhiteBalance") != null) exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, WhiteBalance);
            // The attributes set above stay in memory until this call writes them back into the
            // file. An empty map still reaches this point and saves without changing any tag.
            exif.saveAttributes();
        } catch (IOException e) {
            // A failure to open or to save is only logged, so the caller cannot tell whether the
            // file changed.
            e.printStackTrace();
        }
    }
    /**
     * Returns a new map with exactly 21 entries when the file opens, one per tag below, or an
     * empty map when opening throws IOException. A tag missing from the file still gets its key,
     * mapped to null, which setExif then skips.
     */
    public Map<String, Object> getExif(String getAbsolutePath)
    {
        String FNumber,DateTime,ExposureTime,Flash,FocalLength,GPSAltitude,GPSAltitudeRef
                ,GPSDateStamp,GPSLatitude,GPSLatitudeRef,GPSLongitude,GPSLongitudeRef,GPSProcessingMethod
                ,GPSTimeStamp,ImageLength,ImageWidth,ISOSpeedRatings,Make,Model,Orientation,WhiteBalance;
        try {
            exif = new ExifInterface(getAbsolutePath);
        } catch (IOException e) {
            e.printStackTrace();
            return new HashMap<>();
        }
        Map<String, Object> map = new HashMap<>(); //key-value模型
        // Each value is the raw string ExifInterface returns, not parsed into a number, so callers
        // must parse numeric tags themselves.
        FNumber=exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        map.put("FNumber", FNumber);
        ExposureTime=exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        map.put("ExposureTime", ExposureTime);
        ISOSpeedRatings=exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        map.put("ISOSpeedRatings", ISOSpeedRatings);
        Make=exif.getAttribute(ExifInterface.TAG_MAKE);
        map.put("Make", Make);
        Model=exif.getAttribute(ExifInterface.TAG_MODEL);
        map.put("Model", Model);
        WhiteBalance=exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
        map.put("WhiteBalance", WhiteBalance);
        ImageLength=exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        map.put("ImageLength", ImageLength);
        ImageWidth=exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        map.put("ImageWidth", ImageWidth);
        Flash=exif.getAttribute(ExifInterface.TAG_FLASH);
        map.put("Flash", Flash);
        FocalLength=exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        map.put("FocalLength", FocalLength);
        DateTime=exif.getAttribute(ExifInterface.TAG_DATETIME);
        map.put("DateTime", DateTime);
        Orientation=exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        map.put("Orientation", Orientation);
        GPSAltitude=exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
        map.put("GPSAltitude", GPSAltitude);
        GPSAltitudeRef=exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
        map.put("GPSAltitudeRef", GPSAltitudeRef);
        GPSDateStamp=exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        map.put("GPSDateStamp", GPSDateStamp);
        GPSLatitude=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        map.put("GPSLatitude", GPSLatitude);
        GPSLatitudeRef=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        map.put("GPSLatitudeRef", GPSLatitudeRef);
        GPSLongitude=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        map.put("GPSLongitude", GPSLongitude);
        GPSLongitudeRef=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        map.put("GPSLongitudeRef", GPSLongitudeRef);
        GPSProcessingMethod=exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
        map.put("GPSProcessingMethod", GPSProcessingMethod);
        GPSTimeStamp=exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        map.put("GPSTimeStamp", GPSTimeStamp);
        return map;
    }
}
