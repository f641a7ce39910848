package org.wordpress.passcodelock;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	//just get the md5 sum of the str
	public static String getMd5Hash(String input) {
	    String md5 = null;
	     
	    try {
	        //Create MessageDigest object for MD5
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	         
	        //Update input string in message digest
	        digest.update(input.getBytes());
	         
	        //Converts message digest value in base 16 (hex) 
	        md5 = new BigInteger(1, digest.digest()).toString(16);
	         
	        //fix it to total 32 digit
	        while (md5.length() < 32) {
	            // BigInteger drops leading zeros. For example, a digest starting 0x0a prints as
	            // "a…", and padding restores 32 digits.
	            md5 = "0" + md5;
	        }
	         
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("MD5", e.getLocalizedMessage());
	    }
	     
	    return md5;
	}
}
