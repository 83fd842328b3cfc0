/*
 * Downloads a file once into a local directory and returns its path on later calls without going
 * to the network. The constructor picks an app folder on external storage when it is mounted,
 * otherwise the app cache directory, and creates it if needed. downloadFile streams the URL into
 * that folder through copyStream.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;

import api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FileCache {

    
    private static final Hashtable downloadCache = new Hashtable();
    
    private final File storageDir;

    public FileCache(Context context) {
        
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            storageDir = new File(Environment.getExternalStorageDirectory(), "digitalchefhub");
        else
            storageDir = context.getCacheDir();
        if (!storageDir.exists())
            storageDir.mkdirs();
    }

    
    /**
     * Copies until end of stream in 1 KB chunks; returns false when a read or write fails.
     */
    public boolean copyStream(InputStream is, OutputStream os) {
        try
        {
            byte[] bytes = new byte[1024];
            while(true) {
              int bytesRead = is.read(bytes, 0, bytes.length);

              if (bytesRead == -1)
                break;

              os.write(bytes, 0, bytesRead);
            }
        }
        catch(Exception ex){
            return false;
        }
        return true;
    }
    
    /**
     * Returns the target path in every case, even after a failed download deleted the file, so
     * callers can tell success only by whether the file exists.
     */
    public String downloadFile(String fileName, String fileUrl) {
    	
    	String actualFileName = String.format("%s", fileName);
  	  	File file = new File(storageDir,actualFileName);
  	  
	  	// Any file already present counts as cached; a failed download removes its partial file.
	  	if(file.exists()) {
	  		return file.getAbsolutePath();
	  	}
	  	
	  	// A malformed URL skips the download and leaves complete false, so the delete below still
	  	// runs.
	  	boolean complete = false;
	  	try {
	  		URL url = new URL(fileUrl);
	  		// Try-with-resources closes both streams even when copyStream returns false or an
	  		// exception escapes.
	  		try (InputStream is = ApiClient.openStream(url); OutputStream os = new FileOutputStream(file)) {
	  			complete = copyStream(is, os);
	  		}
	  	} catch (MalformedURLException e) {
	  		e.printStackTrace();
	  	} catch (IOException e) {
	  		complete = false;
	  		e.printStackTrace();
	  	}
	  	if (!complete) {
	  		file.delete();
	  	}
  	  
  	  	return file.getAbsolutePath();

    }
}
