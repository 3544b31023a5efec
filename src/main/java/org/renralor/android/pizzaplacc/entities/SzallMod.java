package org.renralor.android.pizzaplacc.entities;

/**
 * Shipping method with its price in Ft.
 */
public class SzallMod {
	public int id;
	public String nev;
	/**
	 * Whole forints, like the other prices here.
	 */
	public int ar;
}
