package org.renralor.android.pizzaplacc.entities;

/**
 * The shop's settings; the server sends only the fields asked for. Numbers stay -1 and strings
 * null when a field was not sent, which the screens read as "not delivered".
 */
public class Beallitas {
	public String popup = null;
	/**
	 * -1 marks a number the server did not send; 0 is a real setting, e.g. "closed".
	 */
	public int rendeles_aktiv = -1;
	public int android_ver = -1;
	public int nyitva = -1;
	public String tiltas = null;
	public int minimum_osszeg = -1;
	public String kiszallitasi_ido = null;
	public String informaciok = null;
}
