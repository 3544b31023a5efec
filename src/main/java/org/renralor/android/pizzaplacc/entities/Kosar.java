package org.renralor.android.pizzaplacc.entities;

/**
 * A row of the local cart table "Kosar": its public fields are the table's columns, and product
 * is stored as JSON. egysegar and csomag are the size's price and packaging for one piece, cost
 * the unit price with the chosen extras.
 */
public class Kosar {
	public int id;
	public int product_id;
	public String name = "";
	public String desc = "";
	public Termek product;
	/**
	 * The Termek price field this line was priced from: "ar" for a plain product, a
	 * Meret.meret_tipus such as "ar_1" for a size.
	 */
	public String ar_tipus = "ar";
	public int egysegar;
	public int csomag;
	/**
	 * Quantity as stored; KosarTetel reads it from its stored row when it has one.
	 */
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
}
