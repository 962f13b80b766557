package com.soldalor.pss_common_library.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

/**
 * All things File management
 *
 */
public class FileUtil
{
	static final String TAG = "FileUtils";
	
    public static File getTempFolder() 
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_tmp");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists())
        {
            mediaStorageDir.mkdirs();
        }
        if (! mediaStorageDir.exists())
        {
        	LogUtil.wtf(TAG, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/perfectscreenshot_tmp");
        	LogUtil.wtf(TAG, "		NOT BUILT");
            mediaStorageDir = null;
        }

        return mediaStorageDir;
    }
    public static File getTempFile(String filename)
    {
		return new File(FileUtil.getTempFolder(), filename);
	}
    
    public static File getAssetsFile(String filename)
    {
    	File ret;
    	if(filename.contains("/"))
    	{
    		ret = new File(filename);
    	}
    	else
    	{
    		ret = new File(FileUtil.getAssetsFolder(), filename);
    	}
		return ret;
	}
    
    public static File getAssetsFolder() 
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_assets");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists())
        {
            mediaStorageDir.mkdirs();
        }
        if (! mediaStorageDir.exists())
        {
        	LogUtil.wtf(TAG, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/perfectscreenshot_assets");
        	LogUtil.wtf(TAG, "		NOT BUILT");
            mediaStorageDir = null;
        }
        else	// this is where we (re)write the empty .nomedia file
        {
            try
            {
                File nomedia = new File(mediaStorageDir,".nomedia");
            	
                FileOutputStream fileOut = new FileOutputStream(nomedia, false);
                PrintStream p = new PrintStream(fileOut);
                p.print("");
                p.close();
                fileOut.close();
            } 
            catch (IOException e)
            {
            	LogUtil.wtf(TAG, e.toString());
            }
        }

        return mediaStorageDir;
    }
    
    
    public static void writeTextFile(String fname, String data, boolean append)
    {
    	try
    	{
            File f = new File(FileUtil.getAssetsFolder(), fname);

            FileOutputStream fileOut = new FileOutputStream(f, append);
            PrintStream p = new PrintStream(fileOut);
            p.print(data);
            p.close();
            fileOut.close();
        }
        catch(IOException e)
        {
            Log.wtf(TAG, e.toString());
        }
    }      
    public static void writeTextFile(String fname, String data)
    {
        writeTextFile(fname, data, false);
    }      
    
    public static String readTextFile(MainActivity.DeviceType dt)
    {
        return FileUtil.readTextFile(dt.toString()+ ".json"); 
    }
    
    public static String readTextFile(String fname)
    {
    	String ret = "";
    	File f = new File(FileUtil.getAssetsFolder(), fname);
        
	    try 
	    {
	      BufferedReader br = new	BufferedReader(new	FileReader(f.getAbsolutePath()));
	      String line; 
	      StringBuffer buf	= new StringBuffer(""); 
	  	  String ls = System.getProperty("line.separator"); 
	      while ((line = br.readLine()) != null) 
	      { 
	        buf.append(line + ls); 
	      } 
	      br.close(); 
	      ret = buf.toString(); 
	      LogUtil.v(TAG, "TEXT JSON FILE: "+ ret);
	    } 
	    catch	(FileNotFoundException e)
	    { 
	      LogUtil.w(TAG, "NOMEDIA:FileNotFoundException1: " + fname + e.getMessage());
	    } 
	    catch	(IOException e) 
	    { 
	      LogUtil.w(TAG, "NOMEDIA:IOException1: " + fname + e.getMessage());
	    }
	    return ret;
    }      
    /**
     * Rename the file and return the new name, provided that the 
     * original file exists and the rename succeeds.
     * @param currentName
     * @param newName
     */
    public static String renameFile(String currentName, String newName)
    {
    	String newFilePath = "";
    	
    	File fileCurrent = FileUtil.getAssetsFile(currentName);
    	if(fileCurrent.exists())
    	{
    		File fileNew = FileUtil.getAssetsFile(newName); 
    		if(fileCurrent.renameTo(fileNew))
    		{
    			newFilePath = fileNew.getAbsolutePath();
    		}
    	}
    	else
    	{
    		// no need to warn anyone about this as it could be a new file request
    	}
    	return newFilePath;
    }
    
    public static boolean saveDownloadedImage(Bitmap bmp, String fname)
    {
        File f = new File(FileUtil.getAssetsFolder(), fname);

        return FileUtil.saveBitmap(bmp, f);
    }
    
