package org.renralor.android.pizzaplacc.entities;

import java.util.List;

/**
 * An order as it is sent to the server.
 */
public class Order {
	public User user;
	public Cim szall_cim;
	public SzallMod szallmod;
	public FizMod fizmod;
	public String megjegyzes;
	public String kuponkod;
	/**
	 * Each line carries its own quantity and extras.
	 */
	public List<KosarTetel> orderitems;
}
