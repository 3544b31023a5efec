/*
 * Runs the order details screen, where the user picks a delivery address, a shipping method and a
 * payment method, adds a note and may enter a coupon code, then moves on to OrderCommitActivity.
 * Startup needs a logged-in user, so the user is sent to LoginActivity first if there is none.
 * Once a user exists, three background tasks fetch the shipping methods, the payment methods and
 * an active-coupon flag. A shared countdown lets the last task to finish call init, which restores
 * earlier choices from the passed-in order, refreshes the three selection buttons and may open the
 * coupon dialog. Each selection button opens a picker activity, and its JSON result comes back
 * through onActivityResult.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.entities.Cim;
import org.renralor.android.pizzaplacc.entities.FizMod;
import org.renralor.android.pizzaplacc.entities.Kupon;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.Order;
import org.renralor.android.pizzaplacc.entities.SzallMod;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Activities;

public class OrderActivity extends ActivityBase {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which picker or login screen returned.
	 */
	private static final int ACTIVITY_LOGIN = 1;
	private static final int ACTIVITY_SELECT_ADDR = 2;
	private static final int ACTIVITY_SELECT_SZALLMOD = 3;
	private static final int ACTIVITY_SELECT_FIZMOD = 4;

	private User user = null;
	private Order order = null;
	private Beallitas beallitasok = null;

	/**
	 * Current choices shown on the buttons. init seeds them from order, picker results replace
	 * them, and onTovabbClick copies them back into order.
	 */
	private Cim szall_cim = null;
	private SzallMod szallmod = null;
	private FizMod fizmod = null;

	/**
	 * Options fetched from the server. A null list means its fetch failed, which makes init close
	 * the screen; an empty list makes the matching button hide itself behind a default choice.
	 */
	private List<SzallMod> szallModok = null;
	private List<FizMod>fizModok = null;

	/**
	 * vanKupon is the server flag, and only the value 1 opens the coupon dialog. kupon is the
	 * server's answer for the entered code, and kuponkod is that code as sent with the order.
	 */
	private int vanKupon = 0;
	private Kupon kupon = null;
	private String kuponkod = null;

	private ProgressBar progressBar;
	private ScrollView scrollView;
	private EditText edit_megjegyzes;
	private Button btn_szall_cim, btn_szall_mod, btn_fiz_mod;
	private TextView tv_szall_ido;

	/**
	 * Number of startup fetches still outstanding. Each startup task's onPostExecute decrements
	 * it, so the task that brings it to 0 runs init.
	 */
	private int letoltendoAnyagDarab = 0;
	private RemoteServices remoteServices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		btn_szall_cim = (Button) findViewById(R.id.btn_szall_cim);
		edit_megjegyzes = (EditText) findViewById(R.id.edit_megjegyzes);
		btn_szall_mod = (Button) findViewById(R.id.btn_szall_mod);
		btn_fiz_mod = (Button) findViewById(R.id.btn_fiz_mod);
		tv_szall_ido = (TextView) findViewById(R.id.tv_szall_ido);

		// Without extras there is nothing to edit, so the screen closes at once; the return skips
		// the rest of setup after finish.
		Bundle intentData = getIntent().getExtras();
		if (intentData != null) {
			if (intentData.containsKey("order")) {
				order = new Gson().fromJson(intentData.getString("order"), Order.class);
			}
			if (intentData.containsKey("beallitasok")) {
				beallitasok = new Gson().fromJson(intentData.getString("beallitasok"), Beallitas.class);
			}
		} else {
			finish();
			return;
		}

		// The delivery time from beallitasok fills the placeholder in the string resource.
		String szall_ido_text = getString(R.string.tv_szall_ido, beallitasok.kiszallitasi_ido);
		tv_szall_ido.setText(szall_ido_text);

		App app = (App) getApplication();
		remoteServices = app.getRemoteServices();

		// Data loading waits until a user exists; after a new login it resumes in onActivityResult
		// under ACTIVITY_LOGIN.
		user = app.getLoggedInUser();
		if (user == null) {
			// Ha nincs bejelentkezve
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, ACTIVITY_LOGIN);
		} else {
			getSubDataFromURL();
		}

	}

	/**
	 * Sets the countdown to 3 to match the three tasks started here. Each execute is wrapped on
	 * its own, so an exception while starting one does not stop the others from being started.
	 */
	private void getSubDataFromURL() {
		// meghívjuk az adatbetöltő URL-t
		letoltendoAnyagDarab = 3;

		try {
			new getSzallModFromURLTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			new getFizModFromURLTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			new vanKuponFromURLTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called on the UI thread after a coupon check. A kupon with a positive id shows an acceptance
	 * toast. A non-empty error clears the coupon, reopens the dialog so the user can retry or
	 * skip, and shows the error text.
	 */
	private void processKupon(String k, String error_msg) {
		// Hibakezelés
		if (kupon != null && kupon.id > 0) {
			Toast.makeText(this, "Kupon kód elvogadva!", Toast.LENGTH_LONG).show();
		}
		if (error_msg != null && error_msg.length() > 0) {
			kupon = null;
			kuponkod = null;
			showKuponPopup();
			Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
		}
		
	}

	private void init() {
		// A list that is still null means its fetch threw, because the tasks leave results null on
		// exceptions, so the screen closes instead of offering no choices.
		if (szallModok == null || fizModok == null) {
			Toast.makeText(this, "Nem sikerült az adatok ellenőrzése, próbáld újra!", Toast.LENGTH_LONG).show();
			finish();
		} else {

			// Restores selections carried in with the intent's order; the update methods then
			// render them or fall back to defaults.
			if (order != null) {
				szall_cim = order.szall_cim;
				szallmod = order.szallmod;
				fizmod = order.fizmod;
			}

			updateAddress();
			updateSzallMod();
			updateFizMod();

			// The coupon dialog opens only after all startup data has arrived and the server
			// reported exactly 1.
			if (vanKupon == 1) {
				showKuponPopup();
			}
		}
	}

	/**
	 * The dialog is not cancelable, so the user must either submit a code, which starts
	 * checkKuponFromURLTask, or skip, which clears any coupon.
	 */
	private void showKuponPopup() {
		// create an alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Van Kupon kódod?");
		builder.setMessage("Használd a CSAKAPLACC kódot, és mobilappunkon keresztüli rendeléskor 10% kedvezményt adunk!");
		final EditText input = new EditText(this);
		builder.setView(input);

		// add a positive button
		builder.setPositiveButton("Bevitel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new checkKuponFromURLTask().execute(input.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Kihagy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				kupon = null;
				kuponkod = null;
			}
		});
		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		// Asks for the soft keyboard to show so the user can type into the EditText right away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The user is re-read after every returning activity, so a login made in LoginActivity is
		// picked up here.
		App app = (App) getApplication();
		user = app.getLoggedInUser();

		switch (requestCode) {
		case ACTIVITY_SELECT_ADDR:
			if (resultCode == RESULT_OK) {
				if (requestCode == ACTIVITY_SELECT_ADDR) {
					// The address picker returns its choice as JSON under the same key that
					// onCimClick used to pass the current address.
					szall_cim = new Gson().fromJson(data.getStringExtra("selected"), Cim.class);
					updateAddress();
				}
			}
			break;
		case ACTIVITY_SELECT_SZALLMOD:
			if (resultCode == RESULT_OK) {
				if (requestCode == ACTIVITY_SELECT_SZALLMOD) {
					szallmod = new Gson().fromJson(data.getStringExtra("szall_mod"), SzallMod.class);
					updateSzallMod();
				}
			}
			break;
		case ACTIVITY_LOGIN:
			// Checks the app's logged-in user rather than resultCode. If the login screen returns
			// without a user, this screen closes; otherwise the startup fetches begin.
			if (user == null) {
				finish();
			} else {
				getSubDataFromURL();
			}
			break;
		case ACTIVITY_SELECT_FIZMOD:
			if (resultCode == RESULT_OK) {
				if (requestCode == ACTIVITY_SELECT_FIZMOD) {
					fizmod = new Gson().fromJson(data.getStringExtra("fiz_mod"), FizMod.class);
					updateFizMod();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCloseClick(View v) {
		finish();
	}

	public void onTovabbClick(View v) {

		// Validates in screen order: address, then shipping method, then payment method. It stops
		// at the first gap with a popup and a scroll to that field.
		if (szall_cim == null) {
			Activities.showPopUp(null, getString(R.string.msg_szall_cim_hianyzik), this);
			// The scroll is posted to the view's queue, so it runs after the current UI work.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
			return;

		}

		// A missing method blocks only when options exist; with an empty list, updateSzallMod has
		// already chosen a default with id 0.
		if (szallmod == null && szallModok.size() > 0) {
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, btn_szall_mod.getTop());
				}
			});
			Activities.showPopUp(null, getString(R.string.tv_valasszon_szall_modot), this);
			return;
		}

		if (fizmod == null && fizModok.size() > 0) {
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, btn_fiz_mod.getTop());
				}
			});
			Activities.showPopUp(null, getString(R.string.pop_msg_valasszon_fiz_modot), this);
			return;
		}

		// A passed-in order is updated in place and keeps its other fields; without one, a new
		// order is created.
		if (order == null) {
			order = new Order();
		}

		order.szall_cim = szall_cim;
		order.szallmod = szallmod;
		order.fizmod = fizmod;
		order.megjegyzes = edit_megjegyzes.getText().toString();
		order.kuponkod = kuponkod;

		Intent i = new Intent(this, OrderCommitActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("order", new Gson().toJson(order));
		// Gson writes a null kupon as the JSON text null, so the next screen always receives this
		// extra.
		i.putExtra("kupon", new Gson().toJson(kupon));

		startActivity(i);
	}

	/**
	 * Opens the address list in selection mode and hands over the current address when there is
	 * one; the result arrives under ACTIVITY_SELECT_ADDR.
	 */
	public void onCimClick(View v) {
		Intent i = new Intent(this, AddressListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("select_address", true);
		if (szall_cim != null) {
			// aktuális beállítás átadása
			i.putExtra("selected", new Gson().toJson(szall_cim));
		}
		startActivityForResult(i, ACTIVITY_SELECT_ADDR);
	}

	/**
	 * The same picker activity also serves payment methods; here it gets the shipping list under
	 * szallmodok and the choice returns under ACTIVITY_SELECT_SZALLMOD with a szall_mod extra.
	 */
	public void onSzallmodClick(View v) {
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("szallmodok", new Gson().toJson(szallModok));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_SZALLMOD);
	}

	public void onFizModClick(View v) {
		Intent i = new Intent(this, KiegValasztasActivity.class);
		i.putExtra("fizmodok", new Gson().toJson(fizModok));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_SELECT_FIZMOD);
	}

	/**
	 * Builds a label of two or three lines. For example, vez_nev A, ker_nev B, empty megnevezes,
	 * telepules C and utca D give "A B", then "C, D".
	 */
	private void updateAddress() {
		if (szall_cim != null) {
			StringBuilder txt = new StringBuilder();
			txt.append(szall_cim.vez_nev + " " + szall_cim.ker_nev);
			if (szall_cim.megnevezes != null && szall_cim.megnevezes.length() > 0) {
				txt.append("\n" + szall_cim.megnevezes);
			}
			txt.append("\n").append(szall_cim.telepules + ", " + szall_cim.utca);
			btn_szall_cim.setText(txt.toString());
		} else {
			btn_szall_cim.setText(R.string.tv_szall_cim_valasztas);
		}
	}

	/**
	 * The label is HTML so the price can appear bold on a second line. For example, ar 500 adds a
	 * line reading 500 Ft, while ar 0 shows the name alone.
	 */
	private void updateSzallMod() {
		if (szallmod != null) {
			StringBuilder txt = new StringBuilder();
			txt.append(szallmod.nev);
			if (szallmod.ar > 0) {
				txt.append("<br><b>" + szallmod.ar + " Ft</b>");
			}
			btn_szall_mod.setText(Html.fromHtml(txt.toString()));
		} else {
			// With no server options, the button is hidden and a zero-cost default with id 0 is
			// chosen, so onTovabbClick still has a method to send.
			if (szallModok.size() < 1) {
				btn_szall_mod.setVisibility(View.GONE);
				szallmod = new SzallMod();
				szallmod.id = 0;
				szallmod.nev = "Alapértelmezett";
				szallmod.ar = 0;
			} else {
				btn_szall_mod.setText(R.string.tv_szall_mod_valasztas);
			}
		}
	}

	private void updateFizMod() {
		if (fizmod != null) {
			btn_fiz_mod.setText(fizmod.nev);
		} else {
			// Same fallback as for shipping methods: with no options, the button is hidden and a
			// default with id 0 is selected.
			if (fizModok.size() < 1) {
				btn_fiz_mod.setVisibility(View.GONE);
				fizmod = new FizMod();
				fizmod.id = 0;
				fizmod.nev = "Alapértelmezett";
			} else {
				btn_fiz_mod.setText(R.string.tv_fiz_mod_valasztas);
			}
		}
	}

	/**
	 * AsyncTask to retrieve shipping methods from server
	 */
	private class getSzallModFromURLTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set in doInBackground and read in onPostExecute; it stays null if the fetch throws.
		 */
		private List<SzallMod> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<SzallMod> doInBackground(Object... args) {

			try {
				results = remoteServices.syncSzallMod();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value goes unused, since onPostExecute reads results instead.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the UI thread even when the fetch threw, so the shared counter still reaches
			// zero and init() still runs with a null list.
			letoltendoAnyagDarab--;

			// Eredmény visszaadása
			szallModok = results;
			// Whichever of the three tasks finishes last runs init and hides the progress bar; the
			// earlier tasks leave the bar visible.
			if (letoltendoAnyagDarab == 0) {
				// ha a szinkronon kívüli feldolgozás is visszajött
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * AsyncTask to retrieve payment methods from server
	 */
	private class getFizModFromURLTask extends AsyncTask<Object, Object, Object> {
		private List<FizMod> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<FizMod> doInBackground(Object... args) {

			try {
				results = remoteServices.syncFizMod();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// This decrement runs on the UI thread, as in the other startup tasks, so the three
			// updates never interleave.
			letoltendoAnyagDarab--;

			// Eredmény visszaadása
			fizModok = results;
			if (letoltendoAnyagDarab == 0) {
				// ha a szinkronon kívüli feldolgozás is visszajött
				init();
				progressBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * AsyncTask to retrieve activeKupon from server
	 */
	private class vanKuponFromURLTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Defaults to 0, so a failed fetch counts as no active coupon and no dialog opens.
		 */
		private int results = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... args) {

			try {
				results = remoteServices.aktivKupon();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			letoltendoAnyagDarab--;
			vanKupon = results;
			if (letoltendoAnyagDarab == 0) {
				// ha a szinkronon kívüli feldolgozás is visszajött
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * AsyncTask to check the entered coupon code on the server
	 */
	private class checkKuponFromURLTask extends AsyncTask<String, Object, String> {
		private Kupon results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... args) {
			// init runs only after a user exists, so user is set before this dialog's task can
			// start.
			Login login = new Login();
			user.getLoginData(login);

			try {
				kuponkod = args[0];
				results = remoteServices.checkKupon(login, kuponkod);
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message becomes the error handed to processKupon. If that message
				// is null or empty, no retry dialog or toast follows.
				return e.getMessage();
			} finally {
				letoltendoAnyagDarab--;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			// kupon is assigned before processKupon so its acceptance check sees this result.
			kupon = results;
			processKupon(kuponkod, error);
			progressBar.setVisibility(View.GONE);
		}
	}

}