    /**
     * Saves a bitmap a certain file
     * @param bmp
     * @param f  File
     * @return Boolean True if saved successfully, false if not
     */
    private static boolean saveBitmap(Bitmap bmp, File f)
    {
        FileOutputStream fOut;
        try
        {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
			LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
			return false;
        }
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try
		{
			fOut.flush();
	        fOut.close();
		} catch (IOException e)
		{
			LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
			return false;
		}
		
		LogUtil.i(TAG, "COPIED DEFAULT FILE: " + f.getName());
		return true;
    }
    
    public static void deleteDeviceImages(FrameList fl)
    {
    	String fname = "";
    	File f;
    	
        for (FrameDetails fd : fl.FrameDetailsList)
        {
        	fname = fd.FrameImage; 		f = FileUtil.getAssetsFile(fname); 		FileUtil.deleteFile(f);
        	fname = fd.GlareImage; 		f = FileUtil.getAssetsFile(fname); 		FileUtil.deleteFile(f);
        	fname = fd.ShadowImage;		f = FileUtil.getAssetsFile(fname); 		FileUtil.deleteFile(f);
        	fname = fd.DropShadowImage;	f = FileUtil.getAssetsFile(fname); 		FileUtil.deleteFile(f);
        }
        
        // get rid of the actual JSON - so we re-download replacements
        fname = fl.DeviceName +".json";		FileUtil.deleteFile(FileUtil.getAssetsFile(fname));

    }
    
    //************************************************************************
    //* deletes files and folders     * this will delete a non empty folder
    //************************************************************************
    public static boolean deleteDirectory(File path) 
    {
        if( path != null && path.isDirectory())
        {
            for(String child : path.list() ) 
            {
                boolean success = deleteDirectory(new File(path, child));
                if (!success) 
                {
                    return false;
                }
            }
        }
        return path.delete();
    }
    
  
    public static void deleteFile(String fname) 
    {
    	File f = new File(fname);
        if (f.exists())
        {
			FileUtil.deleteFile(f);
        }    
    }
    /**
	 * Delete a file
	 * @param f FILE
	 */
	public static void deleteFile(File f)
	{
        if (f.exists())
        {
            try
            {
                f.delete();
				LogUtil.d(TAG, "DELETED "+ f.getName());
            }
            catch(Exception ex)
            {
    			LogUtil.e(TAG, ex.getMessage(), ex.getStackTrace());
            }
        }
        else
        {
			LogUtil.d(TAG, "NOT DELETED "+ f.getName()+" [DOES NOT EXIST]");
        } 
	}
    /**
     * Looks for a file in the assets folder, or a filename with
     * a specific path
     * @param filename
     * @return boolean
     */
    public static boolean fileNotFound(String filename)
    {
    	File f;
    	if(filename.contains("/"))
    	{
    		f = new File(filename);
    	}
    	else
    	{
        	f = new File(FileUtil.getAssetsFolder(), filename);
    	}
        return !f.exists();
    }
    
    /**
     * looks to see if thumbnail exists, if so returns it, else creates and returns new
     * @param imageName
     * @return
     */
    
    public static String getDeviceThumb(String imageName)
    {
    	String ret = "";
    	String thumbname = "thumb_"+imageName;
    	
    	// first check if there already is a thumbnail for this image and return if it exists
    	// get the thumbname
        File f = FileUtil.getAssetsFile(thumbname);
        if(f.exists())
        {
        	ret = f.getAbsolutePath();
        }
        else
        {
        	// there is no thumbnail for this frame so create one and save it and return it
        	f = FileUtil.getAssetsFile(imageName);
        	if(f.exists())
        	{
	    		Bitmap bmp;
				try{bmp = ImageUtil.getBitmapFromPath(f.getAbsolutePath(), false);}
	    		catch (IOException e)
	    		{
	    			LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
	    			return "";
	    		}

	    		if(bmp==null)
	    		{
	    			LogUtil.wtf(TAG, "Could not read: "+ f.getAbsolutePath());
	    		}
	    		else
	    		{
	    			f = FileUtil.getAssetsFile(thumbname);
	    			bmp = ImageUtil.getResizedBitmap(bmp, bmp.getHeight() / 3, bmp.getWidth() / 3);
	    			ImageUtil.saveBitmap(bmp, f);	// this rewrites the bitmap as a png for easier viewing
	            	ret = f.getAbsolutePath();
	    		}
        	}
        }
    	return ret;
    }

