/*
 * Builds and checks compact year-month-day strings from the device calendar. getFutureDate
 * produces the leading field of a license signature. isLicenseSignatureExpired splits such a
 * signature on underscores and compares that field with now. Both use the zero-based Calendar
 * month, so the round trip agrees, while getToday adds one to the month.
 */
package com.soldalor.pss_common_library.utils;

import java.util.Calendar;

/**
 * A utility class for dates and system times and expiration dates
 *
 */
public class DateUtil
{
	private static final String TAG = "DateUtil";
	
    private static final Calendar expirDate = Calendar.getInstance();
    static
    {
        expirDate.set(2014, 10, 28, 0, 0, 0);
    }
    
    public static String getFutureDate(int inFutureDays)
    {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over the month and year, so adding days near a month end lands in the
		// next month.
		c.add(Calendar.DATE, inFutureDays);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);
		return String.valueOf(year) + DateUtil.leftPad(month, 2) + DateUtil.leftPad(date, 2);
    }
    
	/**
	 * Prefixes six zeros and keeps the last pad characters: num 7, pad 2 gives "0000007" and then
	 * "07". A value wider than pad loses its leading digits.
	 */
	private static String leftPad(int num, int pad) 
	{
		String myPad = String.valueOf(num);
		myPad = "000000" +  myPad;
		myPad = myPad.substring(myPad.length() - pad, myPad.length());
	    return myPad;
	}   
    
    public static String getToday()
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DATE);
        return String.valueOf(year) + DateUtil.leftPad(month, 2) + DateUtil.leftPad(date, 2);
    }
    
    public static boolean isAppExpired()
    {
    	return false;
    }
    
    public static boolean isLicenseSignatureExpired(String signature)
	{
    	boolean lsTempExpired = false;
    	try
    	{
            String [] pieces = signature.split("_");
            // Any signature that does not split into exactly three parts counts as not expired.
            if(pieces.length != 3)
            {
            	return false;
            }
            Calendar today = Calendar.getInstance();

            // The parsed value is not used. A non-numeric date field throws here and reaches the
            // catch, which leaves the result false.
            int date = Integer.parseInt(pieces[0]);
            String year 	= pieces[0].substring(0,4);
            String month	= pieces[0].substring(4,6);
            // Everything after the sixth character is the day, so both "5" and "05" parse.
            String day		= pieces[0].substring(6,pieces[0].length());
            
            // Starts from the current instant, so only year, month and day are replaced and the
            // time of day stays as now.
            Calendar expDate = Calendar.getInstance();
            
        	expDate.set(Calendar.YEAR, Integer.parseInt(year));
        	expDate.set(Calendar.MONTH, Integer.parseInt(month));
        	expDate.set(Calendar.DATE, Integer.parseInt(day));
        	
        	Boolean before = expDate.before(today);
        	Boolean after = today.after(expDate);
        	// expDate was created after today, so on the signature's own day it is not before
        	// today and the signature is not yet expired.
        	lsTempExpired = expDate.before(today);
            
    	}
    	catch(Exception ex)
    	{
			LogUtil.e(TAG, ex.getMessage(), ex.getStackTrace());
    	}
    	
		return lsTempExpired;
	}
}
