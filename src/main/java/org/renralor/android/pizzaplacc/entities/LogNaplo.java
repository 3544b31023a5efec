package org.renralor.android.pizzaplacc.entities;

/**
 * Usage log line sent at start.
 */
public class LogNaplo {
	/**
	 * One line is sent each time the app starts.
	 */
	public String ostype;
	public String os;
	public String device;
	public String model;
	public String product;
	public String language;
	public String vername;
}
