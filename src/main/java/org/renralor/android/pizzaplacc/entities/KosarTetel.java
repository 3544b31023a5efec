package org.renralor.android.pizzaplacc.entities;

import java.util.List;

/**
 * A cart line as the screens and the order use it; kosar is the stored row whose darab the
 * cart's +/- change, so the quantity is read from it while it is set.
 */
public class KosarTetel {
	public Kosar kosar;
	public int product_id;
	public String name = "";
	public String desc = "";
	public Termek product;
	public String ar_tipus = "ar";
	public int egysegar;
	public int csomag;
	public int darab;
	public int cost;
	public String feltet_nevek = "";
	public int koretid;
	public String koretnev = "";
	public int koretar;
	public int husid;
	public String husnev = "";
	public int husar;
	public int szoszid;
	public String szosznev = "";
	public int szoszar;
	public List<Termek> feltetek;

	private int getDarab() {
		return (kosar != null) ? kosar.darab : darab;
	}

	/**
	 * Price of the line: the unit price with extras times the quantity.
	 */
	public int getPrice() {
		return cost * getDarab();
	}

	/**
	 * Packaging of the line for its quantity.
	 */
	public int getCsomag() {
		return csomag * getDarab();
	}
}
