package org.renralor.android.pizzaplacc.entities;

/**
 * A delivery address of the logged-in user.
 */
public class Cim {
	/**
	 * Field names are the JSON names used with the server.
	 */
	public int id;
	public String vez_nev;
	public String ker_nev;
	public String megnevezes;
	public String telepules;
	public String utca;
}
