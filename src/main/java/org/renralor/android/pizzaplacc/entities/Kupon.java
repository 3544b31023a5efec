package org.renralor.android.pizzaplacc.entities;

/**
 * A coupon; tipus is "fixosszeg" (fixosszeg Ft off), "szazalek" (szazalek percent off the items)
 * or "ajandektermek" (ajandektermek_termek as a gift).
 */
public class Kupon {
	public int id;
	public String nev;
	/**
	 * Empty by default, so a coupon without a type matches none of the three.
	 */
	public String tipus = "";
	public int fixosszeg;
	public int szazalek;
	public Termek ajandektermek_termek;
}
