package org.renralor.android.pizzaplacc.entities;

/**
 * Credentials sent with every call that needs a logged-in user.
 */
public class Login {
	/**
	 * Filled from the user by User.getLoginData.
	 */
	public String email;
	public String jelszo;
}
