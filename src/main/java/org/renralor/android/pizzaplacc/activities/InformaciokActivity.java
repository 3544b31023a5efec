/*
 * Shows the information page inside the tabbed layout. It renders a loading text, fetches the
 * "informaciok" setting through the remote services and renders its HTML in tv_content.
 * getBeallitasokFromURLTask keeps its outcome in its own fields rather than in the task result;
 * its onPostExecute copies the text into content and downloadFinished redraws it. The back key
 * opens the categories screen, and the data-handling button opens a web screen by page name.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class InformaciokActivity extends TabbedActivityBase
{
	protected TextView tv_content;

	private RemoteServices remoteServices;

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back starts CategoriesActivity with CLEAR_TOP and finishes this screen, then still
		// passes the key on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
	        vissza();
		}

        return super.onKeyDown(keyCode, event);
    }	


	private void vissza() 
	{
		Intent i = new Intent(getBaseContext(), CategoriesActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    overridePendingTransition(R.anim.slide_right, R.anim.hold);
	    finish();
	}	


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.informaciok);
		setCurrent(R.id.info);	
		
       	setHeaderContent(false);
		setHeaderCloseText(R.string.tv_etlap);
		
		tv_content = (TextView) findViewById(R.id.tv_content);
		
        App app = (App) getApplication();
		remoteServices = app.getRemoteServices();
		
		setContentTitle(getString(R.string.menu_info));
		
		// content holds the HTML source that downloadFinished renders; it starts as this loading
		// text.
		content = "Betöltés...";
		tv_content.setText(Html.fromHtml(content));		
		TextView tv_renralor = (TextView) findViewById(R.id.tv_renralor);
		tv_renralor.setText(Html.fromHtml(getString(R.string.tv_renralor)));
		
        
        downloadProcess();
   
	}
	
	
	private void downloadProcess()
	{
		try 
		{
			new getBeallitasokFromURLTask().execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Written only in the task's onPostExecute, on the UI thread, before downloadFinished reads
	 * it.
	 */
	private String content;
	
	private class getBeallitasokFromURLTask extends ProgressDialogTask<Object, Object, Object> {

		/**
		 * Set on success; hiba is set instead on failure, and both stay null if the call returns
		 * null without throwing, which leaves the loading text with no toast.
		 */
		private Beallitas results = null;
		private String hiba = null;

		public getBeallitasokFromURLTask() {
			super(InformaciokActivity.this, getString(R.string.msg_turelem), true);		
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}

		@Override
		protected Beallitas doInBackground(Object... params) 
		{
			try {
				results = remoteServices.syncBeallitasok("informaciok");
			} catch (Exception e) {
				e.printStackTrace();
				hiba = errorMessage(e);
			}
			// The return value is unused; results and hiba carry the outcome to onPostExecute.
			return null;
		}

		@Override
        protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
						
			// sikertelen letöltéskor a korábbi szöveg marad, és a hiba megjelenik
			if (results != null)
			{
				content = results.informaciok;
			}
			else if (hiba != null)
			{
				Toast.makeText(InformaciokActivity.this, hiba, Toast.LENGTH_SHORT).show();
			}
        	// Runs in every case, so the view is redrawn from content even when it did not change.
        	downloadFinished();
		}
	}
	
	private void downloadFinished()
	{
		tv_content.setText(Html.fromHtml(content));
	}	
	
	public void onAdatkezelesClick(View v)
	{
		Intent intent = new Intent(this, WebBaseActivity.class);
		intent.putExtra("name", "adatkezeles");
		intent.putExtra("title", getString(R.string.btn_adatkezeles));
		
    	// CLEAR_TOP closes any screens above an existing WebBaseActivity instead of stacking a
    	// second one.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	

	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}	


	/**
	 * Looks up tv_title in the current layout, so it must run after setContent.
	 */
	protected void setContentTitle(String string) 
	{
		((TextView)findViewById(R.id.tv_title)).setText(string);
	}
	

	public void onVisszaClick(View v)
	{
		finish();
	}
	
	
	@Override
	public void onCloseClick(View v) 
	{
		// Close reuses the onEtlapClick handler with no view.
		onEtlapClick(null);
	}
}
