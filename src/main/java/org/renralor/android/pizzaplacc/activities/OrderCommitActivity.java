/*
 * Shows a read-only summary of an order before it is sent, and then submits it. onCreate rebuilds
 * the Order, and an optional Kupon, from JSON intent extras. It attaches the logged-in user, fills
 * the address, contact, payment, delivery and note views, and loads the basket into items.
 * listItems then adds one row per basket item, followed by coupon, delivery, packaging and total
 * rows. onLeadasClick asks for confirmation and starts LeadasTask, which sends the order through
 * RemoteServices off the UI thread and, on success, empties the basket and moves on to
 * CategoriesActivity.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Database;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Cim;
import org.renralor.android.pizzaplacc.entities.KosarTetel;
import org.renralor.android.pizzaplacc.entities.Kupon;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.Order;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Activities;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class OrderCommitActivity extends ActivityBase {

	private LinearLayout ll_tetelek;
	private ScrollView scrollView;
	private TextView tv_user_adatok,tv_szall_cim,tv_megjegyzes;
	private TextView tv_szall_mod,tv_fiz_mod,tv_kuponkod;
	
	private LinearLayout ll_kuponkod;
	/**
	 * Deserialized from the "order" extra; if it is still null after that, onCreate finishes the
	 * activity before anything reads it.
	 */
	private Order order = null;
	/**
	 * Optional coupon from the "kupon" extra; listItems applies it only when its id is positive.
	 */
	private Kupon kupon = null;
	
	/**
	 * Basket contents read in onCreate; listItems renders them and LeadasTask later clears fields
	 * on these same objects before sending.
	 */
	private List<KosarTetel> items = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed on to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode)
			vissza();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.order_commit);
		
		tv_user_adatok = (TextView) findViewById(R.id.tv_user_adatok);
		tv_szall_cim = (TextView) findViewById(R.id.tv_szall_cim);
		ll_tetelek = (LinearLayout) findViewById(R.id.ll_tetelek);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		tv_megjegyzes = (TextView) findViewById(R.id.tv_megjegyzes);
		tv_szall_mod = (TextView) findViewById(R.id.tv_szall_mod);
		tv_fiz_mod = (TextView) findViewById(R.id.tv_fiz_mod);
		ll_kuponkod = (LinearLayout) findViewById(R.id.ll_kuponkod);
		tv_kuponkod = (TextView) findViewById(R.id.tv_kuponkod);
		
		Bundle bundle = getIntent().getExtras();

	    if (bundle != null) {
	      	if (bundle.containsKey("order")) {
	      		Gson gson = new Gson();
	    		order = gson.fromJson(bundle.getString("order"), Order.class);
	      	}
	    }
	 
	    // Every later step dereferences order, so the method must return here instead of going on.
	    if (order == null) {
	    	vissza();   //ha nem lett order elkuldve
	    	return;
	    }
		 
	    if (bundle != null) {
	      	if (bundle.containsKey("kupon")) {
	      		Gson gson = new Gson();
	    		kupon  = gson.fromJson(bundle.getString("kupon"), Kupon.class);
	      	}
	    }		    
	    
		App a = (App)getApplication();
		// The user always comes from App, replacing whatever the JSON held; LeadasTask later needs
		// it to build the login data.
		order.user=a.getLoggedInUser();
		
	    if (order.user==null)
	    	vissza();
	    
	    tv_szall_cim.setText( Html.fromHtml(addressToHtml(order.szall_cim) ) );
	    tv_user_adatok.setText( Html.fromHtml(userToHtml(order.user)));
	    
	    tv_megjegyzes.setText(order.megjegyzes);
	    
	    // The coupon line is shown only when there is both a coupon object and a code string on
	    // the order.
	    if (kupon!=null && order.kuponkod!=null) {
	    	ll_kuponkod.setVisibility(View.VISIBLE);
	    	tv_kuponkod.setText(order.kuponkod);
	    }
	    
	    tv_fiz_mod.setText(order.fizmod.nev);
	    
	    String szall_mod = order.szallmod.nev;
	    // The price is appended only when positive; for example, a method named X with ar 300
	    // renders as "X" with a bold "300 Ft" on the next line.
	    if (order.szallmod.ar > 0)
	    	szall_mod += "<br><b>"+order.szallmod.ar+" Ft</b>";
	    tv_szall_mod.setText( Html.fromHtml(szall_mod));
	    
		Database db = Database.getDatabase(getApplicationContext());
		// The finally block releases the read bracket even when getKosarTartalom throws; in that
		// case items stays null and listItems renders only the fee and total rows.
		db.beginReading();
		try {
			items = db.getKosarTartalom();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endReading();
		}
		
		listItems();
		
	}

	/**
	 * Always outputs the e-mail line, and the phone line only when telefon is non-empty; a null
	 * user yields an empty string.
	 */
	private String userToHtml(User u) {
		
		if (u!=null) {
			StringBuilder s = new StringBuilder(); 
			
			s.append("<b>E-mail:</b> "+u.email+"<br>");
			
			if (u.telefon.length()>0)
				s.append("<b>Telefon:</b> "+u.telefon+"<br>");
		
			return s.toString();	
		} else
			return "";
	}
	
	/**
	 * Builds a name line, an optional line for megnevezes when it is non-empty, and a "settlement,
	 * street" line; a null address yields an empty string.
	 */
	private String addressToHtml(Cim c) {
		
		if (c != null) {
			
			StringBuilder s = new StringBuilder();
			s.append(c.vez_nev+" "+c.ker_nev);
			
			if (c.megnevezes != null && c.megnevezes.length() > 0)
				s.append("<br>"+c.megnevezes);
			
			s.append("<br>");
			s.append(c.telepules+", "+c.utca);

			return s.toString();
		} else
			return "";
	}
	
	/**
	 * Keeps osszesen as a running whole-forint total: items first, then the coupon effect, then
	 * delivery, and packaging last. Packaging is summed separately into csomagdij_osszesen during
	 * the item loop.
	 */
	private void listItems() {
		float density = getResources().getDisplayMetrics().density;
        
		// Groups thousands, so 12500 prints as 12,500, using the default locale's grouping
		// separator.
		DecimalFormat df = new DecimalFormat("#,###");
        
    	int osszesen = 0;
    	int csomagdij_osszesen = 0;
		
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        if (items != null) {

	        for (KosarTetel kosarItem : items) {
	        	LinearLayout tetel = (LinearLayout) inflater.inflate(R.layout.tetel, null);
	        	TextView tv_name = (TextView) tetel.findViewById(R.id.tv_name);
	        	TextView tv_leiras = (TextView) tetel.findViewById(R.id.tv_leiras);
	            TextView tv_price = (TextView) tetel.findViewById(R.id.tv_price);
	            
	            tv_name.setText(kosarItem.product.nev_hu);
	
	            int tetelAr = kosarItem.getPrice();
	            // Packaging fees go into their own sum and are only added to the total after
	            // delivery.
	            csomagdij_osszesen = csomagdij_osszesen + kosarItem.getCsomag();
	
	            // leiras
	            String s = "<b>" + kosarItem.kosar.darab + " db</b>";
	            // Each optional extra name must be non-null; an empty string skips its line.
	            if (kosarItem.koretnev.length() > 0)
	            	s = s + "<br><i>  + " + kosarItem.koretnev + "</i>";
	            if (kosarItem.husnev.length() > 0)
	            	s = s + "<br><i>  + " + kosarItem.husnev + "</i>";
	            if (kosarItem.szosznev.length() > 0)
	            	s = s + "<br><i>  + " + kosarItem.szosznev + "</i>";
	            if (kosarItem.feltet_nevek.length() > 0)
	            	s = s + "<br><i>  + " + kosarItem.feltet_nevek + "</i>";

	            tv_leiras.setText(Html.fromHtml(s));
	
	            s = "<b>" + df.format(tetelAr) + " Ft</b>";
	            tv_price.setText(Html.fromHtml(s));
	
	            osszesen = osszesen + tetelAr;
	
	            // The view was inflated without a parent, so it has layout params only after
	            // addView; the margin can therefore be set only after this call.
	            ll_tetelek.addView(tetel);
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tetel.getLayoutParams();
	            // Converts 4 dp to pixels; at density 2.0 this gives an 8 px gap.
	            params.bottomMargin = (int) (4 * density);
	            tetel.setLayoutParams(params);
	        }
        }
        
        if (kupon!=null && kupon.id>0) {
	           	LinearLayout tetel = (LinearLayout) inflater.inflate(R.layout.tetel, null);
	        	TextView tv_name = (TextView) tetel.findViewById(R.id.tv_name);
	            TextView tv_price = (TextView) tetel.findViewById(R.id.tv_price);
	            TextView tv_leiras = (TextView) tetel.findViewById(R.id.tv_leiras);
	            
	          
	            // Subtracts the fixed amount from the item subtotal; the total can go below zero
	            // here and is clamped further down.
	            if (kupon.tipus.equals("fixosszeg")) {
	            	tv_name.setText(kupon.nev);
	            	tv_leiras.setText("Kupon kedvezmény "+df.format(kupon.fixosszeg) + " Ft");
	            	tv_price.setText(Html.fromHtml("<b><i>"+df.format(kupon.fixosszeg) + " Ft</i></b>"));
	            	
	            	osszesen -= kupon.fixosszeg;
	            }
	            if (kupon.tipus.equals("szazalek")) {
	            	// The percentage is taken from the item subtotal only, since delivery and
	            	// packaging are added later. Example: 1999 at 15% gives 299.85, and the new
	            	// total truncates to 1699.
	            	float szamitottKedvezmeny = ((float)osszesen/100)*kupon.szazalek;
	            	tv_name.setText(kupon.nev);
	            	tv_leiras.setText("Kupon kedvezmény "+kupon.szazalek + "%");
	            	tv_price.setText(Html.fromHtml("<b><i>-"+df.format(szamitottKedvezmeny) + " Ft</i></b>"));
	            	
	            	osszesen = (int)((float)osszesen-szamitottKedvezmeny);
	            }
	            // A gift coupon adds a zero-price row and leaves the total unchanged.
	            if (kupon.tipus.equals("ajandektermek")) {
	            	tv_name.setText(kupon.nev);
	            	tv_leiras.setText("Ajándék "+kupon.ajandektermek_termek.nev_hu);
	            	tv_price.setText(Html.fromHtml("<b><i>0 Ft</i></b>"));
	            }
	            
	            ll_tetelek.addView(tetel);
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tetel
	    				.getLayoutParams();
	            params.bottomMargin = (int) (4 * density);
	            tetel.setLayoutParams(params);
	    }
        
        
        // szallitasi koltseg
        if (order.szallmod.ar > 0) {
        	// The delivery row comes after the coupon, so no discount ever reduces the delivery
        	// price.
        	LinearLayout tetel = (LinearLayout) inflater.inflate(R.layout.tetel, null);
        	TextView tv_name = (TextView) tetel.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) tetel.findViewById(R.id.tv_price);
            TextView tv_leiras = (TextView) tetel.findViewById(R.id.tv_leiras);
            
            tv_name.setText(getString(R.string.tv_szall_mod2));
            tv_leiras.setText(order.szallmod.nev);
            tv_price.setText(Html.fromHtml("<b><i>"+df.format(order.szallmod.ar) + " Ft</i></b>"));
            
            ll_tetelek.addView(tetel);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tetel
    				.getLayoutParams();
            params.bottomMargin = (int) (4 * density);
            tetel.setLayoutParams(params);
            
            osszesen += order.szallmod.ar;
        }
        
        
        // csomagolasi koltseg
        if (csomagdij_osszesen > 0) {
        	// This row has no description, so tv_leiras is hidden and only the name and summed fee
        	// remain.
        	LinearLayout tetel = (LinearLayout) inflater.inflate(R.layout.tetel, null);
        	TextView tv_name = (TextView) tetel.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) tetel.findViewById(R.id.tv_price);
            TextView tv_leiras = (TextView) tetel.findViewById(R.id.tv_leiras);
            
            tv_name.setText(getString(R.string.tv_csomag_ktg));
            tv_price.setText(Html.fromHtml("<b><i>"+df.format(csomagdij_osszesen) + " Ft</i></b>"));
            tv_leiras.setVisibility(LinearLayout.GONE);
            
            ll_tetelek.addView(tetel);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tetel
    				.getLayoutParams();
            params.bottomMargin = (int) (4 * density);
            tetel.setLayoutParams(params);
            
            osszesen += csomagdij_osszesen;
        }

        // Example: a 1000 Ft subtotal with a 1500 Ft fixed coupon and no fees gives -500, which
        // shows as 0.
        if (osszesen < 0)
        	osszesen = 0;

        // The total row is always added last, with a slightly larger bottom margin of 5 dp.
        LinearLayout tetel = (LinearLayout) inflater.inflate(R.layout.tetel, null);

        TextView tv_name = (TextView) tetel.findViewById(R.id.tv_name);
        TextView tv_price = (TextView) tetel.findViewById(R.id.tv_price);
        TextView tv_leiras = (TextView) tetel.findViewById(R.id.tv_leiras);
       
        tv_name.setText(Html.fromHtml("<b><i>"+getString(R.string.tv_osszesen)+"</i></b>"));
        tv_price.setText(Html.fromHtml("<b><i>" + df.format(osszesen) + " Ft</i></b>"));
        tv_leiras.setVisibility(LinearLayout.GONE);

        ll_tetelek.addView(tetel);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tetel.getLayoutParams();
        params.bottomMargin = (int) (5 * density);
        tetel.setLayoutParams(params);	
	}
	
	@Override
	public void onCloseClick(View v) {
		vissza();
	}
	
	/**
	 * Sending starts only after the positive button is pressed; the negative button does nothing
	 * beyond closing the dialog.
	 */
	public void onLeadasClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Megerősítés");
		builder.setMessage("Biztosan leadod a rendelést, helyesek az adatok?");
		builder.setPositiveButton("Rendelés",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The context passed here is ignored by doInBackground.
						new LeadasTask().execute(getApplicationContext());
					}
				});
		builder.setNegativeButton("Vissza", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void vissza() {
		finish();
	}
	
	
	/**
	 * Sends the order in the background; doInBackground returns null on success, or an error text
	 * that onPostExecute shows.
	 */
	private class LeadasTask extends ProgressDialogTask<Object, Object, String> {

		public LeadasTask() {
			super(OrderCommitActivity.this, getString(R.string.msg_turelem), false);
		}

		@Override
		protected String doInBackground(Object... params) {

			RemoteServices remoteServices = ((App)getApplication()).getRemoteServices();
			Database.getDatabase(getApplicationContext());
			
			String hiba = null;
			try {
				List<KosarTetel> cleanItems = new LinkedList<KosarTetel>();
				// If items is null, this loop throws, and the exception is reported through the
				// error text like any other failure.
				for (KosarTetel k : items) {
					// kosar and feltetek are cleared on the shared basket objects themselves
					// before they become the order's items.
					k.kosar=null;
					k.feltetek=null;
					
					cleanItems.add(k);
				}
				order.orderitems = cleanItems;
				
				Login login = new Login();
				// Fills the new Login from the logged-in user attached in onCreate.
				order.user.getLoginData(login);
				
				remoteServices.rendeles(login,order);
			} catch (Exception e) {
				// A null return means success; any exception becomes its message, or the general
				// error text when it has none.
				hiba = errorMessage(e);
			}
			return hiba;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			 // On failure the basket is left untouched, so the user can try again from this
			 // screen.
			 if (result!=null)
				 Activities.showPopUp(getString(R.string.tv_hiba), result, OrderCommitActivity.this);
			 else {
				 
					Database db = Database.getDatabase(getApplicationContext());
					// The basket is emptied only after a successful send, and the finally block
					// ends the write bracket even if emptyKosar throws.
					db.beginWriting();
					try {
						db.emptyKosar();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endWriting();
					}			
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderCommitActivity.this);
				builder.setMessage(getString(R.string.msg_rendeles_sikeres));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only pressing OK on the success dialog leaves for the category
								// list.
								Activities.navigateToActivity(OrderCommitActivity.this, CategoriesActivity.class);
							}
				});
				builder.create().show();
			 }
		}
	}	
	
}
