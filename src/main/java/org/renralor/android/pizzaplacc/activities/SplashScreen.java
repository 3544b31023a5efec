/*
 * Startup screen that reads the app version name and then runs AppLoaderTask in the background.
 * The task waits 400 ms, sends a device log, deletes the local database when the stored version
 * name differs from the current one, and reports 25, 50, 75 and 100 to the progress bar. Unless
 * cancelled, it then starts CategoriesActivity with a fade and finishes this screen.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.util.Locale;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.LogNaplo;

public class SplashScreen extends Activity {

	private ProgressBar pb_status;
	/**
	 * Cleared in onPostExecute once the task has ended.
	 */
	private AppLoaderTask loaderTask = null;
	private String appVerName;
	
	private RemoteServices remoteServices;
	private PackageManager manager;
	private PackageInfo info = null;
	SharedPreferences prefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		pb_status = (ProgressBar) findViewById(R.id.pb_status);
		pb_status.setProgress(0);

	    manager = getPackageManager();
		remoteServices = ((App) this.getApplication()).getRemoteServices();
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			// If the lookup fails, appVerName stays null and is used that way by the log and the
			// version check.
			appVerName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Started once the services and the version name are set, which the task reads.
		loaderTask = new AppLoaderTask();
		loaderTask.execute(this.getApplicationContext());
}
	
	private class AppLoaderTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only the first published value is used.
			pb_status.setProgress(values[0]);
		}

		protected Object doInBackground(Object... params) {

			try {
				Thread.sleep(400);
				publishProgress(25);

				// A log that can't be sent (e.g. offline) does not skip the version check.
				try { sendLog(); } catch (Exception e) { e.printStackTrace(); }
				
				publishProgress(50);

				// If this throws, 75 is skipped but the task still goes on to the next screen.
				checkStartVer();
				
				publishProgress(75);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Ha a feladat nem volt megszakítva, akkor beállítjuk a 100%-ot és továbblépünk
			if (!this.isCancelled()) {
				publishProgress(100);
				
				Intent intent = new Intent(SplashScreen.this, CategoriesActivity.class);
	            SplashScreen.this.startActivity(intent);
				SplashScreen.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				SplashScreen.this.finish();
			}

			return (null);
		}

	    protected void onPostExecute(Object result) {
	    	loaderTask = null;
	        super.onPostExecute(result);
	    }

	    // Statisztikákhoz
	    private void sendLog() throws Exception {
			// Adatok elküldése
        	LogNaplo log = new LogNaplo();
    		log.ostype = "android";
    		// The SDK level as text, e.g. "21".
    		log.os = String.valueOf(Build.VERSION.SDK_INT);
    		log.device = String.valueOf(Build.DEVICE);
    		log.model = String.valueOf(Build.MODEL);
    		log.product = String.valueOf(Build.PRODUCT);
    		// Two-letter language code of the default locale, e.g. "en".
    		log.language = Locale.getDefault().getLanguage();
	    	log.vername = appVerName;
			remoteServices.sendLog(log);
	    }

	    // A verzió ellenőrzése: ha változott, az adatbázist kitöröljük
	    private void checkStartVer() {
        	String prefsVersion = "appvername";
        	// On first run nothing is stored, "" differs from any version name, so the database is
        	// deleted and the version name recorded.
        	String curVersion = prefs.getString(prefsVersion, "");

        	if (curVersion.equals(appVerName) == false) {
        		SplashScreen.this.deleteDatabase(Config.database_name);
        		// commit writes synchronously, which is acceptable here on the background thread.
        		prefs.edit().putString(prefsVersion, appVerName).commit();
        	}
	    }
	}

}
