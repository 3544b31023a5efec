/*
 * Downloads a single flyer image from Config.szorolap_url in the background and shows it in a
 * zoomable TouchImageView. The progress bar is hidden once the download ends, and the image
 * appears only if a bitmap was decoded. The back key and the header close field leave this screen
 * just as the other tab screens do.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.InputStream;

import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.tools.TouchImageView;

public class SzorolapActivity extends TabbedActivityBase {

	private TouchImageView image; 
	private ProgressBar progressBar;
	
    // Vissza gomb kezelése
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// vissza finishes the activity, then the key event is still passed to super.
    		vissza();
    	}
    	
	return super.onKeyDown(keyCode, event);
    }

	// visszatérés, mintha a főoldalról indították volna
	private void vissza() {
        Intent intent = new Intent(this.getBaseContext(), CategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
        overridePendingTransition(R.anim.slide_right, R.anim.hold);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContent(R.layout.szorolap);
        this.setCurrent(R.id.szorolap);
		this.setHeaderContent(false);
		this.setHeaderCloseText(R.string.tv_etlap);

		image = (TouchImageView) findViewById(R.id.szorolap_image);
		progressBar = (ProgressBar) findViewById(R.id.szorolap_progressBar);
		
		// Started after the views are found, because onPostExecute uses both of them.
		new ImageLoaderTask().execute(this);
	}

	
	@Override
    public void onCloseClick(View view) {
        super.onEtlapClick(null);
	}


	private class ImageLoaderTask extends AsyncTask<Object, Object, Bitmap> {
	    protected Bitmap doInBackground(Object... params) {
    		try {
    			InputStream in = RemoteServices.openUrl(Config.szorolap_url, false);
    			// decodeStream gives null when the data is not a decodable image, and the image
    			// then stays hidden.
    			Bitmap bitmap = BitmapFactory.decodeStream(in);
    			in.close();
    			return(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return(null);
	    }
	    protected void onPostExecute(Bitmap bitmap) {
	    	super.onPostExecute(bitmap);
	    	// The spinner disappears whether or not the download succeeded.
	    	progressBar.setVisibility(View.GONE);
	    	if (bitmap != null) {
				image.setVisibility(View.VISIBLE);
		        // Allows zooming in up to five times the fitted size.
		        image.setMaxZoom(5.0f);
				image.setImageBitmap(bitmap);
	    	}
	    }
	}
}
