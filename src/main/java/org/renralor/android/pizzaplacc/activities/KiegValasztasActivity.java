/*
 * Shows a single-list chooser dialog and returns the picked entry to the caller. onCreate reads
 * the intent extras to decide what to list: product sizes (only those the product prices),
 * add-ons, delivery modes or payment modes, and sets the matching flag. The click listener and the
 * adapter both test these flags in the same order, sizes, then add-ons, then delivery, then
 * payment, so only the first set flag counts. The result is RESULT_OK with the chosen entry as
 * extras, or RESULT_CANCELED when the dialog is left any other way.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.entities.FizMod;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.SzallMod;
import org.renralor.android.pizzaplacc.entities.Termek;

public class KiegValasztasActivity extends  ActivityBase {

	private Termek termek = null;
	
	private ListView listView;
	private ListaAdapter adapter;
	
	private List<Meret> meretLista;
	private List<Termek> kiegLista;
	private List<SzallMod> szallmodLista;
	private List<FizMod> fizmodLista;
	
	/**
	 * Size type that add-on prices are looked up by; stays "" when no "meret" extra is given.
	 */
	private String valasztottMeret = "";
	
	private boolean meretValasztas = false;
	private boolean kiegValasztas = false;
	private boolean szallmodValasztas = false;
	private boolean fizmodValasztas = false;
	

	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chooser_dialog);
		// Set up front so that closing the dialog without a pick reports a cancel.
		setResult(RESULT_CANCELED);

		Gson gson = new Gson();

		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to choose from, so the dialog closes at once as
		// cancelled.
		if(extras==null) { finish(); return; }
		
		if(extras.containsKey("meretek")) {
			// A termék nem tartalmaz minden méretet!
			List<Meret> meretek = gson.fromJson(extras.getString("meretek"), new TypeToken<List<Meret>>(){}.getType());
			// The "meretek" extra needs "termek" next to it, because the sizes are filtered by
			// this product's prices.
			termek = gson.fromJson(extras.getString("termek"), Termek.class);

			meretLista = new LinkedList<Meret>();
			for (Meret meret : meretek) {
				// A size is kept only when the product has a positive price for it; a price of 0
				// for a size type drops that size.
				if (termek.getMeretAr(meret.meret_tipus) >0) meretLista.add(meret);
			}
			
			meretValasztas = true; 
		}
		// All three add-on keys fill the same list, so when several are present the later line
		// wins: szoszok over husok, husok over koretek.
		if(extras.containsKey("koretek")) { kiegLista = gson.fromJson(extras.getString("koretek"), new TypeToken<List<Termek>>(){}.getType()); kiegValasztas = true; }
		if(extras.containsKey("husok")) { kiegLista = gson.fromJson(extras.getString("husok"), new TypeToken<List<Termek>>(){}.getType()); kiegValasztas = true; }
		if(extras.containsKey("szoszok")) { kiegLista = gson.fromJson(extras.getString("szoszok"), new TypeToken<List<Termek>>(){}.getType()); kiegValasztas = true; }
		if(extras.containsKey("meret")) { valasztottMeret = extras.getString("meret", ""); }
		if(extras.containsKey("szallmodok")) { szallmodLista = gson.fromJson(extras.getString("szallmodok"), new TypeToken<List<SzallMod>>(){}.getType()); szallmodValasztas = true; }
		if(extras.containsKey("fizmodok")) { fizmodLista = gson.fromJson(extras.getString("fizmodok"), new TypeToken<List<FizMod>>(){}.getType()); fizmodValasztas = true; }

		
	    WindowManager.LayoutParams params    = getWindow().getAttributes();

	    // The dialog spans the screen width and is only as tall as its content.
	    params.width = WindowManager.LayoutParams.FILL_PARENT;
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    getWindow().setAttributes(params);


		listView = (ListView)findViewById(R.id.listView);
		adapter = new ListaAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		adapter.notifyDataSetInvalidated();
		
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			Intent intent = new Intent();
			// The position is read from the list of the first set flag, the same list the adapter
			// drew the rows from.
			if (meretValasztas) {
				Meret meret = meretLista.get(position);
				intent.putExtra("meret_nev", meret.meret_nev);
				// A size comes back as separate name and type extras; the other choices come back
				// as one JSON string each.
				intent.putExtra("meret_tipus", meret.meret_tipus);
			} else if (kiegValasztas) {
				Termek termek = kiegLista.get(position);
				intent.putExtra("kieg", (new Gson()).toJson(termek));
			} else if (szallmodValasztas) {
				SzallMod szallmod = szallmodLista.get(position);
				intent.putExtra("szall_mod", (new Gson()).toJson(szallmod));
			} else if (fizmodValasztas) {
				FizMod fizmod = fizmodLista.get(position);
				intent.putExtra("fiz_mod", (new Gson()).toJson(fizmod));
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	


	
	

	private class ListaAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (meretValasztas) {
				return (meretLista==null) ? 0 : meretLista.size();
			}
			
			if (kiegValasztas) {
				return (kiegLista==null) ? 0 : kiegLista.size();
			}
			
			if (szallmodValasztas) {
				return (szallmodLista==null) ? 0 : szallmodLista.size();
			}

			if (fizmodValasztas) {
				return (fizmodLista==null) ? 0 : fizmodLista.size();
			}
			
			return 0;
		}

		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int ar = 0;
			String elotag = "";
			
			if(convertView == null) convertView = getLayoutInflater().inflate(R.layout.chooser_item, null);

			TextView tv_nev = (TextView) convertView.findViewById(R.id.tv_nev);
			TextView tv_leiras = (TextView) convertView.findViewById(R.id.tv_leiras);
			TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			// Hidden by default; delivery and payment rows turn it back on with empty text.
			tv_leiras.setVisibility(View.GONE);

			if (meretValasztas) {
				Meret meret = meretLista.get(position);
				ar = termek.getMeretAr(meret.meret_tipus);
				tv_nev.setText(meret.meret_nev);
			} else if (kiegValasztas) {
				Termek kieg = kiegLista.get(position);
				// Add-on prices depend on the size chosen earlier and passed in as "meret"; they
				// show with a plus sign, e.g. 200 becomes "+200 Ft".
				ar = kieg.getMeretAr(valasztottMeret);
				tv_nev.setText(kieg.nev_hu);
				elotag = "+";
			} else if (szallmodValasztas) {
				SzallMod szallmod = szallmodLista.get(position);
				ar = szallmod.ar;
				tv_nev.setText(szallmod.nev);
				tv_leiras.setText("");
				tv_leiras.setVisibility(View.VISIBLE);
			} else if (fizmodValasztas) {
				FizMod fizmod = fizmodLista.get(position);
				tv_nev.setText(fizmod.nev);
				tv_leiras.setText("");
				tv_leiras.setVisibility(View.VISIBLE);
			}

			// Zero or negative prices hide the price field, so such rows show only a name.
			if (ar > 0) {
				tv_price.setVisibility(View.VISIBLE);
				tv_price.setText(elotag + ar + " Ft");
			} else tv_price.setVisibility(View.GONE);

			return convertView;
		}
	}

}
