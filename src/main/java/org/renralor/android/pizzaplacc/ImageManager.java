/*
 * Caches product images on external storage in a normal and a small folder per image type, keyed
 * by numeric id. The server modification stamp of each file is kept in shared preferences.
 * getImage is the entry point: it serves a cached file, downloads it again when the given stamp is
 * newer, builds a small copy from a cached normal one, or downloads the image when nothing is
 * cached. Downloads land in a temp file first. When a max height is set for the size,
 * loadResizeSave downsamples the image and BitmapWriter saves it as JPEG. With a max height of 0,
 * files are kept as downloaded.
 */
package org.renralor.android.pizzaplacc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.FileTools;

public class ImageManager {
	public final static int SIZE_NORMAL = 0;
	public final static int SIZE_SMALL = 1;
	
	private File imageCacheDir = null;
	private File normalImages = null;
	private File smallImages = null;
	private App app;
	private String imagesType;
	private SharedPreferences fileMDates;
	/**
	 * Max height in pixels for each size, indexed by the SIZE_ constants. A value of 0 means no
	 * resizing.
	 */
	private int[] savedMaxHeight = new int[3];
	
	
	public ImageManager(App _app, String _imagesType) {
		app = _app;
		imagesType = _imagesType;
		
		imageCacheDir = new File(app.externalStorageDir.getAbsolutePath()+"/.img/"+imagesType+"/");
		if (!imageCacheDir.exists())
			imageCacheDir.mkdirs();
		
		fileMDates = app.getSharedPreferences("fileModifiedDates", Context.MODE_PRIVATE);
		
		normalImages = new File(imageCacheDir.getAbsolutePath()+"/normal");
		if (!normalImages.exists())
			normalImages.mkdirs();
		
		smallImages = new File(imageCacheDir.getAbsolutePath()+"/small");
		if (!smallImages.exists())
			smallImages.mkdirs();
		
	}
	
	/**
	 * The path is <size folder>/<logo_id>.jpg. A size other than the two constants gives null.
	 */
	private File getIconFile(int logo_id, int size) {
		switch (size) {
		case SIZE_NORMAL:
			return new File(normalImages.getAbsolutePath()+"/"+logo_id+".jpg");
		case SIZE_SMALL:
			return new File(smallImages.getAbsolutePath()+"/"+logo_id+".jpg");
		}
		
		return null;
	}
	
	public void setSavedMaxHeight(int height, int size) {
		// Zero or negative heights are ignored, so once a height is set it cannot be reset to 0
		// here.
		if (height > 0)
			savedMaxHeight[size] = height;
	}
	
	public int getSavedMaxHeight(int size) {
		return savedMaxHeight[size];
	}
	
	public File getDownloadedLogo(int logo_id, int size) {
		File logoFile = getIconFile(logo_id, size);
		// Files of 128 bytes or fewer count as not downloaded. getImage uses the same limit before
		// accepting a download.
		if (logoFile.exists() && (logoFile.length() > 128))
			return logoFile;
		
		return null;
	}
	
	public void deleteDownloaded(int logo_id) {
		getIconFile(logo_id, SIZE_SMALL).delete();
		getIconFile(logo_id, SIZE_NORMAL).delete();
	}
	
