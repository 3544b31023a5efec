/*
 * Shows one product's detail card, lets the user pick a size, extras, toppings and a quantity, and
 * writes the result as a cart line to the local database. onCreate parses the product, category
 * and size list from JSON extras, picks a default size, and starts one background download per
 * extra category. When the last download returns, the topping rows and the choice buttons are
 * built. Choices come back from KiegValasztasActivity through onActivityResult, keyed by request
 * code, and each change calls kosarSavFrissites to recompute the unit price and the total.
 * onKosarbaClick checks that the required choices are made, then kosarProcess saves the line and
 * opens the cart.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.Database;
import org.renralor.android.pizzaplacc.ImageManager;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Kategoria;
import org.renralor.android.pizzaplacc.entities.Kosar;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.Termek;
import org.renralor.android.pizzaplacc.tools.Tools;

public class ProductInfoActivity extends ActivityBase {
	
	private Termek termek = null;
	private Kategoria kategoria = null;
	private LinkedList<Termek> feltetek;
	private LinkedList<Termek> koretek;
	private LinkedList<Termek> husok;
	private LinkedList<Termek> szoszok;
	/**
	 * Ids of checked toppings; a set, so toggling the same id twice leaves at most one entry.
	 */
	private Set<Integer> valasztottFeltetek = new TreeSet<Integer>();
	/**
	 * The chosen side, meat and sauce; each counts toward the price only while its id is above
	 * zero.
	 */
	private Termek valasztottKoret = new Termek();
	private Termek valasztottHus = new Termek();
	private Termek valasztottSzosz = new Termek();
	/**
	 * Choice state per category: 0 means no choice is needed, -1 means a choice is still required,
	 * and any other value is the chosen id. Picking a "without" entry (id 0) returns it to 0,
	 * which passes the check in onKosarbaClick.
	 */
	private int valasztottKoretId = 0;
	private int valasztottHusId = 0;
	private int valasztottSzoszId = 0;
	/**
	 * Size key used to look up every price; plain products keep "ar", and pizzas switch to a
	 * size's own type in onCreate or after a size pick.
	 */
	private String meret_tipus = "ar";
	private String meret_tipus_pizza = "ar_1";
	private String meret_nev = "";
	private int count = 1;
	private int egysegar = 0;
	private int csomagar = 0;
	private DecimalFormat format = new DecimalFormat("#,###");
	/**
	 * The listener sits on the whole row, so it flips the row's checkbox by hand from its current
	 * state and mirrors the change into valasztottFeltetek, using the Termek stored as the row's
	 * tag by fillFeltetek.
	 */
	private View.OnClickListener onFeltetClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			Termek feltet = (Termek) v.getTag();
			if (checkBox.isChecked()) {
				valasztottFeltetek.remove(feltet.id);
				checkBox.setChecked(false);
			} else {
				valasztottFeltetek.add(feltet.id);
				checkBox.setChecked(true);
			}
			kosarSavFrissites();
		}
	};
	private static final int ACTIVITY_SELECT_SZOSZ = 2;
	private static final int ACTIVITY_SELECT_HUS = 3;
	private static final int ACTIVITY_SELECT_KORET = 4;
	private static final int ACTIVITY_SELECT_MERET = 5;
	private ProgressBar progressBar;
	private TextView tv_name;
	private TextView tv_desc;
	private TextView tv_kat;
	private TextView tv_extra_feltet_cimke;
	private TextView tv_price;
	private TextView tv_price_csomag;
	private ImageView image;
	private TextView tv_mennyiseg;
	private TextView tv_ar_osszesen;
	private LinearLayout ll_feltetek;
	private LinearLayout ll_kosarban_van;
	private LinearLayout ll_feltetek_fejlec;
	private boolean viewOnly;
	private RemoteServices remoteServices;
	private LinearLayout ll_meret;
	private LinearLayout ll_koret;
	private LinearLayout ll_hus;
	private LinearLayout ll_szosz;
	private Button btn_meret;
	private Button btn_koret;
	private Button btn_hus;
	private Button btn_szosz;

	private List<Meret> meretek;

	private TextView tv_mar_kosarban;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_info);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		tv_kat = (TextView) findViewById(R.id.tv_kat);
		tv_mennyiseg = (TextView) findViewById(R.id.tv_termeklap_mennyiseg);
		ll_kosarban_van = (LinearLayout) findViewById(R.id.ll_kosarban_van);
		tv_mar_kosarban = (TextView) findViewById(R.id.tv_mar_kosarban);
		tv_ar_osszesen = (TextView) findViewById(R.id.tv_termeklap_ar);
		ll_feltetek = (LinearLayout) findViewById(R.id.ll_feltetek);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_price_csomag = (TextView) findViewById(R.id.tv_price_csomag);
		tv_extra_feltet_cimke = (TextView) findViewById(R.id.tv_extra_feltet_cimke);
		image = (ImageView) findViewById(R.id.image);
		ll_feltetek_fejlec = (LinearLayout) findViewById(R.id.ll_feltetek_fejlec);
		
		ll_meret = (LinearLayout) findViewById(R.id.ll_meret);
		ll_meret.setVisibility(View.GONE);
		ll_koret = (LinearLayout) findViewById(R.id.ll_koret);
		ll_koret.setVisibility(View.GONE);
		ll_hus = (LinearLayout) findViewById(R.id.ll_hus);
		ll_hus.setVisibility(View.GONE);
		ll_szosz = (LinearLayout) findViewById(R.id.ll_szosz);
		ll_szosz.setVisibility(View.GONE);
		btn_meret = (Button) findViewById(R.id.btn_meret);
		btn_koret = (Button) findViewById(R.id.btn_koret);
		btn_hus = (Button) findViewById(R.id.btn_hus);
		btn_szosz = (Button) findViewById(R.id.btn_szosz);
		
		// In view-only mode the footer and all choice sections are hidden, and no downloads or
		// cart lookups run.
		viewOnly = getIntent().getBooleanExtra("viewOnly", false);
		feltetek = new LinkedList<Termek>();
		koretek = new LinkedList<Termek>();
		husok = new LinkedList<Termek>();
		szoszok = new LinkedList<Termek>();
		Database database = Database.getDatabase(this.getApplicationContext());
		Gson gson = new Gson();
		remoteServices = ((App) this.getApplication()).getRemoteServices();
		Bundle extras = getIntent().getExtras();
		// Without extras there is no product to show, so the activity closes at once.
		if (extras == null) {
			finish();
			return;
		}
		if (extras.containsKey("termek")) {
			termek = gson.fromJson(extras.getString("termek"), Termek.class);
		}
		if (extras.containsKey("kategoria")) {
			kategoria = gson.fromJson(extras.getString("kategoria"), Kategoria.class);
		}
		if (extras.containsKey("meretek")) {
			Type type = new TypeToken<List<Meret>>(){}.getType();
			meretek = gson.fromJson(extras.getString("meretek"), type);
		}
		// Sizes whose download failed arrive as null; the card then offers none.
		if (meretek == null) {
			meretek = new LinkedList<Meret>();
		}
		if (kategoria != null) {
			tv_kat.setText(kategoria.getName());
			// The toppings header shows only when the category has a non-empty extra label.
			if (kategoria.extracimke.length() > 0) {
				tv_extra_feltet_cimke.setText(kategoria.extracimke);
			} else {
				ll_feltetek_fejlec.setVisibility(View.GONE);
			}
		} else {
			tv_kat.setVisibility(View.GONE);
			ll_feltetek_fejlec.setVisibility(View.GONE);
		}
		
		// The category line is filled first, but a missing product still closes the screen.
		if (termek == null) {
			finish();
			return;
		}
		
		// Pizzas use the first size with a price above zero. If none has a price, the type stays
		// "ar_1" and the button keeps its layout text.
		if (termek.pizza == 1) {
			meret_tipus = meret_tipus_pizza;
			ll_meret.setVisibility(View.VISIBLE);
			for (Meret meret: meretek) {
				if (termek.getMeretAr(meret.meret_tipus) > 0) {
					meret_tipus = meret.meret_tipus;
					meret_nev = meret.meret_nev;
					btn_meret.setText("Méret:\n" + meret_nev);
					break;
				}
			}
		}
		
		// fillKiegeszitok runs here while all four lists are still empty, so it changes nothing.
		// The real fill happens after the downloads finish.
		if (!viewOnly) {
			fillKiegeszitok();
			getSubDataFromURL();
			// Adds up the quantities of every cart line for this product, whatever their size or
			// extras. If the read throws, the list stays null, the sum is 0 and the "already in
			// cart" bar is hidden.
			List<Kosar> kosarsorok = null;
			database.beginReading();
			try {
				kosarsorok = database.getKosarak(termek.id);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endReading();
			}
			int kosarDbSum = 0;
			if (kosarsorok != null) {
				for (Kosar kosar: kosarsorok) {
					kosarDbSum += kosar.darab;
				}
			}
			if (kosarDbSum == 0) {
				ll_kosarban_van.setVisibility(View.GONE);
			} else {
				tv_mar_kosarban.setText(Integer.toString(kosarDbSum));
			}
			kosarSavFrissites();
		} else {
			findViewById(R.id.footer).setVisibility(View.GONE);
			ll_meret.setVisibility(View.GONE);
			ll_koret.setVisibility(View.GONE);
			ll_hus.setVisibility(View.GONE);
			ll_szosz.setVisibility(View.GONE);
			ll_feltetek_fejlec.setVisibility(View.GONE);
		}
		
		tv_name.setText(termek.nev_hu);
		tv_desc.setText(Html.fromHtml(termek.leiras_hu));
		tv_price.setText(format.format(termek.ar) + " Ft");
		// The base price is replaced by the price of the selected size, which is also what
		// kosarSavFrissites shows there.
		if (termek.pizza == 1) {
			for (Meret meret: meretek) {
				int ar = termek.getMeretAr(meret.meret_tipus);
				if (meret_tipus.equals(meret.meret_tipus)) {
					tv_price.setText(format.format(ar) + " Ft");
				}
			}
		}
		// Packaging price for the current size; it shows as an extra line only when above zero.
		csomagar = termek.getMeretCsomagAr(meret_tipus);
		if (csomagar > 0) {
			tv_price_csomag.setText("+ " + format.format(csomagar) + " Ft csomagolás");
			tv_price_csomag.setVisibility(View.VISIBLE);
		} else {
			tv_price_csomag.setVisibility(View.GONE);
		}
		// The image loads in the background and the view stays as the layout set it until a bitmap
		// arrives.
		new ImageLoaderTask().execute(this);
	}
	
	/**
	 * Shows a choice button for each non-empty side, meat or sauce list and marks that category as
	 * required with -1. When the product allows going without, an id-0 "without" entry is put
	 * first in the list so the user can satisfy the requirement by declining.
	 */
	private void fillKiegeszitok() {
		if (koretek != null && !koretek.isEmpty()) {
			if (termek.koret_nelkul == 1) {
				Termek elem_nelkul = new Termek();
				elem_nelkul.id = 0;
				elem_nelkul.nev_hu = termek.koret_kat_nev + " nélkül kérem";
				koretek.add(0, elem_nelkul);
			}
			btn_koret.setText(termek.koret_kat_nev + " választás...");
			ll_koret.setVisibility(View.VISIBLE);
			valasztottKoretId = -1;
		} else if (koretek == null) {
			// The download failed: the choice can't be made, so it stays required.
			valasztottKoretId = -1;
		}
		if (husok != null && !husok.isEmpty()) {
			if (termek.hus_nelkul == 1) {
				Termek elem_nelkul = new Termek();
				elem_nelkul.id = 0;
				elem_nelkul.nev_hu = termek.hus_kat_nev + " nélkül kérem";
				husok.add(0, elem_nelkul);
			}
			btn_hus.setText(termek.hus_kat_nev + " választás...");
			ll_hus.setVisibility(View.VISIBLE);
			valasztottHusId = -1;
		} else if (husok == null) {
			valasztottHusId = -1;
		}
		if (szoszok != null && !szoszok.isEmpty()) {
			if (termek.szosz_nelkul == 1) {
				Termek elem_nelkul = new Termek();
				elem_nelkul.id = 0;
				elem_nelkul.nev_hu = termek.szosz_kat_nev + " nélkül kérem";
				szoszok.add(0, elem_nelkul);
			}
			btn_szosz.setText(termek.szosz_kat_nev + " választás...");
			ll_szosz.setVisibility(View.VISIBLE);
			valasztottSzoszId = -1;
		} else if (szoszok == null) {
			valasztottSzoszId = -1;
		}
	}
	
	/**
	 * Rebuilds the topping rows from feltetek. It clears the container first, so calling it again
	 * after a size change replaces the rows instead of adding to them. Check marks come from
	 * valasztottFeltetek, so selections survive the rebuild.
	 */
	private void fillFeltetek() {
		ll_feltetek.removeAllViews();
		if (viewOnly || feltetek == null || feltetek.isEmpty()) {
			ll_feltetek.setVisibility(View.GONE);
			ll_feltetek_fejlec.setVisibility(View.GONE);
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		for (Termek feltet: feltetek) {
			View ll = inflater.inflate(R.layout.feltet_item, null);
			ll_feltetek.addView(ll);
			TextView tv_feltet_name = (TextView) ll.findViewById(R.id.tv_name);
			TextView tv_feltet_price = (TextView) ll.findViewById(R.id.tv_price);
			CheckBox cb = (CheckBox) ll.findViewById(R.id.checkBox);
			if (valasztottFeltetek.contains(feltet.id)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			tv_feltet_name.setText(feltet.nev_hu);
			// Topping prices follow the current size type; a zero price is hidden with INVISIBLE,
			// so the row keeps its space.
			int subar = feltet.getMeretAr(meret_tipus);
			if (subar > 0) {
				tv_feltet_price.setText("+" + subar + " Ft");
			} else {
				tv_feltet_price.setVisibility(View.INVISIBLE);
			}
			ll.setOnClickListener(onFeltetClickListener);
			ll.setTag(feltet);
			// 1px separator line between items
			View vw = new View(this);
			ll_feltetek.addView(vw);
			vw.setBackgroundColor(0xFFD0D0D0);
			// After addView with no explicit params, the LinearLayout parent has given the view
			// LinearLayout.LayoutParams, which makes this cast work.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vw.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = 1;
			vw.setLayoutParams(params);
		}
	}

	private int letoltendoAnyagDarab = 0;

	/**
	 * Every needed download is counted before the first task starts, so the shared counter already
	 * holds the full count when any onPostExecute decrements it. If no category id is above zero,
	 * no task starts, and the topping rows and choice buttons are never built.
	 */
	private void getSubDataFromURL() {
		if (termek.feltet_kat > 0) {
			letoltendoAnyagDarab++;
		}
		if (termek.koret_kat > 0) {
			letoltendoAnyagDarab++;
		}
		if (termek.hus_kat > 0) {
			letoltendoAnyagDarab++;
		}
		if (termek.szosz_kat > 0) {
			letoltendoAnyagDarab++;
		}
		if (termek.feltet_kat > 0) {
			try {
				new getKiegeszitokFromURLTask().execute("feltet");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (termek.koret_kat > 0) {
			try {
				new getKiegeszitokFromURLTask().execute("koret");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (termek.hus_kat > 0) {
			try {
				new getKiegeszitokFromURLTask().execute("hus");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (termek.szosz_kat > 0) {
			try {
				new getKiegeszitokFromURLTask().execute("szosz");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One task per extra category; the type string picks which category id of the product is
	 * fetched. The list is kept in a field and handed over in onPostExecute rather than through
	 * the return value.
	 */
	private class getKiegeszitokFromURLTask extends AsyncTask<String, Object, Object> {
		
		private LinkedList<Termek> results = null;
		private String tipus = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected LinkedList<Termek> doInBackground(String... params) {
			try {
				// An unknown type string, or a fetch that throws, leaves results null, and that
				// null then replaces the matching list.
				tipus = params[0];
				if (tipus.equals("feltet"))
					results = remoteServices.getTermekek(termek.feltet_kat, null, null, true);
				if (tipus.equals("koret"))
					results = remoteServices.getTermekek(termek.koret_kat, null, null, true);
				if (tipus.equals("hus"))
					results = remoteServices.getTermekek(termek.hus_kat, null, null, true);
				if (tipus.equals("szosz"))
					results = remoteServices.getTermekek(termek.szosz_kat, null, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Every task decrements this shared counter here on the UI thread, also when its
			// download threw, so only the task handled last sees zero, fills the lists and hides
			// the progress bar.
			letoltendoAnyagDarab--;
			if (tipus.equals("feltet"))
				feltetek = results;
			if (tipus.equals("koret"))
				koretek = results;
			if (tipus.equals("hus"))
				husok = results;
			if (tipus.equals("szosz"))
				szoszok = results;
			if (letoltendoAnyagDarab == 0) {
				fillFeltetek();
				fillKiegeszitok();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick changes nothing and skips the price refresh.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case ACTIVITY_SELECT_SZOSZ:
			valasztottSzosz = new Gson().fromJson(data.getStringExtra("kieg"), Termek.class);
			valasztottSzoszId = valasztottSzosz.id;
			btn_szosz.setText(termek.szosz_kat_nev + ":\n" + valasztottSzosz.nev_hu);
			break;
		case ACTIVITY_SELECT_HUS:
			valasztottHus = new Gson().fromJson(data.getStringExtra("kieg"), Termek.class);
			valasztottHusId = valasztottHus.id;
			btn_hus.setText(termek.hus_kat_nev + ":\n" + valasztottHus.nev_hu);
			break;
		case ACTIVITY_SELECT_KORET:
			valasztottKoret = new Gson().fromJson(data.getStringExtra("kieg"), Termek.class);
			valasztottKoretId = valasztottKoret.id;
			btn_koret.setText(termek.koret_kat_nev + ":\n" + valasztottKoret.nev_hu);
			break;
		// A new size changes the topping prices, so the rows are rebuilt, and the packaging line
		// is recomputed the same way as in onCreate.
		case ACTIVITY_SELECT_MERET:
			meret_tipus = data.getStringExtra("meret_tipus");
			meret_nev = data.getStringExtra("meret_nev");
			btn_meret.setText("Méret:\n" + meret_nev);
			fillFeltetek();
			csomagar = termek.getMeretCsomagAr(meret_tipus);
			if (csomagar > 0) {
				tv_price_csomag.setText("+ " + format.format(csomagar) + " Ft csomagolás");
				tv_price_csomag.setVisibility(View.VISIBLE);
			} else {
				tv_price_csomag.setVisibility(View.GONE);
			}
			break;
		}
		// Recomputes the totals so the new choice's price, taken at the current size, shows at
		// once.
		kosarSavFrissites();
	}

	/**
	 * Sends the product and the size list for the size screen. The side, meat and sauce buttons
	 * below send their own list and the current size type.
	 */
	public void onMeretClick(View v) {
		Gson gson = new Gson();
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("termek", gson.toJson(termek));
		i.putExtra("meretek", gson.toJson(meretek));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_MERET);
	}
	public void onKoretClick(View v) {
		Gson gson = new Gson();
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("koretek", gson.toJson(koretek));
		i.putExtra("meret", meret_tipus);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_KORET);
	}
	public void onHusClick(View v) {
		Gson gson = new Gson();
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("husok", gson.toJson(husok));
		i.putExtra("meret", meret_tipus);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_HUS);
	}
	public void onSzoszClick(View v) {
		Gson gson = new Gson();
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("szoszok", gson.toJson(szoszok));
		i.putExtra("meret", meret_tipus);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_SZOSZ);
	}
	public void onPlusClick(View v) {
		count++;
		kosarSavFrissites();
	}
	/**
	 * The quantity never goes below 1.
	 */
	public void onMinusClick(View v) {
		if (count > 1) {
			count--;
		}
		kosarSavFrissites();
	}

	/**
	 * Unit price = size price of the product + chosen toppings + chosen side, meat and sauce, all
	 * at the current size. For example, base 1500, one 200 topping and a 300 side gives 2000; with
	 * count 2 the total shows as 4,000 (grouping follows the default locale). The result is kept
	 * in egysegar for kosarProcess, and the size price line is refreshed too.
	 */
	private void kosarSavFrissites() {
		tv_mennyiseg.setText(Integer.toString(count));
		egysegar = termek.getMeretAr(meret_tipus);
		if (feltetek != null && !feltetek.isEmpty()) {
			for (Termek feltet: feltetek) {
				if (valasztottFeltetek.contains(feltet.id)) {
					egysegar += feltet.getMeretAr(meret_tipus);
				}
			}
		}
		if (valasztottKoret.id > 0) {
			egysegar += valasztottKoret.getMeretAr(meret_tipus);
		}
		if (valasztottHus.id > 0) {
			egysegar += valasztottHus.getMeretAr(meret_tipus);
		}
		if (valasztottSzosz.id > 0) {
			egysegar += valasztottSzosz.getMeretAr(meret_tipus);
		}
		int ar_osszesen = count * egysegar;
		tv_ar_osszesen.setText(format.format(ar_osszesen));
		tv_price.setText(format.format(termek.getMeretAr(meret_tipus)) + " Ft");
	}

	public void onKosarbaClick(View v) {
		// Products with kosar 0 can't be ordered and only show a message.
		if (termek.kosar == 0) {
			Toast.makeText(this, getString(R.string.msg_nem_rendelheto), Toast.LENGTH_LONG).show();
			return;
		}
		// Collects the category names of every choice still at -1, so one message lists all that
		// are missing.
		ArrayList<String> hianyzo_kiegik = new ArrayList<String>(); 
		if (valasztottKoretId == -1) {
			hianyzo_kiegik.add(termek.koret_kat_nev);
		}
		if (valasztottHusId == -1) {
			hianyzo_kiegik.add(termek.hus_kat_nev);
		}
		if (valasztottSzoszId == -1) {
			hianyzo_kiegik.add(termek.szosz_kat_nev);
		}
		if (hianyzo_kiegik.size() > 0) {
			Toast.makeText(this, "Választani kell: " + Tools.implode(", ", hianyzo_kiegik), Toast.LENGTH_LONG).show();
			return;
		}
		kosarProcess();
	}

	/**
	 * Builds the cart line from the current selections. egysegar holds the bare size price, while
	 * cost takes the full unit price with extras from the last kosarSavFrissites. Topping names
	 * are joined in list order, not in click order.
	 */
	private void kosarProcess() {
		Kosar ki = new Kosar();
		ki.product_id = termek.id;
		ki.name = termek.nev_hu;
		ki.desc = termek.leiras_hu;
		ki.product = termek;
		ki.ar_tipus = meret_tipus;
		ki.egysegar = termek.getMeretAr(meret_tipus);
		ki.csomag = termek.getMeretCsomagAr(meret_tipus);
		ki.darab = count;
		ki.cost = egysegar;
		ki.feltet_nevek = "";
		if (feltetek != null && !feltetek.isEmpty() && valasztottFeltetek.size() > 0) {
			ArrayList<String> selected_feltet_names = new ArrayList<String>();
			for (int i = 0; i < feltetek.size(); i++) {
				Termek feltet = feltetek.get(i);
				if (valasztottFeltetek.contains(feltet.id)) {
					selected_feltet_names.add(feltet.nev_hu);
				}
			}
			if (selected_feltet_names.size() > 0) {
				ki.feltet_nevek = Tools.implode(", ", selected_feltet_names);
			}
		}
		// Extras with id 0 (none, or a "without" entry) leave the cart line's extra fields unset.
		if (valasztottKoret.id > 0) {
			ki.koretid = valasztottKoret.id;
			ki.koretnev = valasztottKoret.nev_hu;
			ki.koretar = valasztottKoret.getMeretAr(meret_tipus);
		}
		if (valasztottHus.id > 0) {
			ki.husid = valasztottHus.id;
			ki.husnev = valasztottHus.nev_hu;
			ki.husar = valasztottHus.getMeretAr(meret_tipus);
		}
		if (valasztottSzosz.id > 0) {
			ki.szoszid = valasztottSzosz.id;
			ki.szosznev = valasztottSzosz.nev_hu;
			ki.szoszar = valasztottSzosz.getMeretAr(meret_tipus);
		}
		Database database = Database.getDatabase(this.getApplicationContext());
		// The read and the write happen in one writing section. Exceptions are only printed, and
		// the cart opens either way.
		database.beginWriting();
		try {
			Kosar regi = database.getKosarTetel(termek.id, meret_tipus);
			// plain products without extras are merged into the existing cart line of the same size
			if (regi != null && termek.feltet_kat <= 0 && termek.koret_kat <= 0 && termek.hus_kat <= 0 && termek.szosz_kat <= 0) {
				// The existing line just gains the new quantity; its prices and names are kept as
				// they were.
				regi.darab += count;
				database.updateKosar(regi);
			} else {
				database.addKosar(ki);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endWriting();
		}
		Intent i = new Intent(this, CartActivity.class);
		// CLEAR_TOP goes back to an existing cart screen in the task if there is one, and finish
		// removes this card from the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Picks the large image, then the normal one, then the placeholder URL, and loads it at normal
	 * size. A failure returns null, and the image view is left as the layout set it.
	 */
	private class ImageLoaderTask extends AsyncTask<Object, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params) {
			try {
				ImageManager imageManager = new ImageManager((App) getApplication(), "products");
				String imageAddress = Config.noimage_url;
				if (termek.large_image_address != null && termek.large_image_address.length() != 0) {
					imageAddress = termek.large_image_address;
				} else if (termek.image_address != null && termek.image_address.length() != 0) {
					imageAddress = termek.image_address;
				}
				// cache version changes every 10 minutes
				return imageManager.getImage(termek.id, imageAddress, ImageManager.SIZE_NORMAL, (int)(System.currentTimeMillis() / (10 * 60 * 1000)), true);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(result);
			}
		}
	}

}
