package org.renralor.android.pizzaplacc.entities;

import java.util.List;

/**
 * A cart line as the screens and the order use it: the row's values, and kosar, the stored row
 * whose darab the cart's +/- change, so the quantity is read from it while it is set.
 */
public class KosarTetel extends Kosar {
	public Kosar kosar;
	public List<Termek> feltetek;

	/**
	 * The stored row's darab wins, so a +/- on the cart shows at once; without a row the line's
	 * own darab counts.
	 */
	private int getDarab() {
		return (kosar != null) ? kosar.darab : darab;
	}

	/**
	 * Price of the line: the unit price with extras times the quantity.
	 */
	public int getPrice() {
		// E.g. cost 3740 and darab 2 give 7480.
		return cost * getDarab();
	}

	/**
	 * Packaging of the line for its quantity.
	 */
	public int getCsomag() {
		// E.g. csomag 250 and darab 2 give 500.
		return csomag * getDarab();
	}
}
