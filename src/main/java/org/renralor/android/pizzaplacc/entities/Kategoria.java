package org.renralor.android.pizzaplacc.entities;

/**
 * A menu category; pizza is 1 for categories priced per size.
 */
public class Kategoria {
	public int id;
	public String nev_hu = "";
	/**
	 * 1 means prices per size; any other value means one plain price.
	 */
	public int pizza;
	public String extracimke = "";

	/**
	 * The screens show the Hungarian name.
	 */
	public String getName() {
		return nev_hu;
	}
}
