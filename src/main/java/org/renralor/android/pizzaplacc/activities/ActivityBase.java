/*
 * Base screen for the app: each instance registers a receiver for the exit broadcast when created
 * and unregisters it when destroyed, so sending that broadcast finishes every screen still alive.
 * The navigation click handlers switch screens by starting the target with clear-top and no
 * animation, then setting RESULT_CLOSE and finishing the current screen. showMenu builds a list
 * dialog from string resource ids, and DialogListener maps the tapped position back to the same id
 * to call a handler.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.renralor.android.pizzaplacc.R;

public class ActivityBase extends Activity {
	/**
	 * Action of the broadcast that exitBroadcastReceiver listens for; receiving it finishes the
	 * screen.
	 */
	public static final String BROADCAST_EXIT="org.renralor.android.pizzaplacc.EXIT";
	/**
	 * Set before a screen finishes to switch to another top-level screen; 2 differs from RESULT_OK
	 * (-1) and RESULT_CANCELED (0), so a caller can tell the cases apart.
	 */
	public static final int RESULT_CLOSE = 2;
	
	public static final int ACTIVITY_DEFAULT=1;
	
	/**
	 * Id of the view standing for the current screen; the navigation handlers do nothing when the
	 * clicked view has this id, so tapping the current tab again does not restart it.
	 */
	protected int currentViewId=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
	    super.onCreate(savedInstanceState);
			
	    // Paired with unregisterReceiver in onDestroy; each instance registers its own receiver
	    // object.
	    registerReceiver(exitBroadcastReceiver, new IntentFilter(BROADCAST_EXIT));		
	    
	}
	
	/**
	 * The text to show for a failed operation: the exception's message, or the general error text
	 * when it has none, so that a null result can keep meaning success.
	 */
	protected String errorMessage(Exception e) {
		return (e.getMessage() != null) ? e.getMessage() : getString(R.string.msg_muvelet_hiba);
	}
	
	/**
	 * Unlike the other handlers, this one has no currentViewId check and ignores v, so it always
	 * restarts the categories screen.
	 */
	public void onEtlapClick(View v){
		Intent i = new Intent(this,CategoriesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
    	// Set before finish so a parent that started this screen for a result receives
    	// RESULT_CLOSE.
    	setResult(RESULT_CLOSE);
    	finish();
    	
    	// Called right after startActivity and finish; the zeros turn off both the enter and the
    	// exit animation.
    	overridePendingTransition(0,0);
	}
	
	public void onKosarClick(View v){
		// A null v comes from the menu dialog, and it always navigates; findViewById returning
		// null has the same effect.
		if (v == null || currentViewId != v.getId()){		
			Intent i = new Intent(this,CartActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	setResult(RESULT_CLOSE);
	    	finish();
	    	
	    	overridePendingTransition(0,0);
		}
	}
	
	public void onProfilClick(View v){
		if (v == null ||currentViewId != v.getId()){
			Intent i = new Intent(this,ProfilActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	setResult(RESULT_CLOSE);
	    	finish();
	    	
	    	overridePendingTransition(0,0);
		}
	}
	
	
	public void onInfoClick(View v){
		if (v == null || currentViewId != v.getId()){

			Intent i = new Intent(this,InformaciokActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	setResult(RESULT_CLOSE);
	    	finish();
	    	
	    	overridePendingTransition(0,0);
		}
	}
	
	public void onSzorolapClick(View v){
		if (v == null || currentViewId != v.getId()){
			Intent i = new Intent(this,SzorolapActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	setResult(RESULT_CLOSE);
	    	finish();
	    	
	    	overridePendingTransition(0,0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * regi true gives six entries, false gives two. The same id array goes to DialogListener, so a
	 * tapped position maps back to its resource id.
	 */
	protected void showMenu(boolean regi){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		int[] a_menuitems;
		if (regi){
			a_menuitems = new int[]{R.string.menu_katalogus,R.string.menu_kosar,R.string.menu_profil,R.string.menu_foglalas,R.string.menu_info,R.string.tv_heti_menu};
		}else{
			a_menuitems = new int[]{R.string.menu_aktualitasok,R.string.menu_info};
		}
		String[] menuitems = new String[a_menuitems.length];
		for (int i=0; i<a_menuitems.length; i++){
			menuitems[i] = getString(a_menuitems[i]);
		}
		
		builder.setItems(menuitems, new DialogListener(a_menuitems));
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private class DialogListener implements  DialogInterface.OnClickListener {
		 
		private int[] items;
		
		public DialogListener(int[] items){
			this.items = items;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {			
			// Ids without a case here, such as menu_foglalas, tv_heti_menu and menu_aktualitasok,
			// start nothing.
			switch (items[which]){
			case R.string.menu_info:
				onInfoClick(null);
				break;
			case R.string.menu_katalogus:
				// The layout view is passed so the handler can compare its id with currentViewId.
				onEtlapClick(findViewById(R.id.etlap));
				break;
			case R.string.menu_kosar:
				onKosarClick(findViewById(R.id.kosar));
				break;
			case R.string.menu_profil:
				onProfilClick(findViewById(R.id.profil));
				break;
			}
		}
		
	}
		
	@Override
	protected void onDestroy() {
	    // Unregister since the activity is about to be closed.
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; the error is only logged,
		// so destruction continues.
		try{
			unregisterReceiver(exitBroadcastReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver exitBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	       // Finishes only the instance that owns this receiver.
	       finish();
	    }
	};

	
	public void onRenralorClick(View v){
		// If starting the view intent fails, for example because no app can handle it, the error
		// is ignored and the screen stays.
		try{
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://studio.example"));
			startActivity(i);
		}catch(Exception e){
			
		}
	}
	
	public void onFacebookClick(View v){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/examplepage"));
			startActivity(i);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Finishes without setting a result, so the one already set is kept.
	 */
	public void onCloseClick(View v){
		finish();
	}
	
	/**
	 * Opens search on top of this screen without finishing it; CLEAR_TOP removes the screens above
	 * an existing search screen in the task.
	 */
	public void onKeresesClick(View v){
		Intent intent = new Intent(this, KeresesActivity.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		
		startActivity(intent);
	}
}
