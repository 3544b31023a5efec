package org.renralor.android.pizzaplacc.entities;

/**
 * A product, a topping or a side. Plain products are priced in "ar"; pizzas per size in "ar_1",
 * "ar_2", "ar_3" (named by Meret.meret_tipus), with the packaging price of each in "csomag_" plus
 * the same name. kosar is 1 when the product can be ordered.
 */
public class Termek {
	public int id;
	public String nev_hu = "";
	public String leiras_hu = "";
	public int pizza;
	public int kosar;
	public int ar;
	public int ar_1;
	public int ar_2;
	public int ar_3;
	public int csomag_ar;
	public int csomag_ar_1;
	public int csomag_ar_2;
	public int csomag_ar_3;
	public int feltet_kat;
	public String feltet_kat_nev;
	public int koret_kat;
	public String koret_kat_nev;
	public int koret_nelkul;
	public int hus_kat;
	public String hus_kat_nev;
	public int hus_nelkul;
	public int szosz_kat;
	public String szosz_kat_nev;
	public int szosz_nelkul;
	public String image_address;
	public String large_image_address;

	/**
	 * Price for a size type; 0 for a type this product has no price field for.
	 */
	public int getMeretAr(String tipus) {
		// The field is looked up by name at run time: "ar_2" reads ar_2. An unknown or null name
		// gives 0, so renaming a price field turns its price to 0 without any error.
		return getIntField(tipus);
	}

	public int getMeretCsomagAr(String tipus) {
		// "ar_1" reads csomag_ar_1, and "ar" reads csomag_ar.
		return getIntField("csomag_" + tipus);
	}

	private int getIntField(String name) {
		try {
			// getField finds only public fields, so the price fields must stay public.
			return getClass().getField(name).getInt(this);
		} catch (Exception e) {
			return 0;
		}
	}
}
