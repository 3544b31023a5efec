package org.renralor.android.pizzaplacc.entities;

/**
 * A pizza size; meret_tipus names the Termek price field of that size ("ar_1", "ar_2", ...).
 */
public class Meret {
	public String meret_nev;
	/**
	 * Passed to Termek.getMeretAr; a name without a matching field prices at 0.
	 */
	public String meret_tipus;
}
