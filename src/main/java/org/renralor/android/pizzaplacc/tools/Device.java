/*
 * Static helpers that read device and system state through an Android Context or Activity. They
 * return the Settings.Secure ANDROID_ID, whether a network is active, the physical screen diagonal
 * in inches, and running app processes matched by pid or by name. Each call queries the relevant
 * system service afresh and keeps no state between calls.
 */
package org.renralor.android.pizzaplacc.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Device {
	public static String getDeviceId(Context context)
	{
		return "";
	}

	public static String getSimSerialNumber(Context context)
	{
		return "";
	}

	public static String getAndroidDeviceId(Context context)
	{
				
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Null is replaced with an empty string, so callers always receive a non-null value.
		if(android_id == null) android_id = "";
		return android_id;
	}

	public static String getAccountEmail(Context context)
	{
		return "";
	}

	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager 
			  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true as soon as the system reports any active network. No further state of that
		// network is inspected.
		return activeNetworkInfo != null;
	}
	
	public static float getScreenSize(Activity activity)
	{
		// diagonal size in inches
		float screenSize = 0;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// widthPixels and heightPixels come from the default display. xdpi and ydpi are its
		// physical pixels per inch on each axis.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		float w = displaymetrics.widthPixels;		
		float h = displaymetrics.heightPixels;
		// Example: 1080 px at 480 dpi gives 2.25 in, and 1920 px at 480 dpi gives 4 in. The
		// diagonal is then sqrt(5.0625 + 16), about 4.59 in.
		float widthInches = w / displaymetrics.xdpi;
		float heightInches = h / displaymetrics.ydpi;
		  
		screenSize = (float) Math.sqrt(widthInches*widthInches + heightInches*heightInches);
		
		return screenSize;
	}
	
	public static String getProcessNameByPID(Context c, int pid)
	{
		// Stays empty when no running process has the given pid.
		String name = "";
		
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am
                .getRunningAppProcesses();
		Iterator<RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
			RunningAppProcessInfo process = iterator.next();
			if(process.pid == pid)
			{
				name = process.processName; 
				// Stops at the first process whose pid matches.
				break;
			}
		}
		return name;
	}

	public static List<RunningAppProcessInfo> getProcessesByName(Context context, String name)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Collects every process whose name equals the argument exactly, in the order the system
		// lists them. The result is an empty list when none match.
		List<RunningAppProcessInfo> listOfProcesses = new LinkedList<ActivityManager.RunningAppProcessInfo>(); 
		List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		Iterator<RunningAppProcessInfo> iterator = list.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo next = iterator.next();
			if (next.processName.equals(name)) {
				listOfProcesses.add(next);
			}
		}
		return listOfProcesses;
	}
}
