/*
 * Holds the constants for the backend and web addresses, the database file name and a debug
 * switch. The server base is read once, when the class loads. The API and flyer URLs are built
 * from it, so changing the property at runtime has no effect.
 */
package org.renralor.android.pizzaplacc;

public class Config {
	public static final String app_name = "pizzaplacc";
	/**
	 * Set from outside with the JVM system property "mobilapp_server", e.g. to run against a local server.
	 */
	public static final String mobilapp_server = System.getProperty("mobilapp_server", "https://api.vendor.example");
	public static final String apiUri ="interface.php?os=android&";
	public static final String api_url = mobilapp_server + "/" + app_name + "/";
	public static final String images_url = "https://shop.example/etelkepek/";
	public static final String noimage_url = "https://shop.example/etelkepek/noimage.jpg";
	public static final String szorolap_url = mobilapp_server + "/" + app_name + "/szorolap.php";
	public static final String adatkezeles_url = "https://shop.example/adatkezelesi_tajekoztato";
	public static final String database_name = "database.db";
	public static final boolean debugMode=false;
}
