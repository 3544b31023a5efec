/*
 * Keeps the local shopping cart in an SQL table named Kosar and hands out one shared instance
 * through getDatabase. The first getDatabase call builds the instance with the context it is
 * given, and later calls return that same instance whatever context they pass. The add, update and
 * delete wrappers print any exception instead of throwing, so callers get no sign that a write
 * failed. getKosarTartalom reads every cart row, highest id first, and copies each one into a
 * KosarTetel whose topping list starts empty.
 */
package org.renralor.android.pizzaplacc;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.renralor.android.pizzaplacc.entities.Kosar;
import org.renralor.android.pizzaplacc.entities.KosarTetel;
import org.renralor.android.pizzaplacc.tools.DBAdapter;
import org.renralor.android.pizzaplacc.tools.PasswordCipher;
import org.renralor.android.pizzaplacc.tools.SqlObjectStorage;

public class Database extends SqlObjectStorage {

	/**
	 * Set on the first getDatabase call and never replaced, so the context kept is the one passed
	 * on that call.
	 */
	private static Database singleton;
	private Context context;
	private PasswordCipher passwordCipher;

	public static Database getDatabase(Context context) {
		if (singleton == null)
			singleton = new Database(context);

		return singleton;
	}

	protected Database(Context appContext) {
		super(appContext, Config.database_name);
		context = appContext;

		passwordCipher = new PasswordCipher(context);
	}

	@Override
	protected int getSupportedDbVersion() {
		return 1; // DB Version for this APP (which table struct we require)
	}

	@Override
	protected void upgradeDbToVersion(int toVersion) {
	}

	public DBAdapter getDbAdapter() {
		return getAdapter();
	}

	public PasswordCipher getPasswordCipher() {
		return passwordCipher;
	}

	public List<Kosar> getKosarak(int product_id) {

		// The product id goes in as a bound string argument for the placeholder. The cast assumes
		// getObjects returns Kosar instances for the Kosar class.
		return (List<Kosar>) getObjects(Kosar.class, "product_id=?",
				new String[] { Integer.toString(product_id) }, null);
	}

	// Update Kosar
	public void updateKosar(Kosar kosar) {
		try {
			// Exceptions are printed and swallowed, so a failed update leaves the caller unaware.
			updateObject(kosar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Add Kosar
	public void addKosar(Kosar kosar) {
		try {
			insertObject(kosar, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Delete Kosar
	public void deleteKosar(Kosar kosar) {
		try {
			// Deletes by the row's id in the Kosar table, so the entity must already carry the id
			// it was stored under.
			deleteObject(kosar.id, "Kosar");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cart line of the given product in the given size type; returns only one matching row
	 * even when several rows match, and null when none match.
	 */
	public Kosar getKosarTetel(int product_id, String ar_tipus) {
		Kosar tetel = new Kosar();

		// getObject fills tetel in place and reports whether a row matched, so the same object is
		// returned on a match and dropped otherwise.
		if (getObject(tetel, "product_id = ? AND ar_tipus = ?",
				new String[] { Integer.toString(product_id), ar_tipus }, null))
			return tetel;

		return null;
	}

	public void emptyKosar() {
		// No condition and no arguments are passed, so every cart row is the target.
		adapter.deleteRecordInDB("Kosar", null, null);
	}

	public List<KosarTetel> getKosarTartalom() {
		List<KosarTetel> kosar = new LinkedList<KosarTetel>();

		// Rows come back in descending id order, so the row inserted last is listed first.
		TableIterator iterator = getObjectsIterator("Kosar", Kosar.class, null,
				null, null, "ORDER BY id DESC");

		while (iterator.hasNext()) {
			Kosar k = new Kosar();
			
			try {
				// A row that fails to load or copy is printed and skipped, and the loop goes on
				// with the next row.
				iterator.next(k);
			
				KosarTetel tetel = new KosarTetel();
				tetel.kosar = k;
				tetel.product_id = k.product_id;
				tetel.name = k.name;
				tetel.desc = k.desc;
				tetel.product = k.product;
				tetel.ar_tipus = k.ar_tipus;
				tetel.egysegar = k.egysegar;
				tetel.csomag = k.csomag;
				tetel.darab = k.darab;
				tetel.cost = k.cost;
				
				tetel.feltet_nevek = k.feltet_nevek;
				tetel.koretid = k.koretid;
				tetel.koretnev = k.koretnev;
				tetel.koretar = k.koretar;
				tetel.husid = k.husid;
				tetel.husnev = k.husnev;
				tetel.husar = k.husar;
				tetel.szoszid = k.szoszid;
				tetel.szosznev = k.szosznev;
				tetel.szoszar = k.szoszar;
				
				// Toppings are not read from the row. Only the topping names string copied above
				// carries them.
				tetel.feltetek = new LinkedList<>();

				kosar.add(tetel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The iterator is released only after the loop has run through every row.
		iterator.close();
		return kosar;
	}

}
