/*
 * Plain data holder for one payment method: its id and nev.
 */
package org.renralor.android.pizzaplacc.entities;

/**
 * Payment method.
 */
public class FizMod {
	public int id;
	public String nev;
}