	//**********************************************************************
	//* saves the screenshot so other activities with access to it as well
	//**********************************************************************
	public static boolean saveBaseScreenShot(Bitmap bitmap)
	{
		boolean ret = false;
		try
    	{
            File f = FileUtil.getAssetsFile("screenshot.png");
            ImageUtil.saveBitmap(bitmap, f);
            ret  = true;
		}
		catch(Exception ex)
		{
			LogUtil.e(TAG, ex.getMessage(), ex.getStackTrace());
		}
		
		return ret;
	}
 
    public static String getBaseScreenShot()
    {
		// try to load the baseScreenShot first
        File ret = FileUtil.getAssetsFile("screenshot.png");
    	return ret.exists() ? ret.getAbsolutePath() : "";
	}

	public static boolean saveWallpaper(Bitmap bitmap)
	{
		boolean ret = false;
		try
    	{
    		FileUtil.deleteFile(FileUtil.getAssetsFile("Wallpaper.png"));			// Delete all old version of the WallPaper, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("Wallpaper.jpg"));			// Delete all old version of the WallPaper, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("Wallpaper_thumb.png"));		// Delete the old thumbnail, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("Wallpaper_thumb.jpg"));		// Delete the old thumbnail, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("MultiWallpaper.png"));		// Delete all old version of the Multi WallPapers, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("MultiWallpaper.jpg"));		// Delete all old version of the Multi WallPapers, if one exists
            File f = FileUtil.getAssetsFile("Wallpaper.png");
            ImageUtil.saveBitmap(bitmap, f);
            
	        // now create a thumb nail version
            f = FileUtil.getAssetsFile("Wallpaper_thumb.png");
	        // Scale down to the output size
	        Bitmap thumbBitmap = ImageUtil.getResizedBitmap(bitmap, bitmap.getHeight() / 3, bitmap.getWidth() / 3);
	        ImageUtil.saveBitmap(thumbBitmap, f);
            
	        ret  = true;
		}
		catch(Exception ex)
		{
			LogUtil.e(TAG, ex.getMessage(), ex.getStackTrace());
		}
		
		return ret;
	}	 
	
	public static boolean saveMultiWallpaper(Bitmap bitmap)
	{
		boolean ret = false;
		try
    	{
    		FileUtil.deleteFile(FileUtil.getAssetsFile("MultiWallpaper.png"));			// Delete all old version of the MultiWallPaper, if one exists
    		FileUtil.deleteFile(FileUtil.getAssetsFile("MultiWallpaper.jpg"));			// Delete all old version of the MultiWallPaper, if one exists
            File f = FileUtil.getAssetsFile("MultiWallpaper.png");
            ImageUtil.saveBitmap(bitmap, f);
	        ret  = true;
		}
		catch(Exception ex)
		{
			LogUtil.e(TAG, ex.getMessage(), ex.getStackTrace());
		}
		
		return ret;
	}	 
	
   public static String getWallpaperFile()
   {
		// try png first
       File ret = FileUtil.getAssetsFile("Wallpaper.png");
   		if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}

	   	// try jpg
	   	ret = FileUtil.getAssetsFile("Wallpaper.jpg");
   		if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}
	   	return "";
	}

   public static String getMultiWallpaperFile()
   {
		// try png first
       File ret = FileUtil.getAssetsFile("MultiWallpaper.png");
  		if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}

	   	// try jpg
	   	ret = FileUtil.getAssetsFile("MultiWallpaper.jpg");
   		if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}
   		
	   	return "";
	}
   
   public static String getWallpaperThumbFile()
   {
		// try png first
       File ret = FileUtil.getAssetsFile("Wallpaper_thumb.png");
	   	if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}
	   	
	   	// try jpg
	   	ret = FileUtil.getAssetsFile("Wallpaper_thumb.jpg");
   		if(ret.exists())
	   	{
	   		return ret.getAbsolutePath();
	   	}
		return "";
	}

	public static void copy(File src, File dst) throws IOException 
	{
   	 LogUtil.v(TAG, "copy");
		try (FileInputStream inStream = new FileInputStream(src);
			 FileOutputStream outStream = new FileOutputStream(dst))
		{
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}
	
	//************************************************************************************
	//* For writing LogFiles
	//************************************************************************************
	
	public static void deleteLogFile()
	{
		FileUtil.deleteFile(FileUtil.getAssetsFile("debug.log"));
	}
	
	public static void writeToLogFile(String newText)
	{
		writeTextFile("debug.log", (newText +"\r\n"), true);
	}
}