	public Bitmap getImage(int logo_id, String url, int size, int mdate, boolean decode) {
		File logoFile = getIconFile(logo_id, size);
		
		if (!logoFile.exists()) {
			
			// Build the small image from an already downloaded normal one
			if (size == SIZE_SMALL) {
				File normal = getDownloadedLogo(logo_id, SIZE_NORMAL);
				if (normal != null) {
					
					// With no max height for small images, the normal file is copied unchanged as
					// the small one.
					if (savedMaxHeight[size] == 0) {
						FileTools.copyfile(normal.getAbsolutePath(), logoFile.getAbsolutePath());
						return BitmapFactory.decodeFile(logoFile.getAbsolutePath());
					}
					
					try {
						return loadResizeSave(normal, logoFile, logo_id, size, false, decode);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
			
			// Nothing to reuse locally, so the download goes straight to the cache path. The stamp
			// is recorded only if the saved file is over 128 bytes.
			if (Device.isNetworkAvailable(app)) {
				Bitmap result = downloadImage(logoFile, logo_id, url, size, decode);
				
				if (logoFile.exists() && (logoFile.length() > 128))
					fileMDates.edit().putInt(logoFile.getAbsolutePath(), mdate).commit();
				
				return result;
			}
			
			
			return null;
		} else {
			// A missing stamp reads as 0, so any positive server stamp triggers a refresh while
			// the network is up.
			int localMDate = fileMDates.getInt(logoFile.getAbsolutePath(), 0);
			
			if (Device.isNetworkAvailable(app) &&
					(localMDate < mdate)) { 
				// The refresh goes to a temp file so the cached copy survives a failed download.
				// Example: stored stamp 5 and given 7 means fetch, replace the file, and store 7.
				File tempFile = app.getTempFile("dat");
				
				Bitmap result = downloadImage(tempFile, logo_id, url, size, decode);
				
				if (tempFile.exists() && (tempFile.length() > 128)) {
					logoFile.delete();
					tempFile.renameTo(logoFile);
					fileMDates.edit().putInt(logoFile.getAbsolutePath(), mdate).commit();
					return result;
				} else {
					tempFile.delete();
				}
			}
			
			// With decode false, a cache hit returns null without reading the file.
			if (!decode)
				return null;
			
			try {
				return BitmapFactory.decodeFile(logoFile.getAbsolutePath());
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	private Bitmap downloadImage(File fileToSave, int logo_id, String getImageUrl, int size, boolean decode) {
		try {
			// openUrl returns null on failure. copyStream then throws, and the outer catch returns
			// null.
			InputStream is = RemoteServices.openUrl(getImageUrl, false);
			File temp = app.getTempFile("jpg");
			
			try (InputStream in = is; FileOutputStream fout = new FileOutputStream(temp)) {
				copyStream(in, fout);
			}
			
			// With no max height set, the download is moved into place unchanged.
			if (savedMaxHeight[size] == 0) {
				temp.renameTo(fileToSave);
				if (decode)
					return BitmapFactory.decodeFile(fileToSave.getAbsolutePath());
				else
					return null;
			}
						
			// delInput is true, so the raw download is deleted once it has been resized.
			return loadResizeSave(temp, fileToSave, logo_id, size, true, decode);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private Bitmap loadResizeSave(File input, File saveFile, int logo_id, int size, boolean delInput, boolean decode) throws IOException {
		// Original meret
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        InputStream fin = new FileInputStream(input);
        BitmapFactory.decodeStream(fin, null, options);
        fin.close();
 		// A bounds-only decode reads the height without allocating any pixels.
 		int orgHeight = options.outHeight;
 		
 		// An image already no taller than the limit is kept as it is. It is moved when the input
 		// is a disposable temp file and copied otherwise.
 		if (orgHeight <= savedMaxHeight[size]) {
 			if (delInput)
 				input.renameTo(saveFile);
 			else
 				FileTools.copyfile(input.getAbsolutePath(), saveFile.getAbsolutePath());
 			
 			if (decode)
 				return BitmapFactory.decodeFile(saveFile.getAbsolutePath());
 			else
 				return null;
 		}
 		
 		
 		// Kisebb kep es alkalmassa teve
		int scale = 1;
		// Finds the largest scale with orgHeight/scale still at or above the limit. Example:
		// height 1000 and limit 300 go 1000/2=500, 1000/3=333, 1000/4=250, which stops at scale 3.
		while (true) {
			int newHeight = orgHeight/(scale+1); 
			if ( newHeight < savedMaxHeight[size] )
				break;
			scale++;
		}
		
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		// RGB_565 uses half the memory of ARGB_8888 and drops alpha, which JPEG output does not
		// need.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		fin = new FileInputStream(input);
        Bitmap result = BitmapFactory.decodeStream(fin, null, options);
        fin.close();
        if (delInput)
        	input.delete();
        if (result == null)
        	return null;
        
        // The decoder may sample less than asked, so an exact scale finishes the job. Example: 500
        // high with limit 300 gives r=0.6, so a width of 800 becomes 480.
        if (result.getHeight() > savedMaxHeight[size]) {
        	try {
        		float newHeight = savedMaxHeight[size];
        		float r = newHeight/result.getHeight();
    			int nw = (int)(r*result.getWidth());
    			Bitmap bitmap = Bitmap.createScaledBitmap(result, nw, (int)newHeight, true);
    			if (bitmap != null)
    				result = bitmap;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// The file is written before this returns, so callers can check and rename it.
		new BitmapWriter(saveFile, result).run();
        
		
		return result;
	}
	
	/**
	 * Compresses the bitmap as JPEG at quality 95 into a temp file, then renames it over the
	 * target. On an exception the temp file is deleted and the target is left as it was.
	 */
	private class BitmapWriter implements Runnable {
		private File file;
		private Bitmap bitmap;
		
		public BitmapWriter(File _file, Bitmap _bitmap) {
			file = _file;
			bitmap = _bitmap;
		}
		
		@Override
		public void run() {
			File tempFile = app.getTempFile("jpg");
			try {
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(tempFile));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
				stream.close();
				tempFile.renameTo(file);
			} catch (Exception e) {
				tempFile.delete();
				e.printStackTrace();
			}
		}	
	}	
	
	public static void copyStream(InputStream input, OutputStream output) throws Exception
	{
	    byte[] buffer = new byte[4096];
	    int avail = 0;
	    // Copies in 4096-byte chunks until read returns 0 or -1. Neither stream is closed here.
	    while ((avail = input.read(buffer)) > 0)
	        output.write(buffer, 0, avail);
	}
}
