package com.soldalor.pss_common_library.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.soldalor.pss_common_library.objects.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Utility class for encode and decode
 *
 */
public final class CryptoUtil
{
    private static final int TOKEN_BYTES = 6;
	private static final String TAG = "Crypto";
	
	/**
	 * Get an HMAC secured string using the application secret
	 * @param valueToSign The string to be signed
	 * @return The HMAC of the given string
	 */
	public static String getHMAC(String valueToSign)
	{
		String HMAC = "";
		
		byte[] byteKey = AppInfo.HMAC_KEY;
		StringBuffer myBuffer = new StringBuffer();
		for (int i=0;i<byteKey.length;i++) myBuffer.append(Integer.toString((byteKey[i] & 0xff) + 0x100, 16).substring(1));
		SecretKeySpec key = new SecretKeySpec(byteKey, "HmacSHA1");

		Mac mac;
		try 
		{
			mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
		} catch (InvalidKeyException e) {
			LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
			return HMAC;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
			return HMAC;
		}

		byte[] result = mac.doFinal(valueToSign.getBytes());
		HMAC = CryptoUtil.bytesToHex(result);
		return HMAC;
	}
	
	/**
	 * Supported hashing algorithms
	 *
	 */
    public enum algo {
    	MD5,
    	SHA1,
    	SHA256
    }
    public static String getHash(Bitmap bitmap, algo algo)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();

    	return getHash(byteArray, algo);
    }
    public static String getHash(byte[] dataBytes, algo algo)
    {
    	Log.i(TAG,"getHash");
    	String hashResult = null;
    	try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			switch(algo)
			{
				case MD5:
					messageDigest = MessageDigest.getInstance("MD5");
					break;
				case SHA1:
					messageDigest = MessageDigest.getInstance("SHA-1");
					break;
				case SHA256:
					messageDigest = MessageDigest.getInstance("SHA-256");
					break;

			}
		
			byte[] byteData = messageDigest.digest(dataBytes);
			hashResult = bytesToHex(byteData);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
    	
    	return hashResult;
    }
    
    /**
     * returns the hex hash string of the data read from a stream, or null when reading fails
     * @param dataStream
     * @param algo
     * @return
     */
    public static String getHash(InputStream dataStream, algo algo)
    {
    	Log.i(TAG,"getHash");
    	String hashResult = null;
    	try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			switch(algo)
			{
				case MD5:
					messageDigest = MessageDigest.getInstance("MD5");
					break;
				case SHA1:
					messageDigest = MessageDigest.getInstance("SHA-1");
					break;
				case SHA256:
					messageDigest = MessageDigest.getInstance("SHA-256");
					break;

			}
		
			byte [] dataBytes = new byte[1024];
			int nread = 0;
			try
			{
				while ((nread = dataStream.read(dataBytes)) != -1)
				{
					messageDigest.update(dataBytes, 0, nread);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			byte[] byteData = messageDigest.digest();
			hashResult = bytesToHex(byteData);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
    	
    	return hashResult;
    }
    
    
    /**
     * Get random bytes
     * @param numBytes The number of bytes you need
     * @return byte[]
     */
    public static byte[] getRandomBytes(int numBytes)
    {
        byte[] salt = new byte[numBytes];
        SecureRandom r;
        try {
            r = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException nsae) {
        	LogUtil.e(TAG, nsae.getMessage(), nsae.getStackTrace());
            r = new SecureRandom();
        }
        r.nextBytes(salt);
        return salt;
    }
	/**
	 *  get a random number of bytes and use that number % max size to return a random number
	 * @param max
	 * @return
	 */
    public static int getRandomNumber(int max)
    {
    	// get 2 random bytes (0-255) and join them into one number (0-65535)
    	byte[] rb = CryptoUtil.getRandomBytes(2);
    	
    	// need to convert the bytes into unsighned numbers
    	int r1 = rb[0] & 0xff;
    	int r2 = rb[1] & 0xff;
    	
    	LogUtil.d(TAG, "RANDBYTE 1: "+ String.valueOf(r1));
    	LogUtil.d(TAG, "RANDBYTE 2: "+ String.valueOf(r2));
    	
    	int randomValue = (r1 << 8) + r2;
    	
    	LogUtil.d(TAG, "RANDBYTE V: "+ String.valueOf(randomValue));
    	
    	// use that number and divide by the max number requested to get a value within range
    	int r = randomValue % max;
    	
    	LogUtil.d(TAG, "RANDBYTE S: "+ String.valueOf(r));
    	
    	// return a random number
    	return r;
    }
    
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) 
    {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) 
        {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Convert a string value to hex representation of the string
     * @param arg A string value
     * @return a hex string representing the string value
     */
    public static String stringToHex(String arg)
    {
        return bytesToHex(arg.getBytes());
    }
    
    /**
     * Get a random hex string (using random bytes converted to Hex
     * @param numBytes The number of bytes that you wish to receive
     * @return String
     */
    public static String getRandomHex(int numBytes)
	{
		return bytesToHex(getRandomBytes(numBytes));
	}
    
    /**
     * Get a default length token
     * @return
     */
    public static String getHexToken()
    {
    	return getHexToken(TOKEN_BYTES);
    	
    }
    
    /**
     * Get a specific length token
     * @param numBytes
     * @return
     */
    private static String getHexToken(int numBytes)
	{
		return bytesToHex(getRandomBytes(numBytes));
	}
    
    /**
	 * Verifies a signature for validity
	 * @param signatureToVerify The signature provided by the server
	 * @param expectedDeviceID The expected device id, which is used to verify the device
	 * @return boolean whether or not the signature is valid
	 */
	public static boolean isLicenseSignatureValid(String signatureToVerify, String expectedDeviceID)
	{
        String [] pieces = signatureToVerify.split("_");
        if(pieces.length != 3)
        {
        	return false;
        }
        
        String empiricalDeviceID	= pieces[1];
        if(!empiricalDeviceID.equalsIgnoreCase(expectedDeviceID))
        {
        	return false;
        }
        
        String empiricalSignature  = getHMAC(pieces[0] +"_"+ empiricalDeviceID);
        if(empiricalSignature.length() == 0)
        {
            return false;
        }
        return MessageDigest.isEqual(pieces[2].toUpperCase(java.util.Locale.US).getBytes(),
                empiricalSignature.toUpperCase(java.util.Locale.US).getBytes());
	}
	
	/**
	 * Returns a license signature
	 * @param data The value to sign, usually the device id
	 * @return
	 */
    public static String getLicenseSignature(String data)
    {
    	String expDate = DateUtil.getFutureDate(7);
        String signature = expDate +"_"+ data;
        signature += "_"+ CryptoUtil.getHMAC(signature);
        return signature;
    }
    
    
}
