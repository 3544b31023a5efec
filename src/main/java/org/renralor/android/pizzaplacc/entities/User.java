package org.renralor.android.pizzaplacc.entities;

/**
 * A customer; telepules, utca and hazszam are sent only when registering, for the first address.
 */
public class User {
	public int id;
	public String email;
	public String jelszo;
	public String username;
	public String vezeteknev;
	public String keresztnev;
	public String telefon;
	public String company;
	public int hirlevel;
	public int erosit;
	public int gdpr_reg;
	public String telepules;
	public String utca;
	public String hazszam;

	/**
	 * Fills the given Login in place; only email and jelszo are set.
	 */
	public void getLoginData(Login login) {
		login.email = email;
		login.jelszo = jelszo;
	}
}
